// Stand-in for IBM's XACML engine: the JDBC attribute finder (PIP type "jdbc").
package com.ibm.sec.authz.xacml.provider.finders;

import com.ibm.sec.authz.xacml.provider.Attribute;
import com.ibm.sec.authz.xacml.provider.RequestContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds one attribute with a SQL query keyed by the values of a request attribute
 * (e.g. the subject-id gives a department). A key with no row gives no value.
 * <p>Properties:</p>
 * <ul>
 * <li><code>jdbc.driver</code> JDBC driver class to load (optional: drivers on the class path register themselves)</li>
 * <li><code>jdbc.url</code> JDBC URL of the database (required)</li>
 * <li><code>jdbc.user</code>, <code>jdbc.password</code> credentials (optional; a <code>jdbc.password.obf</code>
 *     key reaches the finder as <code>jdbc.password</code>, with its value as given)</li>
 * <li><code>jdbcsearch.sql</code> the query (required), with one <code>?</code>, bound to each key value in turn;
 *     the values of its first column are returned</li>
 * <li><code>jdbcsearch.attributeId</code> the key attribute (default: urn:oasis:names:tc:xacml:1.0:subject:subject-id)</li>
 * <li><code>jdbcsearch.dataType</code> its data type (default: http://www.w3.org/2001/XMLSchema#string)</li>
 * <li><code>jdbcsearch.subjectCategory</code>, <code>jdbcsearch.issuer</code> its subject category and issuer (optional)</li>
 * <li><code>jdbcsearch.section</code> its request section: Subject (default), Resource, Action or Environment</li>
 * <li><code>jdbcsearch.return.attributeId</code> the attribute id answered with the query's values (required)</li>
 * <li><code>jdbcsearch.return.issuer</code> issuer of the returned values (startup sets the PIP name when absent)</li>
 * <li><code>jdbcsearch.return.subjectCategory</code> their subject category
 *     (default: urn:oasis:names:tc:xacml:1.0:subject-category:access-subject)</li>
 * <li><code>jdbcsearch.return.section</code> their request section: Subject (default), Resource, Action or Environment</li>
 * </ul>
 * The constructor connects once and prepares the query, so a wrong URL or SQL fails at registration.
 * A query error at lookup is logged and gives no values.
 */
public class JDBCAttributeFinder extends AbstractAttributeFinder {

	private static final Logger _logger = Logger.getLogger(JDBCAttributeFinder.class.getName());

	////////////////////// Finder Initialization Properties ///////////////////
	public static final String PROP_DRIVER 				= "jdbc.driver"; //$NON-NLS-1$
	public static final String PROP_URL 				= "jdbc.url"; //$NON-NLS-1$
	public static final String PROP_USER 				= "jdbc.user"; //$NON-NLS-1$
	public static final String PROP_PASSWORD 			= "jdbc.password"; //$NON-NLS-1$
	public static final String PROP_SQL 				= "jdbcsearch.sql"; //$NON-NLS-1$

	public static final String PROP_SEARCH_ATTRIBUTE_ID			= "jdbcsearch.attributeId"; //$NON-NLS-1$
	public static final String PROP_SEARCH_ATTRIBUTE_DATATYPE	= "jdbcsearch.dataType"; //$NON-NLS-1$
	public static final String PROP_SEARCH_SUBJECT_CATEGORY		= "jdbcsearch.subjectCategory"; //$NON-NLS-1$
	public static final String PROP_SEARCH_ISSUER				= "jdbcsearch.issuer"; //$NON-NLS-1$
	public static final String PROP_SEARCH_SECTION				= "jdbcsearch.section"; //$NON-NLS-1$

	public static final String PROP_RETURN_ATTRIBUTE_ID			= "jdbcsearch.return.attributeId"; //$NON-NLS-1$
	public static final String PROP_RETURN_ISSUER				= "jdbcsearch.return.issuer"; //$NON-NLS-1$
	public static final String PROP_RETURN_SUBJECT_CATEGORY		= "jdbcsearch.return.subjectCategory"; //$NON-NLS-1$
	public static final String PROP_RETURN_SECTION				= "jdbcsearch.return.section"; //$NON-NLS-1$

	////////////////////////////// Members ////////////////////////////////////
	private final String url;
	private final String user;
	private final String password;
	private final String sql;

	private final String searchAttributeId;
	private final String searchAttributeDataType;
	private final String searchAttributeSubjectCategory;
	private final String searchAttributeIssuer;
	private final RequestSection searchAttributeSection;

	/** Result column label (null: the first column) to the attribute id its values answer. */
	private final Map<String, String> returnColumns;
	private final String returnAttributeIssuer;
	private final String returnAttributeSubjectCategory;
	private final RequestSection returnAttributeSection;

	public JDBCAttributeFinder(Properties props)
	{
		this(props, null, props.getProperty(PROP_RETURN_ISSUER));
	}

	/**
	 * @param returnColumns result column labels to attribute ids; <code>null</code> for the
	 *   first column answering <code>jdbcsearch.return.attributeId</code>
	 * @param returnIssuer the issuer of the returned values (may be <code>null</code>)
	 */
	protected JDBCAttributeFinder(Properties props, Map<String, String> returnColumns, String returnIssuer)
	{
		super(props);

		final String driver = props.getProperty(PROP_DRIVER);
		url = required(props, PROP_URL);
		user = props.getProperty(PROP_USER);
		password = props.getProperty(PROP_PASSWORD);
		sql = required(props, PROP_SQL);

		searchAttributeId = props.getProperty(PROP_SEARCH_ATTRIBUTE_ID, "urn:oasis:names:tc:xacml:1.0:subject:subject-id"); //$NON-NLS-1$
		searchAttributeDataType = props.getProperty(PROP_SEARCH_ATTRIBUTE_DATATYPE, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$
		searchAttributeSubjectCategory = props.getProperty(PROP_SEARCH_SUBJECT_CATEGORY);
		searchAttributeIssuer = props.getProperty(PROP_SEARCH_ISSUER);
		searchAttributeSection = RequestSection.valueOf(props.getProperty(PROP_SEARCH_SECTION, "Subject")); //$NON-NLS-1$

		this.returnColumns = returnColumns != null ? returnColumns
				: Collections.singletonMap(null, required(props, PROP_RETURN_ATTRIBUTE_ID));
		returnAttributeIssuer = returnIssuer;
		returnAttributeSubjectCategory = props.getProperty(PROP_RETURN_SUBJECT_CATEGORY, "urn:oasis:names:tc:xacml:1.0:subject-category:access-subject"); //$NON-NLS-1$
		returnAttributeSection = RequestSection.valueOf(props.getProperty(PROP_RETURN_SECTION, "Subject")); //$NON-NLS-1$

		try {
			if (driver != null && driver.length() > 0)
			{
				Class.forName(driver);
			}
			try (Connection connection = DriverManager.getConnection(url, user, password)) {
				connection.prepareStatement(sql).close();
			}
		} catch (ClassNotFoundException | SQLException e) {
			final String error = "Cannot use the database '" + url + "' with the query '" + sql + "': " + e; //$NON-NLS-1$ //$NON-NLS-2$
			_logger.log(Level.SEVERE, error);
			throw new IllegalStateException(error, e);
		}
		if (_logger.isLoggable(Level.FINE)) _logger.fine("JDBC finder on '" + url + "' returns " + this.returnColumns); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The value of a required property. */
	protected static String required(Properties props, String name)
	{
		final String value = props.getProperty(name);
		if (value == null || value.trim().length() == 0)
		{
			final String error = "The property '" + name + "' is required."; //$NON-NLS-1$ //$NON-NLS-2$
			_logger.log(Level.SEVERE, error);
			throw new IllegalArgumentException(error);
		}
		return value.trim();
	}

	//////////////////// Finder interface implementation /////////////////////
	@Override
	public List<Attribute> getActionAttributes(RequestContext requestContext,
			String attributeId, String dataType, String issuer) {
		return getAttributes(RequestSection.Action, attributeId, dataType, issuer, null, requestContext);
	}

	@Override
	public List<Attribute> getEnvironmentAttributes(RequestContext requestContext,
			String attributeId, String dataType, String issuer) {
		return getAttributes(RequestSection.Environment, attributeId, dataType, issuer, null, requestContext);
	}

	@Override
	public List<Attribute> getResourceAttributes(RequestContext requestContext,
			String attributeId, String dataType, String issuer) {
		return getAttributes(RequestSection.Resource, attributeId, dataType, issuer, null, requestContext);
	}

	@Override
	public List<Attribute> getSubjectAttributes(RequestContext requestContext,
			String attributeId, String dataType, String issuer, String subjectCategory) {
		return getAttributes(RequestSection.Subject, attributeId, dataType, issuer, subjectCategory, requestContext);
	}

	private List<Attribute> getAttributes(RequestSection section, String attributeId, String dataType,
			String issuer, String subjectCategory, RequestContext requestContext) {

		final List<Attribute> retVal = new ArrayList<Attribute>();
		if (!hasAttribute(section, attributeId, dataType, issuer, subjectCategory))
		{
			return retVal;
		}
		final List<String> columns = new ArrayList<String>();
		for (Map.Entry<String, String> column : returnColumns.entrySet())
		{
			if (column.getValue().equals(attributeId))
			{
				columns.add(column.getKey());
			}
		}

		List<Attribute> keyValues = null;
		switch (searchAttributeSection)
		{
		case Subject :
			keyValues = requestContext.getSubjectAttributes(searchAttributeSubjectCategory, searchAttributeId, searchAttributeDataType, searchAttributeIssuer);
			break;
		case Resource :
			keyValues = requestContext.getResourceAttributes(searchAttributeId, searchAttributeDataType, searchAttributeIssuer);
			break;
		case Environment :
			keyValues = requestContext.getEnvironmentAttributes(searchAttributeId, searchAttributeDataType, searchAttributeIssuer);
			break;
		case Action :
			keyValues = requestContext.getActionAttributes(searchAttributeId, searchAttributeDataType, searchAttributeIssuer);
			break;
		}
		if (keyValues == null || keyValues.isEmpty())
		{
			return retVal;
		}

		try (Connection connection = DriverManager.getConnection(url, user, password);
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (Attribute keyValue : keyValues)
			{
				final String key = String.valueOf(keyValue.getValue());
				try {
					statement.setString(1, key);
					try (ResultSet rs = statement.executeQuery()) {
						while (rs.next())
						{
							for (String column : columns)
							{
								final String value = column == null ? rs.getString(1) : rs.getString(column);
								if (value != null)
								{
									addAttribute(retVal, attributeId, dataType, value);
								}
							}
						}
					}
				} catch (SQLException e) {
					_logger.log(Level.SEVERE, "The query '" + sql + "' for '" + key + "' on '" + url + "' failed: " + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}
		} catch (SQLException e) {
			_logger.log(Level.SEVERE, "The query '" + sql + "' on '" + url + "' failed: " + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (_logger.isLoggable(Level.FINE)) _logger.fine("Found " + retVal.size() + " value(s) of '" + attributeId + "' for " + keyValues.size() + " key(s)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return retVal;
	}

	private void addAttribute(List<Attribute> values, String attributeId, String dataType, String value)
	{
		try {
			final Attribute newAttribute = createAttribute(attributeId, dataType, value);
			if (newAttribute != null)
			{
				if (returnAttributeIssuer != null)
				{
					newAttribute.setIssuer(returnAttributeIssuer);
				}
				values.add(newAttribute);
			}
		} catch (Exception e) {
			_logger.log(Level.SEVERE, "The value '" + value + "' is not a " + dataType + " for '" + attributeId + "': " + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	@Override
	public boolean hasActionAttributes(String attributeId, String dataType, String issuer) {
		return hasAttribute(RequestSection.Action, attributeId, dataType, issuer, null);
	}

	@Override
	public boolean hasEnvironmentAttributes(String attributeId, String dataType, String issuer) {
		return hasAttribute(RequestSection.Environment, attributeId, dataType, issuer, null);
	}

	@Override
	public boolean hasResourceAttributes(String attributeId, String dataType, String issuer) {
		return hasAttribute(RequestSection.Resource, attributeId, dataType, issuer, null);
	}

	@Override
	public boolean hasSubjectAttributes(String attributeId, String dataType,
			String issuer, String subjectCategory) {
		return hasAttribute(RequestSection.Subject, attributeId, dataType, issuer, subjectCategory);
	}

	@Override
	protected boolean hasAttribute(RequestSection section, String attributeId,
			String dataType, String issuer, String subjectCategory) {

		boolean retVal = super.hasAttribute(section, attributeId, dataType, issuer, subjectCategory) &&
					section == returnAttributeSection &&
					returnColumns.containsValue(attributeId) &&
					(issuer == null || issuer.equals(returnAttributeIssuer));

		if (retVal && section == RequestSection.Subject)
		{
			retVal = subjectCategory == null || subjectCategory.equals(returnAttributeSubjectCategory);
		}
		return retVal;
	}
}
