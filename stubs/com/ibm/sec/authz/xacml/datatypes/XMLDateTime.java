// Stand-in for IBM's XACML engine: the xs:dateTime attribute value.
package com.ibm.sec.authz.xacml.datatypes;

import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * An xs:dateTime value. Values without a time zone are compared in the
 * default (implicit) time zone. The package helpers serve XMLDate and XMLTime too.
 */
public class XMLDateTime implements Comparable<XMLDateTime>
{
	private final XMLGregorianCalendar value;
	private final XMLGregorianCalendar normalized;

	public XMLDateTime(String lexical)
	{
		this(parse(lexical, DatatypeConstants.DATETIME));
	}

	public XMLDateTime(XMLGregorianCalendar calendar)
	{
		if (calendar == null || !DatatypeConstants.DATETIME.equals(calendar.getXMLSchemaType()))
		{
			throw new IllegalArgumentException("Not an xs:dateTime: " + calendar);
		}
		value = (XMLGregorianCalendar) calendar.clone();
		normalized = normalize(value);
	}

	public int compareTo(XMLDateTime other)
	{
		return normalized.compare(other.normalized);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof XMLDateTime && compareTo((XMLDateTime) o) == 0;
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

	//////////////////////// helpers shared by the calendar types ////////////////////////
	static DatatypeFactory factory()
	{
		try {
			return DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Parse <code>lexical</code>, which must be of the schema type <code>type</code>. */
	static XMLGregorianCalendar parse(String lexical, QName type)
	{
		if (lexical == null)
		{
			throw new IllegalArgumentException("No " + type.getLocalPart() + " value");
		}
		try {
			final XMLGregorianCalendar calendar = factory().newXMLGregorianCalendar(lexical.trim());
			if (type.equals(calendar.getXMLSchemaType()))
			{
				return calendar;
			}
		} catch (RuntimeException e) {
			// falls through to the error below
		}
		throw new IllegalArgumentException("Not a valid xs:" + type.getLocalPart() + ": '" + lexical + "'");
	}

	/** A copy in UTC; a value without time zone is taken in the default time zone. */
	static XMLGregorianCalendar normalize(XMLGregorianCalendar calendar)
	{
		final XMLGregorianCalendar copy = (XMLGregorianCalendar) calendar.clone();
		if (copy.getTimezone() == DatatypeConstants.FIELD_UNDEFINED)
		{
			copy.setTimezone(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
		}
		return copy.normalize();
	}
}
