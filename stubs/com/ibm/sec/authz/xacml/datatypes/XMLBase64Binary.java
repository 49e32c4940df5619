// Stand-in for IBM's XACML engine: the xs:base64Binary attribute value.
package com.ibm.sec.authz.xacml.datatypes;

import java.util.Arrays;
import java.util.Base64;

/** An xs:base64Binary value (white space allowed in the text), equal by its octets. */
public class XMLBase64Binary
{
	private final byte[] value;

	public XMLBase64Binary(String lexical)
	{
		if (lexical == null)
		{
			throw new IllegalArgumentException("No base64Binary value");
		}
		value = Base64.getDecoder().decode(lexical.replaceAll("\\s", ""));
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof XMLBase64Binary && Arrays.equals(value, ((XMLBase64Binary) o).value);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(value);
	}

	@Override
	public String toString()
	{
		return Base64.getEncoder().encodeToString(value);
	}
}
