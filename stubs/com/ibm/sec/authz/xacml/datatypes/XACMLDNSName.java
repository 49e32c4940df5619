// Stand-in for IBM's XACML engine: the XACML 2.0 dnsName attribute value.
package com.ibm.sec.authz.xacml.datatypes;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A host name with optional port range, e.g. <code>*.example.com:80-90</code>. An address in
 * place of the name (as a servlet's remote host may be) is taken too. Equality ignores case.
 */
public class XACMLDNSName
{
	private static final String LABEL = "[A-Za-z0-9_]([A-Za-z0-9_-]*[A-Za-z0-9_])?";
	private static final String PORTS = "(:(\\d{1,5}|-\\d{1,5}|\\d{1,5}-(\\d{1,5})?)?)?";
	private static final Pattern SYNTAX = Pattern.compile(
			"((\\*\\.)?" + LABEL + "(\\." + LABEL + ")*\\.?|\\[[0-9A-Fa-f:.]+(%[\\w.]+)?\\])" + PORTS
			+ "|[0-9A-Fa-f.]*:[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*(%[\\w.]+)?");

	private final String text;

	public XACMLDNSName(String lexical)
	{
		if (lexical == null || !SYNTAX.matcher(lexical.trim()).matches())
		{
			throw new IllegalArgumentException("Not a valid dnsName: '" + lexical + "'");
		}
		text = lexical.trim();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof XACMLDNSName && text.equalsIgnoreCase(((XACMLDNSName) o).text);
	}

	@Override
	public int hashCode()
	{
		return text.toLowerCase(Locale.ENGLISH).hashCode();
	}

	@Override
	public String toString()
	{
		return text;
	}
}
