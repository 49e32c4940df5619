// Stand-in for Bandit's JNDI utilities: an LDAP filter string parsed by jldap's RfcFilter.
package org.bandit.util.jndi;

import com.novell.ldap.LDAPException;

public class RfcFilter extends com.novell.ldap.rfc2251.RfcFilter
{
   /** Parses an RFC 2254 filter string, e.g. <code>(&amp;(objectClass=*)(uid=alice))</code>. */
   public RfcFilter(String filter) throws LDAPException
   {
      super(filter);
   }
}
