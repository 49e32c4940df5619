// Stand-in for IBM's XACML engine: the rfc822Name attribute value.
package com.ibm.sec.authz.xacml.datatypes;

import java.util.Locale;

/** An e-mail address local@domain: the local part is case-sensitive, the domain is not. */
public class RFC822Name
{
	private final String text;
	private final String local;
	private final String domain;

	public RFC822Name(String lexical)
	{
		final int at = lexical == null ? -1 : lexical.lastIndexOf('@');
		if (at <= 0 || at == lexical.length() - 1 || lexical.matches(".*\\s.*"))
		{
			throw new IllegalArgumentException("Not a valid rfc822Name: '" + lexical + "'");
		}
		text = lexical;
		local = lexical.substring(0, at);
		domain = lexical.substring(at + 1).toLowerCase(Locale.ENGLISH);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof RFC822Name && local.equals(((RFC822Name) o).local)
				&& domain.equals(((RFC822Name) o).domain);
	}

	@Override
	public int hashCode()
	{
		return local.hashCode() * 31 + domain.hashCode();
	}

	@Override
	public String toString()
	{
		return text;
	}
}
