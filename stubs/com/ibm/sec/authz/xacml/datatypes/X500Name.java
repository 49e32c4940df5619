// Stand-in for IBM's XACML engine: the x500Name attribute value.
package com.ibm.sec.authz.xacml.datatypes;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/** An X.500 distinguished name, equal as LdapName compares (case and spacing ignored). */
public class X500Name
{
	private final String text;
	private final LdapName name;

	public X500Name(String lexical)
	{
		if (lexical == null)
		{
			throw new IllegalArgumentException("No x500Name value");
		}
		try {
			name = new LdapName(lexical);
		} catch (InvalidNameException e) {
			throw new IllegalArgumentException("Not a valid x500Name: '" + lexical + "'", e);
		}
		text = lexical;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof X500Name && name.equals(((X500Name) o).name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return text;
	}
}
