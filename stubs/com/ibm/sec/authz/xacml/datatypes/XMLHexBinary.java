// Stand-in for IBM's XACML engine: the xs:hexBinary attribute value.
package com.ibm.sec.authz.xacml.datatypes;

import java.util.Arrays;
import java.util.HexFormat;

/** An xs:hexBinary value, equal by its octets; printed in upper case. */
public class XMLHexBinary
{
	private final byte[] value;

	public XMLHexBinary(String lexical)
	{
		if (lexical == null)
		{
			throw new IllegalArgumentException("No hexBinary value");
		}
		value = HexFormat.of().parseHex(lexical.trim());
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof XMLHexBinary && Arrays.equals(value, ((XMLHexBinary) o).value);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(value);
	}

	@Override
	public String toString()
	{
		return HexFormat.of().withUpperCase().formatHex(value);
	}
}
