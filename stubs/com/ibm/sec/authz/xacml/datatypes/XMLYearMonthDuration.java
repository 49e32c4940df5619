// Stand-in for IBM's XACML engine: the yearMonthDuration attribute value.
package com.ibm.sec.authz.xacml.datatypes;

import java.math.BigInteger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

/** A yearMonthDuration (PnYnM), equal and ordered by its total number of months. */
public class XMLYearMonthDuration implements Comparable<XMLYearMonthDuration>
{
	private final Duration value;
	private final BigInteger months;

	public XMLYearMonthDuration(String lexical)
	{
		if (lexical == null)
		{
			throw new IllegalArgumentException("No yearMonthDuration value");
		}
		value = XMLDateTime.factory().newDurationYearMonth(lexical.trim());
		final BigInteger years = (BigInteger) value.getField(DatatypeConstants.YEARS);
		final BigInteger month = (BigInteger) value.getField(DatatypeConstants.MONTHS);
		final BigInteger total = (years == null ? BigInteger.ZERO : years).multiply(BigInteger.valueOf(12))
				.add(month == null ? BigInteger.ZERO : month);
		months = value.getSign() < 0 ? total.negate() : total;
	}

	public int compareTo(XMLYearMonthDuration other)
	{
		return months.compareTo(other.months);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof XMLYearMonthDuration && compareTo((XMLYearMonthDuration) o) == 0;
	}

	@Override
	public int hashCode()
	{
		return months.hashCode();
	}

	@Override
	public String toString()
	{
		return value.toString();
	}
}
