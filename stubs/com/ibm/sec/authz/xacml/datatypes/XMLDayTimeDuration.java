// Stand-in for IBM's XACML engine: the dayTimeDuration attribute value.
package com.ibm.sec.authz.xacml.datatypes;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

/** A dayTimeDuration (PnDTnHnMnS), equal and ordered by its total number of seconds. */
public class XMLDayTimeDuration implements Comparable<XMLDayTimeDuration>
{
	private final Duration value;
	private final BigDecimal seconds;

	public XMLDayTimeDuration(String lexical)
	{
		if (lexical == null || !lexical.trim().matches("-?P(\\d+D)?(T.*)?"))
		{
			throw new IllegalArgumentException("Not a valid dayTimeDuration: '" + lexical + "'");
		}
		value = XMLDateTime.factory().newDurationDayTime(lexical.trim());
		BigDecimal total = field(DatatypeConstants.DAYS).multiply(BigDecimal.valueOf(86400))
				.add(field(DatatypeConstants.HOURS).multiply(BigDecimal.valueOf(3600)))
				.add(field(DatatypeConstants.MINUTES).multiply(BigDecimal.valueOf(60)))
				.add(field(DatatypeConstants.SECONDS));
		total = total.signum() == 0 ? BigDecimal.ZERO : total.stripTrailingZeros();
		seconds = value.getSign() < 0 ? total.negate() : total;
	}

	private BigDecimal field(DatatypeConstants.Field field)
	{
		final Number n = value.getField(field);
		return n == null ? BigDecimal.ZERO
				: n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal((BigInteger) n);
	}

	public int compareTo(XMLDayTimeDuration other)
	{
		return seconds.compareTo(other.seconds);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof XMLDayTimeDuration && compareTo((XMLDayTimeDuration) o) == 0;
	}

	@Override
	public int hashCode()
	{
		return seconds.hashCode();
	}

	@Override
	public String toString()
	{
		return value.toString();
	}
}
