// Stand-in for Eclipse Higgins IdAS: name/password authentication materials for IContext.open.
package org.eclipse.higgins.idas.common;

import org.eclipse.higgins.idas.api.IContext;

public class AuthNNamePasswordMaterials
{
   private final IContext _context;
   private final String _username;
   private final String _password;

   /** Materials for opening that context as user name (for LDAP a bind DN) with password. */
   public AuthNNamePasswordMaterials(IContext context, String username, String password)
   {
      _context = context;
      _username = username;
      _password = password;
   }

   public IContext getContext() { return _context; }
   public String getUsername() { return _username; }
   public String getPassword() { return _password; }

   public String toString() { return "AuthNNamePasswordMaterials[" + _username + "]"; }
}
