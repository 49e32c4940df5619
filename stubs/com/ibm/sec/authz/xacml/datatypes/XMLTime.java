// Stand-in for IBM's XACML engine: the xs:time attribute value.
package com.ibm.sec.authz.xacml.datatypes;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

/** An xs:time value. Values without a time zone are compared in the default (implicit) time zone. */
public class XMLTime implements Comparable<XMLTime>
{
	private final XMLGregorianCalendar value;
	private final XMLGregorianCalendar normalized;

	public XMLTime(String lexical)
	{
		value = XMLDateTime.parse(lexical, DatatypeConstants.TIME);
		normalized = XMLDateTime.normalize(value);
	}

	public int compareTo(XMLTime other)
	{
		return normalized.compare(other.normalized);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof XMLTime && compareTo((XMLTime) o) == 0;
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
