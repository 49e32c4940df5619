/*
 * Fetches attribute values for authorization requests from an LDAP directory through an IdAS
 * context. doSetup reads and validates the connection and search settings. setupContextProvider
 * uses those fields to register a JNDI-backed LDAP context under a newly generated name. Around
 * each context open, doBeforeOpen can swap the thread's SSL properties for a named configuration,
 * and doAfterOpen puts the saved ones back. When a search prefix is set, getFilter wraps the
 * escaped key in an LDAP filter string, parses it and walks the parse tree to build the matching
 * IdAS filter. createReturnObject turns generalized-time strings into XML dateTime values and
 * otherwise defers to the base class.
 */
package com.ibm.tscc.rtss.argus;

import com.ibm.sec.authz.xacml.datatypes.XMLDateTime;
import com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.websphere.ssl.JSSEHelper;
import com.novell.ldap.LDAPException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.bandit.util.jndi.RfcFilter;
import org.eclipse.higgins.configuration.api.ISettingDescriptor;
import org.eclipse.higgins.idas.api.IAttributeValue;
import org.eclipse.higgins.idas.api.IContext;
import org.eclipse.higgins.idas.api.IContextFactory;
import org.eclipse.higgins.idas.api.IFilter;
import org.eclipse.higgins.idas.api.IFilterAttributeAssertion;
import org.eclipse.higgins.idas.api.ITypedValue;
import org.eclipse.higgins.idas.api.IdASException;
import org.eclipse.higgins.idas.registry.IdASRegistry;
import org.eclipse.higgins.util.jscript.JScriptExec;

/**
 * This implementation provides the mechanism to retrieve attributes using an LDAP server 
 */
public class LDAPAttributeFinder extends AbstractIdASAttributeFinder
{
    public static final String LDAPAttributeFinder_java_sourceCodeID = "$Id: %Z%%M%  %I% %W% %E% %U% %Z% $"; //$NON-NLS-1$ 
    public static final String LDAPAttributeFinder_java_copyright = "Licensed Materials - Property of Acme\n5724-S24\n(C) Copyright Acme 2008. All Rights Reserved.\nU.S. Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme.\n"; //$NON-NLS-1$

    /**
     * Names the four request sections an attribute can belong to.
     */
    public static enum RequestSection { Subject, Resource, Environment, Action }

    // tracing 
    private static final Logger _logger = Logger.getLogger(LDAPAttributeFinder.class.getName());

    
    //
    // General configuration 
    //
    public static final String PROP_SEARCH_ATTRIBUTE_ID = "ldapsearch.attributeId"; //$NON-NLS-1$
    /**
     * Keys describing the attribute being searched for; the getPropName overrides below hand these
     * names to the base class.
     */
    public static final String PROP_SEARCH_ATTRIBUTE_DATATYPE = "ldapsearch.dataType"; //$NON-NLS-1$
    public static final String PROP_SEARCH_SUBJECT_CATEGORY = "ldapsearch.subjectCategory"; //$NON-NLS-1$
    public static final String PROP_SEARCH_ISSUER = "ldapsearch.issuer"; //$NON-NLS-1$
    public static final String PROP_SEARCH_SECTION = "ldapsearch.section"; //$NON-NLS-1$
    
    // Used to specify the returned IdAS attribute
    public static final String PROP_RETURN_LDAP_ATTRIBUTE = "ldapsearch.return.ldapAttribute"; //$NON-NLS-1$
    /**
     * Keys naming the directory attribute to read back and the identifier under which its values
     * are returned.
     */
    public static final String PROP_RETURN_ATTRIBUTE_ID = "ldapsearch.return.attributeId"; //$NON-NLS-1$

    // Used to specify returned values
    public static final String PROP_RETURN_ISSUER = "ldapsearch.return.issuer"; //$NON-NLS-1$
    public static final String PROP_RETURN_SUBJECT_CATEGORY = "ldapsearch.return.subjectCategory"; //$NON-NLS-1$
    public static final String PROP_RETURN_SECTION = "ldapsearch.return.section"; //$NON-NLS-1$
    	
    //
    // Where to join the return attribute
    //
	public static final String PROP_SEARCH_PREFIX = "ldapsearch.prefix"; // optional //$NON-NLS-1$
    /**
     * Joined with the prefix and escaped key in getFilter; when the key is unset the default
     * matches any entry.
     */
    public static final String PROP_SEARCH_FILTER = "ldapsearch.searchFilter"; // optional - defaults to 'objectClass=*' //$NON-NLS-1$

    // 
    // Connectivity info
    //
    public static final String PROP_HOST = "host"; // required //$NON-NLS-1$ 
    /**
     * Kept as text and appended after a colon to form the connection address.
     */
    public static final String PROP_PORT = "port"; // optional, default 389 //$NON-NLS-1$ 
    public static final String PROP_SEARCH_BASE_DN = "ldapsearch.baseDn"; // optional //$NON-NLS-1$
    public static final String PROP_ENABLE_SSL            = "enable.ssl"; // optional //$NON-NLS-1$
    public static final String PROP_SSL_CONFIG_NAME       = "ssl.config.name"; // optional //$NON-NLS-1$
    /**
     * Parsed as a whole number and used for both the JNDI connect and read timeouts, which those
     * JNDI properties take in milliseconds.
     */
    public static final String PROP_TIMEOUT               = "timeout"; // timeout for connections //$NON-NLS-1$

    /**
     * Properties under this prefix are passed through filterProperties into the JNDI environment
     * after the fixed entries, so a returned key equal to a fixed one replaces it.
     */
    public static final String PROP_ENV_PREFIX = "ldap.env."; // optional, arbitrary properties //$NON-NLS-1$
	
    private static final String DEFAULT_SEARCH_FILTER = "objectClass=*"; //$NON-NLS-1$
    private static final String DEFAULT_PORT = "389"; //$NON-NLS-1$
	/**
	 * Used for the address even when SSL is enabled; SSL is requested through the JNDI environment
	 * instead.
	 */
	public static final String LDAP_PROTOCOL_PREFIX = "ldap://"; //$NON-NLS-1$
	
	/**
	 * Each override gives the base class the property key for one setting, so it reads them under
	 * the ldapsearch names declared above.
	 */
	@Override
	protected  String getPropNameSearchAttributeID() {return PROP_SEARCH_ATTRIBUTE_ID;}
	@Override
	protected  String getPropNameSearchAttributeDatatype() {return PROP_SEARCH_ATTRIBUTE_DATATYPE;}
	@Override
	protected  String getPropNameSearchSubjectCategory(){return PROP_SEARCH_SUBJECT_CATEGORY;}
	@Override
	protected  String getPropNameSearchIssuer() {return PROP_SEARCH_ISSUER;}
    @Override
    protected  String getPropNameSearchSection() {return PROP_SEARCH_SECTION;}
    @Override
    protected  String getPropNameReturnIdasAttribute() {return PROP_RETURN_LDAP_ATTRIBUTE;}
	@Override
	protected  String getPropNameReturnAttributeID() {return PROP_RETURN_ATTRIBUTE_ID;}
    @Override
    protected  String getPropNameReturnIssuer() {return PROP_RETURN_ISSUER;}
    @Override
    protected  String getPropNameReturnSubjectCategory() {return PROP_RETURN_SUBJECT_CATEGORY;}
    @Override
    protected  String getPropNameReturnSection() {return PROP_RETURN_SECTION;}
    
	/**
	 * Set only together with ldapSearchBaseDn, as doSetup enforces; a non-null value switches
	 * searches to filter mode.
	 */
	private String ldapSearchPrefix = null;
	private String searchFilter = null;
	private String hostName = null;
    private String port = null;
	private String ldapSearchBaseDn = null;

	/**
	 * Stays false unless the enable.ssl value reads as true, ignoring case.
	 */
	private Boolean enableSSL = false;
	private String sslConfigName = null;

	/**
	 * Static, so the suffix keeps counting across all instances in the JVM and each registered
	 * context gets a distinct name.
	 */
	private static int contextCreatorIndex = 0;

	/**
	 * -1 means no timeout was configured; only values above -1 reach the JNDI environment, so 0 is
	 * passed on.
	 */
	private int timeout = -1;
	
	public LDAPAttributeFinder(Properties props) {
		// Runs in the constructor body, after the field initializers, so anything setup assigns to
		// this class's fields is not reset to its default.
		super.setup(props);
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// Initialization methods
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////

	@Override
    protected void doSetup(Properties props) 
	    { 
		// hostName required
        hostName = getProperty(props, PROP_HOST);
    	checkForNullProperty(hostName, PROP_HOST, LDAPAttributeFinder.class.getSimpleName()); 
        
        // port optional
        port = getProperty(props, PROP_PORT, DEFAULT_PORT);

        // Timeout 
        String timeoutString = getProperty(props, LDAPAttributeFinder.PROP_TIMEOUT);
        // An empty value is treated like a missing one and leaves timeout at -1. Text such as
        // "abc" aborts setup with IllegalArgumentException wrapping the parse error. A negative
        // number such as "-5" is stored but never passed to JNDI.
        if (timeoutString != null && !"".equals(timeoutString)) //$NON-NLS-1$
            {
            try
                {
                timeout = Integer.parseInt(timeoutString);
                }
            catch (NumberFormatException e)
                {
                // Don't continue if timeout is invalid
                throw new IllegalArgumentException(e);
                }
            }

    	// --optional-- LDAP search prefix string (to prepend to the key value in the search filter)
        ldapSearchPrefix = getProperty(props, LDAPAttributeFinder.PROP_SEARCH_PREFIX);

        // --optional-- LDAP search filter
        searchFilter = getProperty(props, LDAPAttributeFinder.PROP_SEARCH_FILTER, DEFAULT_SEARCH_FILTER);
        
        // --optional-- LDAP search base DN --  but required if searchPrefix is not null
        ldapSearchBaseDn = getProperty(props, LDAPAttributeFinder.PROP_SEARCH_BASE_DN);
        
        // Prefix and base DN must come as a pair: either one alone aborts setup with the same
        // localized message.
        if ((ldapSearchPrefix != null) && (ldapSearchBaseDn == null))
            {
            String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_BOTH_MUST_BE", new Object[] { pipName }); //$NON-NLS-1$            
            _logger.log(Level.SEVERE, error);
            throw new IllegalArgumentException(error);
            }

        if ((ldapSearchPrefix == null) && (ldapSearchBaseDn != null))
            {
            String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_BOTH_MUST_BE", new Object[] { pipName }); //$NON-NLS-1$            
            _logger.log(Level.SEVERE, error);
            throw new IllegalArgumentException(error);
            }
        
        // enable SSL
        String enableSSLString = getProperty(props, LDAPAttributeFinder.PROP_ENABLE_SSL);
        // Boolean.valueOf returns false for null, so a missing key leaves SSL off.
        this.enableSSL = Boolean.valueOf(enableSSLString);

        // Read only by doBeforeOpen, and there only when SSL is enabled.
        sslConfigName = getProperty(props, LDAPAttributeFinder.PROP_SSL_CONFIG_NAME);

	    }

    /**
     * Create the context in IdAS 
     * @return context ID
     */
    @Override
    protected String setupContextProvider(Properties props) 
        {
        // Declare a unique runtime context name
        String contextProviderName = "urn:jndi:tspm:rtss:" + Integer.toString(contextCreatorIndex++); //$NON-NLS-1$

        // Try to get the required registries
        try
            {
            // The name built above takes the current counter value and then increments it, so the
            // first context gets suffix 0 and the next gets 1. A registry missing from the
            // settings or of another type fails here and is reported by the catch below.
            IdASRegistry registry = (IdASRegistry) this.getConfigurationHandler().getSettings().get("IdentityAttributeService"); //$NON-NLS-1$
            IContextFactory jndiFactory = registry.getContextFactory("$context+ldap"); //$NON-NLS-1$    
            ISettingDescriptor contextDescriptor = registry.getContextIdDescriptor(contextProviderName, new String[]{"$context+ldap"}); //$NON-NLS-1$
    
            // Build up the JNDI configuration
            HashMap<Object, Object> contextIdConfiguration = new HashMap<Object, Object>();
            contextIdConfiguration.put("ContextId", contextProviderName); //$NON-NLS-1$
            contextIdConfiguration.put("ContextTypes", jndiFactory.getTypes()); //$NON-NLS-1$
            
            // ------- 1 -----------------
            HashMap<Object, Object> connMap = new HashMap<Object, Object>();
            contextIdConfiguration.put("Connection", connMap); //$NON-NLS-1$
    
            ArrayList<Object> addressList = new ArrayList<Object>();
            addressList.add(LDAP_PROTOCOL_PREFIX + hostName + ":" + port); //$NON-NLS-1$
            connMap.put("AddressList", addressList); //$NON-NLS-1$
            // Null when no base DN is configured, which doSetup allows only when no prefix is set
            // either.
            connMap.put("searchBase", ldapSearchBaseDn); // optional // $NON-NLS-1$
            connMap.put("ConnectionType", "LDAP"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // ------- 2 -----------------
            HashMap<Object, Object> envMap = new HashMap<Object, Object>();
            contextIdConfiguration.put("env", envMap); //$NON-NLS-1$
            // Asks JNDI to return the guid attribute as raw bytes instead of a string.
            envMap.put("java.naming.ldap.attributes.binary", "guid"); //$NON-NLS-1$ //$NON-NLS-2$
            if (enableSSL)
                    {
                    envMap.put("java.naming.security.protocol", "ssl"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
            // A timeout of 5000 sets both entries to "5000"; the default of -1 adds neither.
            if ( timeout > -1 )
                {
                // set connect and read timeouts            
                envMap.put("com.sun.jndi.ldap.read.timeout", Integer.toString(timeout)); // $NON-NLS-1$
                envMap.put("com.sun.jndi.ldap.connect.timeout", Integer.toString(timeout)); // $NON-NLS-1$
                }
            // Added last so that configured pass-through entries can replace the fixed ones above.
            Properties filteredProps = filterProperties(props, LDAPAttributeFinder.PROP_ENV_PREFIX, true);
            envMap.putAll(filteredProps);
            if (_logger.isLoggable(Level.FINEST))
            _logger.finest("Passing these environment properties to JNDI: " + envMap.toString()); //$NON-NLS-1$
    
            // ------- 3 -----------------
            HashMap<Object, Object> jsPolicyActionMap = new HashMap<Object, Object>();
            contextIdConfiguration.put("JSPolicyAction", jsPolicyActionMap); //$NON-NLS-1$
            
            // Each of the four scripts returns the string form of its input unchanged, so
            // identifiers and entity types pass between consumer and provider as they are.
            jsPolicyActionMap.put("consumerAIDToProvider", new JScriptExec(null, "\nRESULT = consumerID.toString();\n", "consumerAIDToProvider")); //$NON-NLS-1$ //$NON-NLS-2$
            jsPolicyActionMap.put("providerAIDToConsumer", new JScriptExec(null, "\nRESULT = providerID.toString();\n", "providerAIDToConsumer")); //$NON-NLS-1$ //$NON-NLS-2$
            jsPolicyActionMap.put("consumerEntityTypeToProvider", new JScriptExec(null, "\nRESULT = consumerType.toString();\n", "consumerEntityTypeToProvider")); //$NON-NLS-1$ //$NON-NLS-2$
            jsPolicyActionMap.put("providerEntityTypeToConsumer", new JScriptExec(null, "\nRESULT = providerType.toString();\n", "providerEntityTypeToConsumer")); //$NON-NLS-1$ //$NON-NLS-2$
    
            // Add the new context provider type
            registry.registerContextId(contextProviderName, contextIdConfiguration, contextDescriptor, true);
            }
        catch (Exception e)
            {
            // Any failure while building or registering the context, including a missing registry,
            // becomes IllegalArgumentException carrying the localized message and the cause.
            String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_CONTEXT_CREATE_FAIL", new Object[] { pipName, e.getLocalizedMessage() }); //$NON-NLS-1$
            _logger.log(Level.SEVERE, error);
            throw new IllegalArgumentException(error, e);
            }
                
        // Return the context name as the handle
        return contextProviderName;
        } 

    
	///////////////////////////////////////////////////////////////////////////////////////
	//
	//  Methods to allow SSL configuration
	//
	///////////////////////////////////////////////////////////////////////////////////////
	private class SSLTempData
		{
		/**
		 * Carries the helper and the thread's earlier SSL properties from doBeforeOpen to
		 * doAfterOpen so the latter can restore them.
		 */
		public JSSEHelper jsseHelper;
		public Properties props;
		}
	
	@Override
    protected Object doBeforeOpen() throws IdASException
		{
		// A null result tells doAfterOpen that nothing was changed and nothing needs restoring.
		SSLTempData sslTempData = null;
		
		// The thread's SSL settings are switched only when SSL is on and a non-empty configuration
		// name is set.
		if ((enableSSL) &&
			sslConfigName != null && 
			(0 < sslConfigName.length() ))
			{
			sslTempData = new SSLTempData();
	
			try
				{
				sslTempData.jsseHelper = JSSEHelper.getInstance();
				Properties props = sslTempData.jsseHelper.getProperties(sslConfigName);
				// The current thread properties are saved before the named configuration's are
				// installed; reversing these steps would lose the original settings.
				sslTempData.props = sslTempData.jsseHelper.getSSLPropertiesOnThread();
				sslTempData.jsseHelper.setSSLPropertiesOnThread(props);
				}
			catch (Exception e)
				{
				// Any failure here, including an unknown configuration name, is wrapped in
				// IdASException and no SSLTempData reaches doAfterOpen.
				throw new IdASException(e.getLocalizedMessage(), e);
				}
			}
		return sslTempData;
		}
	
	@Override
    protected void doAfterOpen(Object object)
		{
		// The caller must pass back the object doBeforeOpen returned; null means SSL was not
		// switched.
		if (object != null)
			{
			SSLTempData sslTempData = (SSLTempData) object;
			sslTempData.jsseHelper.setSSLPropertiesOnThread(sslTempData.props);
			}

		}

	
    ///////////////////////////////////////////////////////////////////////////////////
	// Methods called by runtime to retrieve attributes
	///////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returning true causes "getFilter" to be called to construct a search filter
	 * Object, rather than just using the key value string, like in JDBC.  
	 * 
	 * @return true if a search prefix is configured
	 */
	@Override
    protected boolean useFilter() 
		{
		// The prefix alone decides; a configured search filter without a prefix does not turn on
		// filter mode.
		if (ldapSearchPrefix != null)
			{
			return true;
			}
		return false;
		}
	
	
	/**
	 * only called IFF useFilter() returns true, and then is used instead of the 
	 * search string.  Only used when the customer asks for a prefix to be prepended.
	 * 
	 * @param context
	 * @param keyValueString 
	 * @return the IdAS filter
	 * @throws IdASException 
	 */
	@Override
    protected IFilter getFilter(IContext context, String keyValueString) throws IdASException
		{
		// Only the key is escaped; the configured filter and prefix are used as written. For
		// example, filter objectClass=*, prefix uid= and key a*b give
		// (&(objectClass=*)(uid=a\2ab)).
		String ldapFilterString = 
			"(&(" + searchFilter + ")(" + ldapSearchPrefix + escapeFilterValue(keyValueString) + "))";
		_logger.finest("Created filter string: '" + ldapFilterString + "'");
		return createFilter(context, ldapFilterString);
		}
	
	// --------------------------------------------------------------------
	//  The remaining private methods are helpers to implement getFilter
	// --------------------------------------------------------------------

	/**
	 * Escape the LDAP filter special characters in a value (RFC 4515)
	 * @param value -- the raw value
	 * @return the escaped value
	 */
	private static String escapeFilterValue(String value)
		{
		// A null value is returned as null.
		if (value == null)
			{
			return null;
			}
		StringBuilder escaped = new StringBuilder();
		for (char ch : value.toCharArray())
			{
			// Only the five RFC 4515 special characters become a backslash and two hex digits, so
			// (x) turns into \28x\29; every other character, including non-ASCII, is copied
			// unchanged.
			switch (ch)
				{
				case '\\': escaped.append("\\5c"); break;
				case '*':  escaped.append("\\2a"); break;
				case '(':  escaped.append("\\28"); break;
				case ')':  escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default:   escaped.append(ch);
				}
			}
		return escaped.toString();
		}

	/**
	 * Turn an LDAP filter string into an IdAS filter
	 * @param context -- the IdAS context
	 * @param ldapFilterString -- the raw filter text
	 * @return an IFilter instance -- the IdAS filter
	 * @throws IdASException 
	 */
	private IFilter createFilter(IContext context, String ldapFilterString) throws IdASException
		{
		RfcFilter ldapFilter = null;
		try 
			{
			// A string the parser rejects, such as one from a malformed configured filter,
			// surfaces as IdASException.
			ldapFilter = new RfcFilter(ldapFilterString);
			}
		catch (LDAPException e) 
			{
			throw new IdASException(e.getLocalizedMessage(), e);
			}
		// The root filter is filled in place by elementAdd from the parser's iterator, which
		// yields a type code first and then that element's operands.
		IFilter filter =  context.buildFilter();

		Iterator<?> iter =  ldapFilter.getFilterIterator();
		elementAdd(context, filter, iter);

		return filter;
		} 



	/**
	 * Sets the operator on this filter, then builds one child filter per nested iterator the
	 * parser yields and adds it. Recursion follows the filter's nesting: (&(a=1)(b=2)) gives an
	 * AND node with two equality children, and NOT takes the same path with its single child.
	 */
	private void compoundAdd(IContext context, IFilter filter, Iterator<?> iter, String operator) throws IdASException 
	    {
		filter.setOperator(operator);
		while (iter.hasNext()) 
		    {
			@SuppressWarnings("rawtypes")
			Iterator subIter = (Iterator)iter.next();
			IFilter subFilter = context.buildFilter();
			elementAdd(context, subFilter, subIter);
			filter.addFilter(subFilter);
	    	}
	    }


	/**
	 * Builds one assertion from the comparator, the attribute name parsed as a URI and the value
	 * as a string-typed IdAS value, then sets it on the filter. A name that is not a valid URI
	 * raises IdASException.
	 */
	private void binaryOperatorAdd(IContext context, IFilter filter,
			String id, String value, String operator) throws IdASException 
		{
		IFilterAttributeAssertion filterAttributeAssertion = context.buildAttributeAssertion();
		filterAttributeAssertion.setComparator(operator);
		IAttributeValue assertionValue;
		try 
		    {
		    filterAttributeAssertion.setID(new URI(id));
		    assertionValue = context.buildSimpleAttrValue(ITypedValue.STRING_TYPE_URI, value);
		    }
		catch (URISyntaxException e) 
		    {
		    throw new IdASException(e);
		    }
		filterAttributeAssertion.setAssertionValue(assertionValue);
		filter.setAssertion(filterAttributeAssertion);	    	
		}


	/**
	 * Reads the attribute name and then the value bytes, in that order, decoding the bytes as
	 * UTF-8 before building the assertion.
	 */
	private void binaryOperatorAdd(IContext context, IFilter filter,
								 Iterator<?> iter, String operator) throws IdASException 
		{
		String id = (String) iter.next();
		String value = null;
		try 
			{
			value = new String( (byte[]) iter.next(), "UTF-8");
			} 
		catch (UnsupportedEncodingException e) 
			{
			throw new IdASException(e);
			}
		binaryOperatorAdd(context, filter, id, value,operator);
		}


	/**
	 * Expects the name, a position code and one value, in that order. Only a pattern made of a
	 * single initial piece with nothing after it maps to the substring comparator; any other
	 * substring form raises IdASException.
	 */
	private void substrOperatorAdd(IContext context, IFilter filter, Iterator<?> iter) throws IdASException 
	    {
		String id = (String) iter.next();
		Integer substrPos = (Integer) iter.next();
		String value = (String) iter.next();

		if (substrPos.intValue() == RfcFilter.INITIAL && 
	    	!iter.hasNext() ) // prefix matches are the only type supported 
		    {
		    binaryOperatorAdd(context, filter, id, value, IFilterAttributeAssertion.COMP_ATTR_SUBSTR);
		    } 
		else 
		   	{
		   	String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_SUBSTRING_MATCH", new Object[] { pipName });
		   	throw new IdASException(error);
		   	}
		}

	/**
	 * Presence test: consumes only the attribute name and sets no value on the assertion.
	 */
	private void unaryOperatorAdd(IContext context, IFilter filter, Iterator<?> iter, String operator) throws IdASException
		{
		IFilterAttributeAssertion filterAttributeAssertion = context.buildAttributeAssertion();
		filterAttributeAssertion.setComparator(operator);
		try 
		    {
		    String id = (String) iter.next();
		    filterAttributeAssertion.setID(new URI(id));
		    } 
		catch (URISyntaxException e) 
		    {
		    throw new IdASException(e);
		    }
		filter.setAssertion(filterAttributeAssertion);
		}
	
	private void elementAdd(IContext context, IFilter filter, Iterator<?> iter) throws IdASException 
	    {
		// The first entry of each element is its type code; the helper chosen here consumes the
		// rest. Approximate, extensible and unrecognized types are rejected with localized
		// IdASException messages.
		Integer filterComponentType = (Integer) iter.next();
		switch (filterComponentType.intValue()) 
		    {
			case RfcFilter.AND:
			    compoundAdd(context, filter, iter, IFilter.OP_AND);
			    break; 
			   
			case RfcFilter.OR:
			    compoundAdd(context, filter, iter, IFilter.OP_OR);
			    break; 
			    
			case RfcFilter.NOT:
			    compoundAdd(context, filter, iter, IFilter.OP_NOT);
			    break;
			    
			case RfcFilter.EQUALITY_MATCH:
			    binaryOperatorAdd(context, filter, iter, IFilterAttributeAssertion.COMP_ATTR_EQ);
			    break; 
			 
			case RfcFilter.SUBSTRINGS:
		    	substrOperatorAdd(context, filter, iter);
		   		break; 
			    
			case RfcFilter.GREATER_OR_EQUAL:
			    binaryOperatorAdd(context, filter, iter, IFilterAttributeAssertion.COMP_ATTR_GE);
			    break;
			    
			case RfcFilter.LESS_OR_EQUAL:
		   		binaryOperatorAdd(context, filter, iter, IFilterAttributeAssertion.COMP_ATTR_LE);
		   		break; 
			    
			case RfcFilter.PRESENT:
			    unaryOperatorAdd(context, filter, iter, IFilterAttributeAssertion.COMP_ATTR_PRESENT);
			    break; 
			    
			case RfcFilter.APPROX_MATCH:
			    String error1 = MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_APPROXIMATE_MATCH", new Object[] { pipName });
			    throw new IdASException(error1);
			    
			case RfcFilter.EXTENSIBLE_MATCH:
		    	String error2 = MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_EXTENSIBLE_MATCH", new Object[] { pipName });
		    	throw new IdASException(error2);

			default:
		   		String error3 = MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_UNKNOWN_ELEMENT", 
		   			new Object[] { filterComponentType.toString(), pipName });
		   		throw new IdASException(error3);
		    }
	    }



	@Override
    protected Object createReturnObject(String value, String dataType, URI valType) throws Exception
        {
        // Only dateTime targets whose value arrives as a string are converted. Any failure,
        // including a null dataType or valType, is logged as a warning, and the base class then
        // builds the object from the original string.
        try {
            // Check for Generalized time, converting to iso8601 if found
            if ( dataType.equals("http://www.w3.org/2001/XMLSchema#dateTime") &&
                 valType.equals(ITypedValue.STRING_TYPE_URI)  )
                {
                XMLGregorianCalendar calendar = convertGeneralizedTime(value);
                return new XMLDateTime(calendar);
                }
        } catch (Exception e) {
            // Don't throw here; just warn that conversion fails
            String warning = MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_XACML_CONVERSION", new Object[] { value, dataType });
            _logger.log(Level.WARNING, warning, e);
        }
        
        // Not converted yet?   Then use superclass to build the object
        return super.createReturnObject(value, dataType, valType);
        
        }
    
    /**
     * Builds a SimpleDateFormat pattern to fit the value: a value ending in .5Z gets
     * yyyyMMddHHmmss.SSSX with fraction 500. Parse errors are logged and rethrown to the caller.
     */
    private XMLGregorianCalendar convertGeneralizedTime(String value) throws Exception
        {
        // Reconstruct a pattern from the values, and parse to xml string

        StringBuffer patternBuffer = new StringBuffer("yyyyMMddHHmmss");
        // The digits after the dot are a fraction of a second, and SSS reads them as milliseconds,
        // so they must be exactly three digits long.
        int dot = value.indexOf(".");
        if (dot != -1)
            {
            patternBuffer.append(".SSS");
            // The fraction is of a second: keep its first three digits as milliseconds
            int end = dot + 1;
            while (end < value.length() && Character.isDigit(value.charAt(end))) end++;
            // With the dot at index 14, fraction "5" becomes ("5"+"00") cut to "500", and "123456"
            // is cut to "123".
            value = value.substring(0, dot + 1) + (value.substring(dot + 1, end) + "00").substring(0, 3) + value.substring(end);
            }
        // A trailing Z is read by X as UTC; without it the value is read in the JVM default time
        // zone.
        if (value.endsWith("Z"))
            {
            patternBuffer.append("X");
            }
        String pattern = patternBuffer.toString();

        if ( _logger.isLoggable(Level.FINEST) )
            {
            _logger.log(Level.FINEST, "Attempting parse value " + value);
            _logger.log(Level.FINEST, "Attempting parse pattern " + pattern);
            }
        XMLGregorianCalendar retVal = null;
        try
            {
            // Parse, to get the individual pieces placed
            // into a calendar object.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Date date = sdf.parse(value);
            // The calendar uses the default zone, so the XML value carries that zone's offset: a Z
            // input comes out as the same instant in local time.
            GregorianCalendar gc = new GregorianCalendar(TimeZone.getDefault());
            gc.setTime(date);
             
            // Use the calendar object, to create an XML calendar datatype
            DatatypeFactory df = DatatypeFactory.newInstance();
            retVal = df.newXMLGregorianCalendar(gc);         
            if ( _logger.isLoggable(Level.FINEST) )
                {
                _logger.log(Level.FINEST, "Generalized parse result " + retVal);
                }
            }
        catch (Exception e)
            {
            if ( _logger.isLoggable(Level.FINEST) )
                {
                _logger.log(Level.FINEST, "Parse error for datetime. ", e);
                }
            // Rethrown so createReturnObject can log a warning and fall back to the base class.
            throw e;
            }
        return retVal;
        }
	
	
	}
