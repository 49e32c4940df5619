// Stand-in for IBM's XACML engine: the complex JDBC attribute finder (PIP type "complex-jdbc").
package com.ibm.sec.authz.xacml.provider.finders;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Finds several attributes with one SQL query keyed by the values of a request attribute:
 * each mapped result column answers its own attribute id.
 * <p>Properties: those of {@link JDBCAttributeFinder} but <code>jdbcsearch.return.attributeId</code>, and</p>
 * <ul>
 * <li><code>jdbcsearch.return.column.COLUMN=ATTRIBUTE_ID</code> one per returned column (at least one):
 *     the values of the result column labelled COLUMN answer ATTRIBUTE_ID,
 *     e.g. <code>jdbcsearch.return.column.DEPT=urn:example:department</code></li>
 * <li><code>jdbcsearch.return.issuer</code> the issuer of the returned values: startup sets it from
 *     <code>complex-jdbcsearch.return.issuer</code>, or to the PIP name, when it is absent</li>
 * </ul>
 */
public class JDBCComplexAttributeFinder extends JDBCAttributeFinder {

	public static final String PROP_RETURN_COLUMN_PREFIX		= "jdbcsearch.return.column."; //$NON-NLS-1$

	public JDBCComplexAttributeFinder(Properties props)
	{
		super(props, returnColumns(props), props.getProperty(PROP_RETURN_ISSUER));
	}

	/** The <code>jdbcsearch.return.column.*</code> properties as column label to attribute id. */
	private static Map<String, String> returnColumns(Properties props)
	{
		final Map<String, String> retVal = new LinkedHashMap<String, String>();
		for (String name : props.stringPropertyNames())
		{
			if (name.startsWith(PROP_RETURN_COLUMN_PREFIX) && name.length() > PROP_RETURN_COLUMN_PREFIX.length())
			{
				retVal.put(name.substring(PROP_RETURN_COLUMN_PREFIX.length()), required(props, name));
			}
		}
		if (retVal.isEmpty())
		{
			throw new IllegalArgumentException("At least one property '" + PROP_RETURN_COLUMN_PREFIX + "<COLUMN>' is required."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return retVal;
	}
}
