// Stand-in for IBM's XACML engine: the xs:date attribute value.
package com.ibm.sec.authz.xacml.datatypes;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

/** An xs:date value. Values without a time zone are compared in the default (implicit) time zone. */
public class XMLDate implements Comparable<XMLDate>
{
	private final XMLGregorianCalendar value;
	private final XMLGregorianCalendar normalized;

	public XMLDate(String lexical)
	{
		value = XMLDateTime.parse(lexical, DatatypeConstants.DATE);
		normalized = XMLDateTime.normalize(value);
	}

	public int compareTo(XMLDate other)
	{
		return normalized.compare(other.normalized);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof XMLDate && compareTo((XMLDate) o) == 0;
	}

	@Override
	public int hashCode()
	{
		return normalized.hashCode();
	}

	@Override
	public String toString()
	{
		return value.toXMLFormat();
	}
}
