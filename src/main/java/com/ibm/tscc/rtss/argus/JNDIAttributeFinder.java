package com.ibm.tscc.rtss.argus;

import com.ibm.sec.authz.xacml.provider.Attribute;
import com.ibm.sec.authz.xacml.provider.RequestContext;
import com.ibm.sec.authz.xacml.provider.finders.AbstractAttributeFinder;
import com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages;
import com.ibm.tscc.rtss.logging.RTSSLogger;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.websphere.ssl.JSSEHelper;
import com.sun.jndi.ldap.LdapCtxFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * An attribute finder that, for each value of a configured request attribute, reads one configured
 * LDAP attribute and returns its values under a configured attribute ID. It opens a single LDAP
 * connection, bound with simple authentication, when it is constructed.
 */
public class JNDIAttributeFinder extends AbstractAttributeFinder {

	public static final String JNDIAttributeFinderr_java_sourceCodeID = "$Id: %Z%%M%  %I% %W% %E% %U% %Z% $"; //$NON-NLS-1$

	private static final RTSSLogger _logger = RTSSLogger.getLogger(JNDIAttributeFinder.class);
	
	////////////////////// Finder Initialization Properties ///////////////////
	/** The property name for the LDAP host. */
	public static final String PROP_HOST 				= "host"; //$NON-NLS-1$
	
	/** The property name for the LDAP port. */
	public static final String PROP_PORT 				= "port"; //$NON-NLS-1$
	
	/** The property name for the directory user ID. */
	public static final String PROP_BIND_ID 			= "bindID"; //$NON-NLS-1$
	
	/** The property name for the directory user's password. */
	public static final String PROP_BIND_CRED			= "bindCred"; //$NON-NLS-1$
	
	/** 
	 * The property name for the prefix before the attribute in the issued LDAP search query (optional).
	 * If this property is not set, the values of the attribute identified by PROP_SEARCH_ATTRIBUTE_ID
	 * are used directly as the DNs of the LDAP entities to read.
	 */
	public static final String PROP_SEARCH_PREFIX			= "ldapsearch.prefix"; //$NON-NLS-1$
	
	/** 
	 * The property name for the base DN in the issued LDAP search query 
	 * (required if the search prefix is set).
	 */
	public static final String PROP_SEARCH_BASE_DN			= "ldapsearch.baseDn"; //$NON-NLS-1$

	/* ---------------------------------------------------------------------- */
	/** The property name for the attribute ID used to identify the search value(s). */
	public static final String PROP_SEARCH_ATTRIBUTE_ID	= "ldapsearch.attributeId"; //$NON-NLS-1$
	
	/** The property name for the XSD data type of the search attribute value (default: xsd:string). */
	public static final String PROP_SEARCH_ATTRIBUTE_DATATYPE	= "ldapsearch.dataType"; //$NON-NLS-1$

	/** The property name for the subject category of the search attribute (optional). */
	public static final String PROP_SEARCH_SUBJECT_CATEGORY	= "ldapsearch.subjectCategory"; //$NON-NLS-1$
	
	/** The property name for the attribute issuer of the search attribute (optional). */
	public static final String PROP_SEARCH_ISSUER		= "ldapsearch.issuer"; //$NON-NLS-1$	
	
	/** The property name for the {@link RequestSection} of the search attribute (optional, default: Subject). */
	public static final String PROP_SEARCH_SECTION			= "ldapsearch.section"; //$NON-NLS-1$
	
	/** The LDAP search filter (optional) */
	public static final String PROP_SEARCH_FILTER 			= "ldapsearch.searchFilter"; //$NON-NLS-1$

	/* ---------------------------------------------------------------------- */
	/** The property name for the LDAP attribute to return as a value for the configured Argus attribute. */ 
	public static final String PROP_RETURN_LDAP_ATTRIBUTE	= "ldapsearch.return.ldapAttribute"; //$NON-NLS-1$
	
	/** The property name for the attribute ID for the value(s) found within the returned LDAP attribute. */
	public static final String PROP_RETURN_ATTRIBUTE_ID	= "ldapsearch.return.attributeId"; //$NON-NLS-1$

	
	/** The property name for the attribute issuer of the returned values in XACML (optional). */
	public static final String PROP_RETURN_ISSUER		= "ldapsearch.return.issuer"; //$NON-NLS-1$	
	
	/** The property name for the subject category of the returned values (optional). */
	public static final String PROP_RETURN_SUBJECT_CATEGORY	= "ldapsearch.return.subjectCategory"; //$NON-NLS-1$

	/** The property name for the {@link RequestSection} of the returned values (optional). */
	public static final String PROP_RETURN_SECTION			= "ldapsearch.return.section"; //$NON-NLS-1$

	////////////////////////////// Constants //////////////////////////////////
	/** The LDAP protocol prefix prepended to the host name and port */
	public static final String LDAP_PROTOCOL_PREFIX			= "ldap://"; //$NON-NLS-1$

	/** The default LDAP search filter if not overridden by {@link #PROP_SEARCH_FILTER}. */
	private static final String DEFAULT_SEARCH_FILTER		= "objectClass=*"; //$NON-NLS-1$

	////////////////////////////// SSL Properties //////////////////////////////
	public static final String PROP_ENABLE_SSL 			= "enable.ssl"; //$NON-NLS-1$
	public static final String PROP_SSL_CONFIG_NAME 	= "ssl.config.name"; //$NON-NLS-1$
	
	public static final String PROP_TIMEOUT 			= "timeout"; //$NON-NLS-1$
	
	////////////////////////////// Members ////////////////////////////////////
	/** The connection context*/
	private DirContext context;
	private final String hostName;
	private final String port;
	private final int timeout;
	
	private final String ldapSearchPrefix;
	private final String ldapSearchBaseDn;
	private final String searchAttributeId;
	private final String searchAttributeDataType;
	private final RequestSection searchAttributeSection;
	private final String searchAttributeSubjectCategory;
	private final String searchAttributeIssuer;
	private final String searchFilter;
	
	private final String returnLdapAttributeName;
	private final String returnAttributeId;
	private final RequestSection returnAttributeSection;
	private final String returnAttributeSubjectCategory;
	private final String returnAttributeIssuer;	
	
	private Boolean enableSSL = false;	
	private String sslConfigName =null;
	
	public JNDIAttributeFinder(Properties props)
	{
		super(props);
		
		_logger.entry("JNDIAttributeFinder( Properties )"); //$NON-NLS-1$

		hostName = props.getProperty(PROP_HOST);
		checkForNullProperty(hostName, PROP_HOST, "JNDIAttributeFinder( Properties )");  //$NON-NLS-1$
 
		port = props.getProperty(PROP_PORT);
		checkForNullProperty(port, PROP_PORT, "JNDIAttributeFinder( Properties )");  //$NON-NLS-1$
		
		String timeoutString = props.getProperty(PROP_TIMEOUT);
		// A missing or empty timeout means no timeout. A non-numeric value makes the constructor
		// throw NumberFormatException.
		if ( timeoutString != null && timeoutString.equals("") == false ) { //$NON-NLS-1$
		  timeout = Integer.parseInt(timeoutString);
		} else {
		  timeout = -1;        // we're going to assume no timeouts by default
		}		
		final String principal = props.getProperty(PROP_BIND_ID);
		checkForNullProperty(principal, PROP_BIND_ID, "JNDIAttributeFinder( Properties )");  //$NON-NLS-1$
		
		final String credential = props.getProperty(PROP_BIND_CRED);
		checkForNullProperty(credential, PROP_BIND_CRED, "JNDIAttributeFinder( Properties )");  //$NON-NLS-1$
		
		ldapSearchPrefix = props.getProperty(PROP_SEARCH_PREFIX);
		ldapSearchBaseDn = props.getProperty(PROP_SEARCH_BASE_DN);
		// The search prefix and base DN must be given together or both left out. Giving only one
		// of them is rejected here instead of silently falling back to direct DN reads.
		if( ldapSearchPrefix != null && ldapSearchBaseDn == null || ldapSearchPrefix == null && ldapSearchBaseDn != null )
		{
  		final String error = MsgUtil.getString(
				SecurityAuthzMessages.class.getName(),
				"JNDI_ATTR_FINDER_INVALID_ARGS_ERROR"); //$NON-NLS-1$
		_logger.error("JNDIAttributeFinder( Properties )", error); //$NON-NLS-1$

		throw new IllegalArgumentException(error);			
		}
				
		////////////////////////////// SSL properties //////////////////////////////
		String enableSSLString = props.getProperty(PROP_ENABLE_SSL);
		// Boolean.valueOf gives true only for "true", in any case. A missing property leaves SSL
		// off.
		this.enableSSL = Boolean.valueOf (enableSSLString); 
		
		this.sslConfigName = props.getProperty(PROP_SSL_CONFIG_NAME);
				
		// By default the key is the XACML subject-id attribute with the XML Schema string type.
		this.searchAttributeId = props.getProperty(PROP_SEARCH_ATTRIBUTE_ID, "urn:oasis:names:tc:xacml:1.0:subject:subject-id"); //$NON-NLS-1$
		this.searchAttributeDataType = props.getProperty(PROP_SEARCH_ATTRIBUTE_DATATYPE, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$
		this.searchAttributeSubjectCategory = props.getProperty(PROP_SEARCH_SUBJECT_CATEGORY);
		this.searchAttributeIssuer = props.getProperty(PROP_SEARCH_ISSUER);
		final String propSearchFilter = props.getProperty(PROP_SEARCH_FILTER);
		this.searchFilter = ( propSearchFilter != null ) ? propSearchFilter : DEFAULT_SEARCH_FILTER;
		
		this.returnLdapAttributeName = props.getProperty(PROP_RETURN_LDAP_ATTRIBUTE);
		checkForNullProperty(returnLdapAttributeName, PROP_RETURN_LDAP_ATTRIBUTE, "JNDIAttributeFinder( Properties )");  
		this.returnAttributeId = props.getProperty(PROP_RETURN_ATTRIBUTE_ID);
		checkForNullProperty(returnAttributeId, PROP_RETURN_ATTRIBUTE_ID, "JNDIAttributeFinder( Properties )");  
		final String propSubjectCategory = props.getProperty(PROP_RETURN_SUBJECT_CATEGORY);
		// When no return subject category is configured, it defaults to the XACML access-subject
		// category, which hasAttribute then compares against.
		this.returnAttributeSubjectCategory = ( propSubjectCategory != null ) ? propSubjectCategory : "urn:oasis:names:tc:xacml:1.0:subject-category:access-subject"; //$NON-NLS-1$
		this.returnAttributeIssuer = props.getProperty(PROP_RETURN_ISSUER);
			
		final String searchSection = props.getProperty(PROP_SEARCH_SECTION);
		// valueOf needs the exact enum constant name, such as "Subject" or "Resource". Any other
		// value makes the constructor throw IllegalArgumentException.
		searchAttributeSection = searchSection == null ? RequestSection.Subject : RequestSection.valueOf(searchSection);
		final String returnSection = props.getProperty(PROP_RETURN_SECTION);
		returnAttributeSection = returnSection == null ? RequestSection.Subject : RequestSection.valueOf(returnSection);
		
		////////////////////////////// Create  the JNDI connection //////////////////////////////		
		Hashtable<Object, Object> env = new Hashtable<Object, Object>();
		// When the "istest" key is present, whatever its value, the context factory is taken from
		// the java.naming.factory.initial property instead of the LDAP factory.
		if(!props.containsKey("istest")){ //$NON-NLS-1$
		  env.put(Context.INITIAL_CONTEXT_FACTORY, LdapCtxFactory.class.getName());
		}
		else{
		  env.put(Context.INITIAL_CONTEXT_FACTORY, props.getProperty(Context.INITIAL_CONTEXT_FACTORY)); 
		}
		StringBuilder sb = new StringBuilder(LDAP_PROTOCOL_PREFIX).append(hostName).append(":").append(port); //$NON-NLS-1$
		String providerUrl = sb.toString();
		env.put(Context.PROVIDER_URL, providerUrl);
		
		env.put(Context.SECURITY_AUTHENTICATION, "simple"); //$NON-NLS-1$
		env.put(Context.SECURITY_PRINCIPAL, principal);
		
		// Any value from 0 up is passed on, and the same number is used for both the connect and
		// read timeouts, in milliseconds.
		if (timeout > -1) {
		  env.put("com.sun.jndi.ldap.read.timeout", Integer.toString(timeout)); //$NON-NLS-1$
		  env.put("com.sun.jndi.ldap.connect.timeout", Integer.toString(timeout)); //$NON-NLS-1$
		}
		  
		// Every ldap.env.* property is copied with its prefix removed, for example
		// "ldap.env.java.naming.referral" becomes "java.naming.referral". These are applied after
		// the URL, principal and timeouts, so they override those, but before the SSL protocol and
		// credentials, which always win.
		final Properties filteredProps = filterProperties(props, "ldap.env.", true); //$NON-NLS-1$
		// load the ldap env var's being passed in
		env.putAll(filteredProps);

		if (enableSSL) {
 	      env.put(Context.SECURITY_PROTOCOL, "ssl"); //$NON-NLS-1$
		}
		
		// The bind password is added only after the debug dump above, so it never appears in the
		// logged environment; keep any new credential entries below that log call.
		if ( _logger.isDebugLevel() ) _logger.debug("JNDIAttributeFinder( Properties )", "Environment properties: " + env); //$NON-NLS-1$ //$NON-NLS-2$
		
		// TODO: deal with other login options (must be done in the ldap.env.* section)
		env.put(Context.SECURITY_CREDENTIALS, credential);		

		SSLSettingsData sslSettings = null;
		try {

			sslSettings = doBeforeOpen();
			
			context = new InitialDirContext(env);
		} catch (Exception t) {
			final String error = MsgUtil.getString(
					SecurityAuthzMessages.class.getName(),
					"JNDI_ATTR_FINDER_CONNECT_ERROR", new Object[] {hostName})  //$NON-NLS-1$
					;
			_logger.error("JNDIAttributeFinder( Properties )", error); //$NON-NLS-1$

			// Any failure to open the connection is wrapped with the host in the message, so the
			// constructor never completes without a context.
			throw new RuntimeException(error, t);
		} finally {
			// Runs even when the connect fails, so the thread's SSL properties are always put
			// back. If doBeforeOpen threw, sslSettings is still null and nothing is restored.
			doAfterOpen(sslSettings);						
		}		
						
		_logger.exit("JNDIAttributeFinder( Properties )"); //$NON-NLS-1$		
	}
	
	//////////////////////  SSL Setup ///////////////////////////////
	private SSLSettingsData doBeforeOpen() throws Exception {
		SSLSettingsData sslTempData = null;
		
		// The thread's SSL properties are overridden only when SSL is enabled and a config name is
		// set. With SSL enabled but no name, the protocol is still "ssl" but the thread settings
		// are left untouched, and null is returned.
		if ( enableSSL && sslConfigName != null && sslConfigName.length() > 0 )
		{
			sslTempData = new SSLSettingsData();
			
			// To ensure provider uses the correct keystore, override 
			// it with the values from the application server's SSL configurations
			// this sets the SSL props on the current thread.
			try {
				sslTempData.jsseHelper = JSSEHelper.getInstance();
				Properties props = sslTempData.jsseHelper.getProperties (this.sslConfigName);
				// The thread's current SSL properties must be saved before they are replaced,
				// because doAfterOpen restores exactly this saved object once the connection is
				// open.
				sslTempData.props = sslTempData.jsseHelper.getSSLPropertiesOnThread();
				sslTempData.jsseHelper.setSSLPropertiesOnThread(props);
				
			} catch (Exception e) {
				throw e;
			}
		}
		return sslTempData;
	}

	//////////////////////  SSL cleanup ///////////////////////////////
	protected void doAfterOpen(Object sslSettings) {
			
		if ( sslSettings != null )
		{
			SSLSettingsData sslTempData = (SSLSettingsData) sslSettings;
			
			// Make sure to do in finally block. Otherwise, the thread properties 
			// will not be correctly reset and erroneous SSL settings may be used.
			sslTempData.jsseHelper.setSSLPropertiesOnThread(sslTempData.props);	
		}		
	}	
  
    /////////////////////////// Input Handling ////////////////////////////
	/**
	 * Assert that the given property value is not <code>null</code>.
	 * 
	 * @param propertyValue the property value to test
	 * @param sourceProp the source property name.
	 * @param methodName the name of the calling method, used for logging
	 * @throws IllegalArgumentException if <code>propertyValue</code> is <code>null</code>
	 */
	private final void checkForNullProperty(String propertyValue, String sourceProp, String methodName)
	{
		// Only null is rejected; an empty string passes this check.
		if(propertyValue == null)
		{
			final String error = MsgUtil.getString(
					SecurityAuthzMessages.class.getName(),
					"JNDI_ATTR_FINDER_NULL_ERROR", new Object[] {sourceProp}); //$NON-NLS-1$
			_logger.error(methodName, error); 
			throw new IllegalArgumentException(error);
		}
		
	}
	
	//////////////////// Finder interface implementation /////////////////////
	@Override
	public List<Attribute> getActionAttributes(RequestContext requestContext,
			String attributeId, String dataType, String issuer) {
		_logger.entry("getActionAttributes( RequestContext, String, String, String )", new Object[] {requestContext, attributeId, dataType, issuer}); //$NON-NLS-1$

		List<Attribute> retVal = getAttributes(RequestSection.Action, attributeId, dataType, issuer, null, requestContext);

		_logger.exit("getActionAttributes( RequestContext, String, String, String )", retVal); //$NON-NLS-1$		
		
		return retVal;
	}

	@Override
	public List<Attribute> getEnvironmentAttributes(
			RequestContext requestContext, String attributeId, String dataType,
			String issuer) {
				
		_logger.entry("getEnvironmentAttributes( RequestContext, String, String, String )", new Object[] {requestContext, attributeId, dataType, issuer}); //$NON-NLS-1$

		List<Attribute> retVal = getAttributes(RequestSection.Environment, attributeId, dataType, issuer, null, requestContext);

		_logger.exit("getEnvironmentAttributes( RequestContext, String, String, String )", retVal); //$NON-NLS-1$	
		
		return retVal;
	}

	@Override
	public List<Attribute> getResourceAttributes(RequestContext requestContext,
			String attributeId, String dataType, String issuer) {
		
		_logger.entry("getResourceAttributes( RequestContext, String, String, String )", new Object[] {requestContext, attributeId, dataType, issuer}); //$NON-NLS-1$

		List<Attribute> retVal = getAttributes(RequestSection.Resource, attributeId, dataType, issuer, null, requestContext);

		_logger.exit("getResourceAttributes( RequestContext, String, String, String )", retVal); //$NON-NLS-1$		
		
		return retVal;
	}

	@Override
	public List<Attribute> getSubjectAttributes(RequestContext requestContext,
			String attributeId, String dataType, String issuer,
			String subjectCategory) {

		_logger.entry("getSubjectAttributes( RequestContext, String, String, String, String )", new Object[] {requestContext, attributeId, dataType, issuer, subjectCategory}); //$NON-NLS-1$

		List<Attribute> retVal = getAttributes(RequestSection.Subject, attributeId, dataType, issuer, subjectCategory, requestContext);
		
		
		_logger.exit("getSubjectAttributes( RequestContext, String, String, String, String )", retVal); //$NON-NLS-1$		
		
		return retVal;
	}

	private List<Attribute> getAttributes(RequestSection section, String attributeId, String dataType,
			String issuer, String subjectCategory, RequestContext requestContext) {
		
		_logger.entry("getAttributes( RequestSection, String, String, String, String, RequestContext )", new Object[] {section, attributeId, dataType, issuer, subjectCategory, requestContext}); //$NON-NLS-1$		
		/*
		 * Look up the values of the configured search attribute in the request
		 * context, then query LDAP once for each value and collect the values
		 * of the configured LDAP attribute as the returned attributes.
		 */
		List<Attribute> keyValues = null;
		// The key values come from the configured search section, category, ID, data type and
		// issuer, not from what the caller asked for.
		switch(searchAttributeSection)
		{
		case Subject :
			keyValues = requestContext.getSubjectAttributes(searchAttributeSubjectCategory, searchAttributeId, searchAttributeDataType, searchAttributeIssuer);
			break;
		case Resource :
			keyValues = requestContext.getResourceAttributes(searchAttributeId, searchAttributeDataType, searchAttributeIssuer);
			break;
		case Environment :
			keyValues =requestContext.getEnvironmentAttributes(searchAttributeId, searchAttributeDataType, searchAttributeIssuer);
			break;
		case Action :
			keyValues = requestContext.getActionAttributes(searchAttributeId, searchAttributeDataType, searchAttributeIssuer);
			break;
		}

		
		final String[] attributesToReturn = new String[] {returnLdapAttributeName};		
		// Uses subtree scope under the base DN. A count limit and time limit of 0 mean no limit.
		// Only the one returned LDAP attribute is fetched, and no objects are returned.
		final SearchControls searchControls = new SearchControls(SearchControls.SUBTREE_SCOPE,
				  0, //TODO: make this a configurable property
				  0, //TODO: make this a configurable property
				  attributesToReturn, false, false);

		final List<Attribute> retVal = new ArrayList<Attribute>();
		for(Attribute keyValue : keyValues)
		{
			// The key value is turned into text with toString, whatever its XACML data type.
			final String keyValueString = keyValue.getValue().toString();		
			final List<String> foundValues = new ArrayList<String>();
			
			if(ldapSearchPrefix != null && ldapSearchBaseDn != null)
			{	
				final StringBuilder sb =  new StringBuilder("(&("); //$NON-NLS-1$
				sb.append(searchFilter).append(")("); //$NON-NLS-1$
				// The configured filter and prefix are used raw and only the key value is escaped.
				// For example, with filter "objectClass=*", prefix "uid=" and key "a*b", the
				// result is "(&(objectClass=*)(uid=a\2ab))". This means the filter must be given
				// without its outer parentheses, and the prefix must include the attribute name
				// and "=".
				sb.append(ldapSearchPrefix).append(escapeFilterValue(keyValueString)).append("))"); //$NON-NLS-1$
				final String filterExpression = sb.toString();
				
				if ( _logger.isDebugLevel() ) 
					_logger.debug("getAttributes( RequestSection, String, String, String, String, RequestContext )",  //$NON-NLS-1$
						"Searching using filter expression '" + filterExpression + "' for attribute '" + returnLdapAttributeName + "'");
				try {
					final NamingEnumeration<SearchResult> searchResults = context.search(ldapSearchBaseDn, filterExpression, null, searchControls);
					// When nothing matches, the failure is logged and this key value adds no
					// attributes. The loop carries on with the next key.
					if(searchResults == null || searchResults.hasMore() == false)
					{
						final String error = MsgUtil.getString(
									SecurityAuthzMessages.class.getName(),
									"JNDI_ATTR_FINDER_QUERY_EMPTY", //$NON-NLS-1$
									new Object[] {filterExpression, hostName, ldapSearchBaseDn, returnAttributeIssuer});
							_logger.error("getAttributes( RequestSection, String, String, String, String, RequestContext )", error);						
						continue;
					}
					
					while(searchResults.hasMore())
					{
						final SearchResult result = searchResults.next();
						System.out.println("Result = "+result);
						
						if ( _logger.isDebugLevel() ) 
							_logger.debug("getAttributes( RequestSection, String, String, String, String, RequestContext )",  //$NON-NLS-1$
										  "Search found LDAP entry with DN '" + result.getNameInNamespace() + "'");					
						// The name "DN", in any case, is treated as a special case: it returns
						// each entry's full DN instead of reading an attribute.
						if(returnLdapAttributeName.equalsIgnoreCase("DN")) //$NON-NLS-1$
						{
		                    final String dn = result.getNameInNamespace();
		                    foundValues.add(dn);							
						}
						else
						{
							final Attributes attributes = result.getAttributes();		
							final javax.naming.directory.Attribute valueAttribute = attributes.get(returnLdapAttributeName);
							if(valueAttribute != null)
							{
								final NamingEnumeration<?> e = valueAttribute.getAll();
								while(e.hasMore())
								{
									String nextValue = (String) e.next();
									if ( _logger.isDebugLevel() ) 
										_logger.debug("getAttributes( RequestSection, String, String, String, String, RequestContext )",  //$NON-NLS-1$
													  "Found value '" + nextValue+ "'");
									foundValues.add(nextValue);
								}
							}
						}
					}
			
				} catch (NamingException e) {
					System.out.println(e.getLocalizedMessage());
					final String error = MsgUtil.getString(
							SecurityAuthzMessages.class.getName(),
							"JNDI_ATTR_FINDER_QUERY_EMPTY", //$NON-NLS-1$
							new Object[] {filterExpression, hostName, ldapSearchBaseDn, returnAttributeIssuer});
					_logger.error("getAttributes( RequestSection, String, String, String, String, RequestContext )", error);	
					
				} catch (Exception e) {
					final String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
							"JNDI_ATTR_FINDER_QUERY_ERROR", new Object[] {attributeId, returnAttributeIssuer} ); //$NON-NLS-1$
					_logger.error("getAttributes( RequestSection, String, String, String, String, RequestContext )", error, e); //$NON-NLS-1$		
					
				}				
			} 
			else
			{
				// No search prefix: the key value is the DN of the entity to read
				try {
					if ( _logger.isDebugLevel() ) 
						_logger.debug("getAttributes( RequestSection, String, String, String, String, RequestContext )",  //$NON-NLS-1$
									  "Getting attribute '" + returnLdapAttributeName + "'  for LDAP entity with DN '" + keyValueString + "'");
					// Without a search prefix, the key value itself is used as the DN of the
					// entry, and only the returned attribute is requested.
					final Attributes attributes = context.getAttributes(keyValueString, attributesToReturn);		
					final javax.naming.directory.Attribute valueAttribute = attributes.get(returnLdapAttributeName);
					if(valueAttribute != null)
					{
						final NamingEnumeration<?> e = valueAttribute.getAll();
						while(e.hasMore())
						{
							String nextValue = (String) e.next();
							if ( _logger.isDebugLevel() ) 
								_logger.debug("getAttributes( RequestSection, String, String, String, String, RequestContext )",  //$NON-NLS-1$
											  "Found value '" + nextValue+ "'");
							foundValues.add(nextValue);
						}
					}
				} catch (NamingException e) {
					final String error = MsgUtil.getString(
							SecurityAuthzMessages.class.getName(),
							"JNDI_ATTR_FINDER_QUERY_EMPTY", //$NON-NLS-1$
							new Object[] {keyValueString, hostName, null, returnAttributeIssuer});
					_logger.error("getAttributes( RequestSection, String, String, String, String, RequestContext )", error);				
				}				
			}
			
			// Each found value becomes one attribute with the configured return ID and the
			// caller's data type. A null result is skipped, and a value that fails to convert is
			// logged and skipped without affecting the others.
			for(String nextValue : foundValues)
			{
				try
				{
					final Attribute newAttribute = createAttribute(returnAttributeId, dataType, nextValue);
					if(newAttribute != null)
					{
						// The issuer is only set when one is configured; otherwise the attribute
						// keeps whatever issuer createAttribute gave it.
						if(returnAttributeIssuer != null)
						{
							newAttribute.setIssuer(returnAttributeIssuer);
						}
						retVal.add(newAttribute);
					}
				} catch (Exception e) {
					final String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
							"JNDI_ATTR_FINDER_QUERY_ERROR", new Object[] {attributeId, returnAttributeIssuer} ); //$NON-NLS-1$
					_logger.error("getAttributes( RequestSection, String, String, String, String, RequestContext )", error, e); //$NON-NLS-1$								
				}
			}
		}
		
		_logger.exit("getAttributes( RequestSection, String, String, String, String, RequestContext )", retVal);  //$NON-NLS-1$
		
		return retVal;
	}

	/**
	 * Escape the characters that have a special meaning in an LDAP search
	 * filter value (RFC 4515).
	 */
	private static String escapeFilterValue(String value)
	{
		// Each input character is looked at once, so the backslashes this method inserts are never
		// escaped again. For example, "a(b)*" becomes "a\28b\29\2a". All other characters,
		// including non-ASCII ones, are copied unchanged.
		final StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			final char c = value.charAt(i);
			switch (c)
			{
			case '\\': sb.append("\\5c"); break; //$NON-NLS-1$
			case '*': sb.append("\\2a"); break; //$NON-NLS-1$
			case '(': sb.append("\\28"); break; //$NON-NLS-1$
			case ')': sb.append("\\29"); break; //$NON-NLS-1$
			case '\0': sb.append("\\00"); break; //$NON-NLS-1$
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public boolean hasActionAttributes(String attributeId, String dataType,
			String issuer) {
		_logger.entry("hasActionAttributes( String, String, String )", new Object[] { attributeId, dataType, issuer }); //$NON-NLS-1$

		boolean retVal = hasAttribute(RequestSection.Action, attributeId, dataType, issuer, null);
		
		_logger.exit("hasActionAttributes( String, String, String )", retVal);  //$NON-NLS-1$
		return retVal;
	}

	@Override
	public boolean hasEnvironmentAttributes(String attributeId, String dataType,
			String issuer) {
		
		_logger.entry("hasEnvironmentAttributes( String, String, String )", new Object[] { attributeId, dataType, issuer }); //$NON-NLS-1$

		boolean retVal = hasAttribute(RequestSection.Environment, attributeId, dataType, issuer, null);
		
		_logger.exit("hasEnvironmentAttributes( String, String, String )", retVal);  //$NON-NLS-1$		
		
		return retVal;
	}

	@Override
	public boolean hasResourceAttributes(String attributeId, String dataType,
			String issuer) {
		
		_logger.entry("hasResourceAttributes( String, String, String )", new Object[] { attributeId, dataType, issuer }); //$NON-NLS-1$

		boolean retVal = hasAttribute(RequestSection.Resource, attributeId, dataType, issuer, null);
		
		_logger.exit("hasResourceAttributes( String, String, String )", retVal);  //$NON-NLS-1$		
		
		return retVal;
	}

	@Override
	public boolean hasSubjectAttributes(String attributeId, String dataType,
			String issuer, String subjectCategory) {
		
		_logger.entry("hasSubjectAttributes( String, String, String )", new Object[] { attributeId, dataType, issuer }); //$NON-NLS-1$

		boolean retVal = hasAttribute(RequestSection.Subject, attributeId, dataType, issuer, subjectCategory);
		
		_logger.exit("hasSubjectAttributes( String, String, String )", retVal);  //$NON-NLS-1$		
		
		return retVal;
	}
	
	@Override
	protected boolean hasAttribute(RequestSection section, String attributeId,
			String dataType, String issuer, String subjectCategory) {
		
		_logger.entry("hasAttribute( RequestSection, String, String, String, String )", new Object[] { section, attributeId, dataType, issuer, subjectCategory }); //$NON-NLS-1$

		// The finder claims an attribute only when the base check passes and the section and ID
		// match the configured return values. A null issuer in the request matches any configured
		// issuer.
		boolean retVal = super.hasAttribute(section, attributeId, dataType, issuer, subjectCategory) &&
					section == returnAttributeSection && 
					attributeId.equals(returnAttributeId) &&
					(issuer == null || issuer.equals(returnAttributeIssuer));
		
		// The subject category is checked only for the Subject section, and a null category in the
		// request matches.
		if(retVal && section == RequestSection.Subject)
		{
			retVal = subjectCategory == null || subjectCategory.equals(returnAttributeSubjectCategory);
		}		
		
		_logger.exit("hasAttribute( RequestSection, String, String, String, String )", retVal);  //$NON-NLS-1$		
		
		return retVal;
	}
	
	/**
	 * Filter and extract the {@link Properties} whose names start with
	 * <code>prefix</code> from the given {@link Properties}.
	 * 
	 * @param props the {@link Properties} to search
	 * @param prefix the prefix to use to select the properties
	 * @param stripPrefix if <code>true</code>, then remove the prefix part 
	 *   before adding the property to the filtered properties.
	 * @return a properties object containing the properties.  May be empty if
	 *   no properties matched the defined prefix.
	 */
	static Properties filterProperties(Properties props, String prefix, boolean stripPrefix)
	{
		final Properties retVal = new Properties();
		for ( Object thisKeyObj : props.keySet() ) 
		{
			// Assumes every key is a String; any other key type causes a ClassCastException. With
			// stripPrefix set, a key equal to the prefix itself becomes the empty key.
			String thisKey = (String) thisKeyObj;
			if ( thisKey.startsWith(prefix) ) 
			{
				if ( stripPrefix ) 
				{
					retVal.setProperty( thisKey.substring(prefix.length()), props.getProperty(thisKey) );
				}
				else 
				{
					retVal.setProperty( thisKey, props.getProperty(thisKey) );
				}
			}
		}
		return retVal;

	}	
	
	/**
	 * Carries the helper and the thread's previous SSL properties from doBeforeOpen to
	 * doAfterOpen.
	 */
	private class SSLSettingsData
	{
		public JSSEHelper jsseHelper;
		public Properties props;
	}
}
