package com.ibm.tscc.rtss.argus;

import com.ibm.sec.authz.xacml.provider.Attribute;
import com.ibm.sec.authz.xacml.provider.RequestContext;
import com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages;
import com.ibm.tscc.rtss.osgi.common.j2ee.J2EEContainerAction;
import com.ibm.tscc.rtss.osgi.common.j2ee.J2EEContainerActionException;
import com.ibm.tscc.rtss.osgi.common.j2ee.J2EEContainerFactory;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.ServicesInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CommunicationException;

import org.eclipse.higgins.configuration.xml.ConfigurationHandler;
import org.eclipse.higgins.idas.api.AuthenticationException;
import org.eclipse.higgins.idas.api.ContextNotOpenException;
import org.eclipse.higgins.idas.api.EntityExistsException;
import org.eclipse.higgins.idas.api.IAttribute;
import org.eclipse.higgins.idas.api.IAttributeValue;
import org.eclipse.higgins.idas.api.IContext;
import org.eclipse.higgins.idas.api.IEntity;
import org.eclipse.higgins.idas.api.IFilter;
import org.eclipse.higgins.idas.api.ISimpleAttrValue;
import org.eclipse.higgins.idas.api.IdASException;
import org.eclipse.higgins.idas.api.NoSuchEntityException;
import org.eclipse.higgins.idas.common.AuthNLeastPrivilegedUserMaterials;
import org.eclipse.higgins.idas.common.AuthNNamePasswordMaterials;
import org.eclipse.higgins.idas.registry.IdASRegistry;

/**
 * AbstractIdASAttributeFinder is an attribute finder that looks up attribute values
 * using IdAS.  In here is the common code and definitions for its subclasses.
 * 
 * To specifically create one, there are three steps:
 * <ol>
 * <li>Extend this abstract class</li>
 * <li>Implement the doSetup method, reading any properties you need for that class,
 *     and setupContextProvider, returning the IdAS context provider to use.</li>
 * <li>Implement the getPropName* methods and the filter methods (useFilter, getFilter).</li>
 * </ol>
 * 
 * The properties this class uses are:
 * <dl>
 * <dt>enabled</dt>
 * <dd>Whether to enable this class for the AttributeFinder.</dd>
 * <dt>xml.configuration.directory</dt>
 * <dd>Directory for an IdAS registry configuration file.  Must be set up before invoking for the
 *     first time.</dd>
 * <dt>xml.configuration.file</dt>
 * <dd>IdAS registry configuration file.  Must be set up before invoking for the
 *     first time.</dd>
 * <dt>xml.configuration.string</dt>
 * <dd>Contains an entire IdAS registry configuration.  Must be set up before invoking for the
 *     first time.  Only used if xml.configuration.file is not set.</dd>
 * <dt>bindID</dt>
 * <dd>Binding ID for IdAS authentication.  If unset, IdAS will use least privileged authentication.</dd>
 * <dt>bindCred</dt>
 * <dd>Binding credential (e.g., password) for IdAS authentication. 
 *     Must be set if bindID is.</dd>
 * </dl>
 * 
 * The properties getPropName* return are:
 * <dl>
 * <dt>searchAttributeID</dt>
 * <dd>The Argus attribute's id whose value is searched for in IdAS.  Defaults to
 *     <code>urn:oasis:names:tc:xacml:1.0:subject:subject-id</code>.</dd>
 * <dt>searchAttributeDataType</dt>
 * <dd>The Argus attribute's data type of the searched attribute.  Defaults to string.</dd>
 * <dt>searchAttributeSubjectCategory</dt>
 * <dd>The Subject category of the searched Argus attribute.</dd>
 * <dt>searchAttributeIssuer</dt>
 * <dd>The issuer of the searched request attribute.</dd>
 * <dt>searchSection</dt>
 * <dd>The section the searched request attribute is in.  Must be one of
 *     <code>{Subject,Resource,Environment,Action}</code>; defaults to Subject.</dd>
 * <dt>returnIdasAttribute</dt>
 * <dd>Name (a URI) of the IdAS attribute containing an Argus attribute to return.  It must be set.</dd>
 * <dt>returnAttributeID</dt>
 * <dd>The Argus attribute's ID used as the id of the returned attribute.  It must be set.</dd>
 * <dt>returnIssuer</dt>
 * <dd>The issuer of the returned Argus attribute.</dd>
 * <dt>returnSubjectCategory</dt>
 * <dd>The Subject category of the returned Argus attribute.  If unset, defaults to
 *     <code>urn:oasis:names:tc:xacml:1.0:subject-category:access-subject</code>.</dd>
 * <dt>returnSection</dt>
 * <dd>The section the Argus attribute to return is in. Must be one of 
 *     <code>{Subject,Resource,Environment,Action}</code>; defaults to Subject.</dd>
 * </dl>
 *
 */
public abstract class AbstractIdASAttributeFinder extends AbstractAttributeFinder {

    public final static String AbstractIdASAttributeFinder_java_sourceCodeID = "$Id: %Z%%M%  %I% %W% %E% %U% %Z% $";
    public final static String AbstractIdASAttributeFinder_java_copyright = "Licensed Materials - Property of Example Corp\n5724-S24\n(C) Copyright Example Corporation 2008. All Rights Reserved.\nU.S. Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n";

    private final static Logger _logger = Logger.getLogger(AbstractIdASAttributeFinder.class.getName());
    
    /**
     * One of the sections that request attributes can be in.
     */
    public enum RequestSection {
        /** Subject section of request */
        Subject, 
        /** Resource section of request */
        Resource, 
        /** Environment section of request */
        Environment, 
        /** Action section of request */
        Action
    }
    
    /* Property names*/
    /** Property determining whether the that class's attribute finder is enabled: <code>enabled</code> */
    public final static String PROP_ENABLED = "enabled";
    /** Property of the bind ID for IdAS authentication: <code>bindID</code> */
    public final static String PROP_BIND_ID = "bindID";
    /** Property of the binding credential (e.g., password) for IdAS authentication: <code>bindCred</code> */
    public final static String PROP_BIND_CRED = "bindCred";
    /** Property for XML IdAS registry configuration file: <code>xml.configuration.file</code> */
    public final static String PROP_XML_CONFIGUATION_FILE = "xml.configuration.file";
    /** Property for XML IdAS registry configuration directory: <code>xml.configuration.directory</code> */
    public final static String PROP_XML_CONFIGUATION_DIRECTORY = "xml.configuration.directory";
    /** Property for XML IdAS registry configuration string: <code>xml.configuration.string</code> */
    public final static String PROP_XML_CONFIGUATION_STRING = "xml.configuration.string";
    
    
    /**
     * This flag is static and shared by all finder instances. It is true only after the last
     * configureIdASRegistry call succeeded.
     */
    private static boolean idasRegistryConfigured = false;
    
    private boolean enabled;
    private String idasContextProvider;
    /**
     * Null until first opened and after a failure drops it. It is guarded by contextLock.
     */
    private IContext context;
    
    /**
     * Lock for context. It is not reassigned, so all threads synchronize on the same object.
     */
    private Object contextLock = new Object();
    
    private String idasPrincipal;
    private String idasPassword;
    
    private String searchAttributeId;
    private String searchAttributeDataType;
    private RequestSection searchAttributeSection;
    private String searchAttributeSubjectCategory;
    private String searchAttributeIssuer;
    
    private URI returnIdasAttributeName;
    private String returnAttributeId;
    private RequestSection returnAttributeSection;
    private String returnAttributeSubjectCategory;
    private String returnAttributeIssuer;
    
    /** Name of attribute finder */
    protected String pipName;
    
    /** Configuration Handler for configuring IdAS */
    private static ConfigurationHandler configurationHandler;
    
    /* Abstract routines internal to this class */
    
    /** 
     * Returns the name in the properties file for the searchAttributeID property 
     * in the selected section of an IdAs registry.
     * 
     * @return the name in the properties file for the searchAttributeID property *
     */
    protected abstract String getPropNameSearchAttributeID();
    
    /** 
     * Returns the name in the properties file for the searchAttributeDatatype property 
     * of the selected section of an IdAs registry.
     * 
     * @return name in the properties file for the searchAttributeDatatype property
     */
    protected abstract String getPropNameSearchAttributeDatatype();
    
    /** 
     * Returns the name in the properties file for the searchSubjectCategory property
     * of the selected section of an IdAs registry.
     * 
     * @return name in the properties file for the searchSubjectCategory property
     */
    protected abstract String getPropNameSearchSubjectCategory();
    
    /** 
     * Returns the name in the properties file for the searchIssuer property 
     * of the selected section of an IdAs registry.
     * 
     * @return name in the properties file for the searchIssuer property
     */
    protected abstract String getPropNameSearchIssuer();

    /** 
     * Returns the name in the properties file for the searchSection property 
     * of the selected section of an IdAs registry.
     * 
     * @return name in the properties file for the searchSection
     */
    protected abstract String getPropNameSearchSection();
    
    /** 
     * Returns the name in the properties file for the returnIdasAttribute property 
     * of the selected section of an IdAs registry.
     * 
     * @return name in the properties file for the returnIdasAttribute property
     */
    protected abstract String getPropNameReturnIdasAttribute();
    
    /** 
     * Returns the name in the properties file for the returnAttributeID property 
     * of the selected section of an IdAs registry.
     * 
     * @return name in the properties file for the returnAttributeID property
     */
    protected abstract String getPropNameReturnAttributeID();
    
    /**
     * Returns the name in the properties file for the returnedIssuer property 
     * of the selected section of an IdAs registry.
     * 
     * @return name in the properties file for the returnedIssuer
     */
    protected abstract String getPropNameReturnIssuer();
    
    /** 
     * Returns the name in the properties file for the returnSubjectCategory property 
     * of the selected section of an IdAs registry.
     * 
     * @return name in th properties file for the returnSubjectCategory property
     */
    protected abstract String getPropNameReturnSubjectCategory();
    
    /** 
     * Returns the name in the properties file for the returnSection property 
     * of the selected section of an IdAs registry.
     * 
     * @return name in th properties file for the returnSection property
     */
    protected abstract String getPropNameReturnSection();
    
    /**
     * setupContextProvider is called during setup and passed the setup properties in order
     * to let the subclass choose the context provider to open.
     * @param props Properties passed to setup.
     * @return name of the context provider to retrieve.
     */
    protected abstract String setupContextProvider(Properties props);

    /**
     * Sole constructor.  Not usable until setup is invoked, so declared protected.
     */
    protected AbstractIdASAttributeFinder() {
    }
    
    /**
     * doSetup typically reads properties, and does any subclass-specific set up.
     * @param properties pointer to the properties object passed to setup.
     */
    protected abstract void doSetup(Properties properties);
    
    /**
     * Initializes this attribute finder.  After establishing variables, instances of this class
     * will look in the IdAS registry for calls to getAttributes (and hasAttribute).
     * 
     * The following properties are used in addition to properties from the subclasses:
     * <dl>
     * <dt>$pipName</dt>
     * <dd>Name of attribute finder, which is usually used to improve messages from this class.</dd>
     * <dt>enabled</dt>
     * <dd>Whether to enable this class for the AttributeFinder.</dd>
     * <dt>bindID</dt>
     * <dd>Binding ID for IdAS authentication.  If unset, IdAS will use least privileged authentication.</dd>
     * <dt>bindCred</dt>
     * <dd>Binding credential (e.g., password) for IdAS authentication. 
     *     Must be set if bindID is.</dd>
     * </dl>
     *
     * @param props property list controlling this class
     * @throws RuntimeException exception indicating incorrect property configuration
     */
    protected void setup(Properties props) 
    throws RuntimeException
    {
        this.pipName = props.getProperty("$pipName");
        
        String enabledString = props.getProperty(PROP_ENABLED);
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "IdASAttributeFinder: " + this.pipName + ": enabled=" + enabledString);
        }
        // Boolean.valueOf gives true only for "true" in any letter case. A missing or any other
        // value disables the finder.
        Boolean enabledState = Boolean.valueOf(enabledString);
        
        // The finder is disabled while setup runs. enabled is set only at the end, so if any check
        // below throws, the finder stays disabled.
        this.enabled = false;
        // Drops credentials and search settings, so a disabled finder keeps none of them from an
        // earlier setup.
        if (!enabledState) {
            this.idasContextProvider = null;
            this.idasPrincipal = null;
            this.idasPassword = null;
            this.searchAttributeId = null;
            this.searchAttributeDataType = null;
            this.searchAttributeSubjectCategory = null;
            this.searchAttributeIssuer = null;
            this.searchAttributeSection = null;
            this.returnIdasAttributeName = null;
            this.returnAttributeId = null;
            this.returnAttributeSubjectCategory = null;
            this.returnAttributeSection = null;
        } else {
            this.idasPrincipal = getProperty(props, PROP_BIND_ID);
            this.idasPassword = getProperty(props, PROP_BIND_CRED);
               // A password is required only when the bind ID is non-empty. An empty or missing
               // bind ID selects least-privileged authentication when the context is opened.
               if ( (this.idasPrincipal != null) && (this.idasPrincipal.length() > 0) ) {
                   checkForNullProperty(this.idasPassword, PROP_BIND_CRED, "LDAPAttributeFinder");
               }
           
               this.searchAttributeId = getProperty(props, getPropNameSearchAttributeID(), 
                                              "urn:oasis:names:tc:xacml:1.0:subject:subject-id");
               this.searchAttributeDataType = getProperty(props, getPropNameSearchAttributeDatatype(), 
                                              "http://www.w3.org/2001/XMLSchema#string");
            this.searchAttributeSubjectCategory = getProperty(props, getPropNameSearchSubjectCategory());
            this.searchAttributeIssuer = getProperty(props, getPropNameSearchIssuer());
            String searchSection =            getProperty(props, getPropNameSearchSection());
            // RequestSection.valueOf matches the constant name exactly. "Resource" works, but
            // "resource" throws IllegalArgumentException out of setup.
            this.searchAttributeSection = (searchSection == null) ? RequestSection.Subject : RequestSection.valueOf(searchSection);
               
               this.returnAttributeIssuer = getProperty(props, getPropNameReturnIssuer());
            String returnIdasAttributeNameString = getProperty(props, getPropNameReturnIdasAttribute());
            // Checked before building the URI, so a missing property gets the configuration
            // message rather than a NullPointerException from the URI constructor.
            checkForNullProperty(returnIdasAttributeNameString, getPropNameReturnIdasAttribute(), "LDAPAttributeFinder");
            try {
                this.returnIdasAttributeName = new URI(returnIdasAttributeNameString);
            } catch (URISyntaxException e) {
                String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_INVALID_URI_VALUE",
                        new Object[] { getPropNameReturnIdasAttribute() });
                _logger.log(Level.SEVERE, error, e);
                // A malformed URI aborts setup, and the finder stays disabled.
                throw new RuntimeException(error, e);
            }
            this.returnAttributeId = getProperty(props, getPropNameReturnAttributeID());
            checkForNullProperty(this.returnAttributeId, getPropNameReturnAttributeID(), "LDAPAttributeFinder");
            String propSubjectCategory = getProperty(props, getPropNameReturnSubjectCategory());
            // A missing category defaults to access-subject. hasAttribute compares Subject
            // requests against this value.
            this.returnAttributeSubjectCategory = (propSubjectCategory != null) ? propSubjectCategory 
                                                                   : "urn:oasis:names:tc:xacml:1.0:subject-category:access-subject";
            String returnSection =             getProperty(props, getPropNameReturnSection());
            this.returnAttributeSection = (returnSection == null) ? RequestSection.Subject : RequestSection.valueOf(returnSection);
            
            // configureIdASRegistry must have been called before any finder is set up
            if (!AbstractIdASAttributeFinder.idasRegistryConfigured) {
                // Thrown before doSetup and setupContextProvider run, so subclass setup never runs
                // against an unconfigured registry.
                String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
                                                 "AUTHZ_IDAS_REGISTRY_NOT_CONFIGURED",
                                                 new Object[] { this.pipName });
                _logger.log(Level.SEVERE, error);
                throw new RuntimeException(error);
            } 
            
            // doSetup runs after the common properties are read, so subclasses can use them. It
            // also runs before setupContextProvider.
            this.doSetup(props);
            
            this.idasContextProvider = setupContextProvider(props);
            
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.log(Level.FINEST, "Created IdASAttributeFinder '" + this.idasContextProvider + "'");
            }  
        }
        
        // Only reached when every step above succeeded.
        this.enabled = enabledState;
    }

    /**
     * getEnabled is true if this class is enabled.
     * @return whether this class is enabled.
     */
    protected boolean getEnabled() {
        return this.enabled;
    }

    /**
     * getIdASContextProvider is the IdAS context provider this class uses.
     * @return name of IdAS context provider
     */
    protected String getIdASContextProvider() {
        return this.idasContextProvider;
    }

    /**
     * getIdASRegistryConfigured is true once the IdAS registry has been configured.
     * @return whether the IdAS registry has been configured.
     */
    protected boolean getIdASRegistryConfigured() {
        return idasRegistryConfigured;
    }

    /**
     * getConfigurationHandler returns the configuration handler set up by configureIdASRegistry.
     * @return the configuration handler
     */
    protected static ConfigurationHandler getConfigurationHandler() {
        return configurationHandler;
    }
    
    /**
     * getDialect returns the IdAS configuration dialect used.
     * 
     * @return "http://higgins.eclipse.org/Configuration"
     */
    public static String getDialect() {
        return ConfigurationHandler.NAMESPACE;
    }

    /**
     * configureIdASRegistry reads into IdAS a configuration of service using the listed properties.
     * This method assumes a Higgins/IdAS 1.0 configuration version.
     * 
     * @param props Properties controlling setup.
     *  Properties related to the IdAS configuration are as follows:
     *  <dl>
     *  <dt>xml.configuration.file</dt>
     *  <dd>Name of IdAS XML configuration file.  If not set, then xml.configuration.string is used.</dd>
     *  <dt>xml.configuration.directory</dt>
     *  <dd>Directory containing IdAS XML configuration file.</dd>
     *  <dt>xml.configuration.string</dt>
     *  <dd>Entire IdAS XML configuration as a string.</dd>
     *  </dl>
     */
    public static void configureIdASRegistry(Properties props)
    {
        // The flag is cleared first. If this call has nothing to load or fails, setup of later
        // finders refuses to run. The flag and handler are static and shared by every finder
        // instance.
        idasRegistryConfigured = false;
        
        String xmlConfigurationFile = props.getProperty(PROP_XML_CONFIGUATION_FILE);
        String xmlConfigurationDirectory = props.getProperty(PROP_XML_CONFIGUATION_DIRECTORY);
        String xmlConfigurationString = props.getProperty(PROP_XML_CONFIGUATION_STRING);
        // Nothing configured: the registry stays unconfigured
        if ( (xmlConfigurationFile == null) && (xmlConfigurationString == null) ) {
            return;
        }

        ServicesInfo servicesInfo = SecurityServiceFactory.getServicesInfo();
        // When embedded, run with the Higgins class loader; otherwise run in a J2EE container
        IdASConfigure idasConfigure = new IdASConfigure(xmlConfigurationFile, xmlConfigurationDirectory, xmlConfigurationString);
        try {
            if (servicesInfo.isEmbedded()) {
                // This handler is built only to obtain the class loader that loaded
                // ConfigurationHandler.
                ConfigurationHandler handler = new ConfigurationHandler();
                ClassLoader higgClassLoader = handler.getClass().getClassLoader();
                configurationHandler = (ConfigurationHandler) 
                      J2EEContainerFactory.runInContainer(idasConfigure, higgClassLoader);
            } else {
                configurationHandler = (ConfigurationHandler) 
                      J2EEContainerFactory.runInJ2EEContainer(idasConfigure);
            }
        } catch (J2EEContainerActionException e) {
             // The container exception's message and cause are passed on, and the registry stays
             // unconfigured.
             throw new RuntimeException(e.getLocalizedMessage(), (Exception) e.getCause());
        }
        // Set only after the handler was built and configured without error.
        idasRegistryConfigured = true;
    }
    
    /** 
     * Raises an IllegalArgumentException if propertyValue is null indicating that IdAS attribute find property for
     * this PIP has a null property value.
     * 
     * @param propertyValue value to check
     * @param sourceProp source property with the null value optionally used for tracing.
     * @param methodName method to use in error message optionally used for tracing.
     * @throws IllegalArgumentException propertyValue is null.
     */
    protected final void checkForNullProperty(String propertyValue, 
                                              String          sourceProp, 
                                              String          methodName) 
    throws IllegalArgumentException 
    {
        if (propertyValue == null) {
            String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_IDAS_ATTR_FINDER_NULL_ERROR",
                    new Object[] { sourceProp });
            _logger.log(Level.SEVERE, error);
            throw new IllegalArgumentException(error);   
        }
    }

    /**
     * getActionAttributes finds the configured attribute in the IdAS registry 
     * using the key value from the request context.  
     * See {@link AbstractIdASAttributeFinder} for details.
     * 
     * @param r request from which to retrieve the key value.
     * @param attributeId ID of Argus attribute to find
     * @param dataType Argus data type of attribute values to find
     * @param issuer issuer of Argus attribute values to find
     * @return list of values for key values found in IdAS 
     */
    public final List<Attribute> getActionAttributes(RequestContext r, 
                                                     String attributeId,
                                                     String dataType, 
                                                     String issuer) {
        // Action requests have no subject category, so null is passed.
        List<Attribute> retVal = this.getAttributes(RequestSection.Action, attributeId, 
                                              dataType, issuer, null, r);
        return retVal;
    }

    /**
     * getEnvironmentAttributes finds the configured attribute in the IdAS registry 
     * using the key value from the request context.  
     * See {@link AbstractIdASAttributeFinder} for details.
     * 
     * @param r request from which to retrieve the key value.
     * @param attributeId ID of Argus attribute to find
     * @param dataType Argus data type of attribute values to find
     * @param issuer issuer of Argus attribute values to find
     * @return list of values for key values found in IdAS 
     */
    public final List<Attribute> getEnvironmentAttributes(RequestContext r, 
                                                     String attributeId,
                                                     String dataType, 
                                                     String issuer) {
        List<Attribute> retVal = this.getAttributes(RequestSection.Environment, attributeId, 
                                              dataType, issuer, null, r);
        return retVal;
    }

    /**
     * getResourceAttributes finds the configured attribute in the IdAS registry 
     * using the key value from the request context.  
     * See {@link AbstractIdASAttributeFinder} for details.
     * 
     * @param r request from which to retrieve the key value.
     * @param attributeId ID of Argus attribute to find
     * @param dataType Argus data type of attribute values to find
     * @param issuer issuer of Argus attribute values to find
     * @return list of values for key values found in IdAS 
     */
    public final List<Attribute> getResourceAttributes(RequestContext r, 
                                                     String attributeId,
                                                     String dataType, 
                                                     String issuer) {
        List<Attribute> retVal = this.getAttributes(RequestSection.Resource, attributeId, 
                                              dataType, issuer, null, r);
        return retVal;
    }

    /**
     * getSubjectAttributes finds the configured attribute in the IdAS registry 
     * using the key value from the request context.  
     * See {@link AbstractIdASAttributeFinder} for details.
     * 
     * @param r request from which to retrieve the key value.
     * @param attributeId ID of Argus attribute to find
     * @param dataType Argus data type of attribute values to find
     * @param issuer issuer of Argus attribute values to find
     * @param subjectCategory subject category of Argus attribute values to find
     * @return list of values for key values found in IdAS 
     */
    public final List<Attribute> getSubjectAttributes(RequestContext r, 
                                                     String attributeId,
                                                     String dataType, 
                                                     String issuer, 
                                                     String subjectCategory) {
        List<Attribute> retVal = this.getAttributes(RequestSection.Subject, attributeId, 
                                              dataType, issuer, subjectCategory, r);
        return retVal;
    }

    /**
     * Returns whether to use a getEntities on the filter that getFilter 
     * returns to find the attribute value desired. 
     * 
     * @return whether the getEntities should be used instead of getEntity
     */
    protected abstract boolean useFilter(); 

    /**
     * Returns the IDAS filter to use for the getEntities call.
     * 
     * @param context IDAS context on which to search for the filter.
     * @param keyValueString value (as a string) to find
     * @return the filter to use for the getEntities call.
     */
    protected abstract IFilter getFilter(IContext context, String keyValueString) throws IdASException;
        
    /**
     * getEntityAttribute looks in the IdAS registry for the entity matching the given key value
     * and returns its returnIdasAttributeName attribute.
     * 
     * @param keyValueString key value of the entity to find
     * @return attribute for the entity including all values, or null if not found.
     */
    private IAttribute getEntityAttribute(String keyValueString) throws IdASException {
        // If unspecified, or we could not find this entity, return with no values.
        IEntity entity = null;

        // Set up prerequisite values
        LinkedList<URI> attrSelectionList = new LinkedList<URI>();
        // Asks IdAS for only the one attribute that will be returned.
        attrSelectionList.add(this.returnIdasAttributeName);
    
        try {
            // Get the entity
            if (!this.useFilter()) {
                if (_logger.isLoggable(Level.FINEST)) {
                    _logger.log(Level.FINEST, "getEntityAttribute: Using getEntity()");
                    }
                _logger.finest("Calling IdAS; looking for attributes " + attrSelectionList);
                entity = this.context.getEntity(keyValueString, attrSelectionList.iterator());
            } else {
                if (_logger.isLoggable(Level.FINEST)) {
                    _logger.log(Level.FINEST, "getEntityAttribute: Using getEntities()");
                    }
                IFilter filter = this.getFilter(this.context, keyValueString);
                _logger.finest("Calling IdAS; looking for attributes " + attrSelectionList);

                // Find all of the entity's attributes we care about.
                Iterator<?> entityIterator = this.context.getEntities(filter, attrSelectionList.iterator());
                // Only the first match is kept. If a second match exists the entity is cleared
                // below, so a key value that matches several entities yields no values at all.
                if (entityIterator.hasNext()) {
                    entity = (IEntity) entityIterator.next();
                }
                    
                // Log and zero attributes for a non-unique value.
                if (entityIterator.hasNext()) {
                    if (_logger.isLoggable(Level.WARNING)) {
                        String warning = 
                            MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_IDAS_MULTIPLE_ENTITIES",
                                new Object[] { keyValueString });
                        _logger.log(Level.WARNING, warning);
                    }
                    // Cleared whether or not the warning was logged.
                    entity = null;
                }
            }  
        } catch (EntityExistsException e) {
            // Log that the entity exists, but continue to try other attributes.
            String warning =  
                MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_IDAS_ENTITY_EXISTS",
                                  new Object[] { keyValueString });
            // Entity-exists, authentication and no-such-entity errors are logged here and leave
            // the entity null. Null is returned, and the caller moves on to the next key value.
            _logger.log(Level.WARNING, warning);
            _logger.log(Level.WARNING, e.getLocalizedMessage());
        } catch (AuthenticationException e) {
            // Log error and continue to try other attributes, but may well fail again.
            String warning = 
                MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_IDAS_AUTHENTICATION_ERROR");
            _logger.log(Level.WARNING, warning);
            _logger.log(Level.WARNING, e.getLocalizedMessage());
        } catch (NoSuchEntityException e) {
            // Log that the entity does not exist, and leave entity undefined.
            String warning = 
                MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_IDAS_NO_SUCH_ENTITY",
                                  new Object[] { keyValueString });
            _logger.log(Level.WARNING, warning);
            _logger.log(Level.WARNING, e.getLocalizedMessage());
        } catch (ContextNotOpenException e) {
            // Rethrown rather than logged by the general IdASException handler below, so
            // getAttributes can drop the closed context and reopen it.
            throw e;
        } catch (IdASException e) {
            // Log error and continue to try other attributes, but may well fail again.
            // Communication failures are passed on so that the caller can reopen the context.
            if ( (e.getCause() != null) && (e.getCause() instanceof CommunicationException) ) {
                throw e;
            }
            String warning = 
                MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_IDAS_GENERAL_ERROR",
                                  new Object[] { keyValueString });
            _logger.log(Level.WARNING, warning);
            _logger.log(Level.WARNING, e.getLocalizedMessage());
        }
        
        IAttribute attribute = null;
        // Dump found attributes
        if (entity != null) {
            // The entity ID is fetched only when FINEST logging is on, and a failure to get it
            // does not stop the attribute lookup.
            if (_logger.isLoggable(Level.FINEST))
                {
                String entityID = null;
                try {
                   entityID = entity.getEntityID();
                   } catch (IdASException e) {
                  e.printStackTrace();
                  }
                _logger.log(Level.FINEST, "getEntityAttribute: Entity found: " + entityID);
                }  
            try {
                attribute = entity.getAttribute(this.returnIdasAttributeName);
            } catch (IdASException e) {
                // Log error and continue to try other attributes, but may well fail again.
                String warning =
                    MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_IDAS_ATTR_GENERAL_ERROR",
                                      new Object[] { keyValueString });
                _logger.log(Level.WARNING, warning);
                _logger.log(Level.WARNING, e.getLocalizedMessage());
            }
        }

        return attribute;
    }
    
   /**
    * doBeforeOpen is invoked from within the inner class within {@link #getContext} prior 
    * to opening a context.  This gives a hook for sub-classing.
    * 
    * @return any object for subclasses.  The same object will be supplied in the call
    *   to doAfterOpen.
    * @throws IdASException exception to pass out
    */
   protected Object doBeforeOpen() throws IdASException {
       return null;
   }
   
   /**
    * doAfterOpen is invoked from within the inner class within {@link #getContext} after opening a context.  
    * This gives a hook for sub-classing.
    * 
    * @param object object returned from doBeforeOpen
    */
   protected void doAfterOpen(Object object) {
       return;
   }
   
    /**
     * getContext returns an IdAS context to use to retrieve values.
     * 
     * @return the context, or null if it could not be obtained.
     */
    private IContext getContext() {
        IContext context = null;
        
        ServicesInfo servicesInfo = SecurityServiceFactory.getServicesInfo();
        // When embedded, run with the Higgins class loader; otherwise run in a J2EE container
        IdASGetContext idasGetContext = this.new IdASGetContext();
        try {
            if (servicesInfo.isEmbedded()) {
                // This handler is built only to obtain the class loader that loaded
                // ConfigurationHandler.
                ConfigurationHandler handler = new ConfigurationHandler();
                ClassLoader higgClassLoader = handler.getClass().getClassLoader();
                context = (IContext) J2EEContainerFactory.runInContainer(idasGetContext, higgClassLoader);
            } else {
                context = (IContext) J2EEContainerFactory.runInJ2EEContainer(idasGetContext);
            }
        } catch (J2EEContainerActionException e) {
            // The failure is logged and null is returned. getAttributes then returns no values and
            // tries again on the next call.
            _logger.log(Level.WARNING, e.getLocalizedMessage(), e);
        }
        
        return context;
    }
    
    /**
     * search searches for values in IDAS and appends the actual to the list of retValues 
     * as XACML attributes.
     * 
     * @param keyValues values to lookup
     * @param returnAttributeType attribute type of values being searched
     * @param retValues list of attributes to append to
     * @throws IdASException exception from IDAS interface
     */
    private void search(List<Attribute> keyValues, String returnAttributeType, 
                        List<Attribute> retValues) 
    throws IdASException {
        // Go through each value one at a time
        for (Attribute keyValue : keyValues) {
            // Key values are matched in IdAS by their string form, whatever their data type.
            String keyValueString = keyValue.getValue().toString();
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.log(Level.FINEST, "getAttributes: looking for attribute with value '" 
                                    + keyValueString + "'");
            }  

            // Find the attribute in IdAS
            IAttribute attr = this.getEntityAttribute(keyValueString);
            if (attr == null) {
                // It was not found
                if (_logger.isLoggable(Level.FINEST)) {
                    _logger.log(Level.FINEST, "Attribute not found");
                }  
                // A key value with no entity or attribute adds nothing, and the remaining key
                // values are still searched. The result can therefore hold values from several
                // entities.
                continue;
            } 
                
            // Get all of the values associated with that attribute
            Iterator<?> propValueIter = attr.getValues();
            // Values are used only when the returned attribute's ID equals the configured name.
            // Any other attribute is skipped without a message.
            if (attr.getAttrID().compareTo(this.returnIdasAttributeName) == 0)
                {
                // Take a look at each matching value
                                     while (propValueIter.hasNext()) {
                    IAttributeValue propVal = (IAttributeValue) propValueIter.next();
                    // Only simple values are converted. Complex values are passed over.
                    if (propVal.isSimple()) {
                        ISimpleAttrValue simpleAttrValue = (ISimpleAttrValue) propVal;
                        Object dataObject = simpleAttrValue.getData();
                        String valString = simpleAttrValue.getLexical();
                        URI valType = simpleAttrValue.getValueType();
                        if (_logger.isLoggable(Level.FINEST)) {
                            _logger.log(Level.FINEST, 
                                            "Attribute " + this.returnIdasAttributeName + "='" + valString + "'");
                            if (dataObject != null) {
                                _logger.log(Level.FINEST, 
                                            "Attribute DataObject " + this.returnIdasAttributeName + "='" + dataObject.toString() + "'");
                                _logger.log(Level.FINEST, 
                                            "Attribute DataObject Type " + this.returnIdasAttributeName + "='" + dataObject.getClass().getName() + "'");
                            }
                            _logger.log(Level.FINEST, 
                                            "AttributeType " + this.returnIdasAttributeName + "='" + valType + "'");
                        }  
                    
                        // Convert it into an Argus value
                        Attribute newAttribute = createAttribute(this.returnAttributeId, 
                                                                         returnAttributeType, valString, valType);
                        // createAttribute returns null when the value cannot be converted to the
                        // requested type. That value is dropped and the remaining values are still
                        // processed.
                        if (newAttribute != null) {
                             // The issuer is set only when one was configured. Otherwise the
                             // attribute is left as constructed.
                             if (this.returnAttributeIssuer != null)
                                 newAttribute.setIssuer(this.returnAttributeIssuer);
                            retValues.add(newAttribute);
                        }
                    }
                }
            }
        }
    }

    /**
     * getAttributes looks for attribute values in the IdAS registry for the key values
     * found in the request.
     * 
     * @param section name of section to search for attribute values
     * @param attributeId name of attribute requested
     * @param dataType requested attribute type
     * @param issuer issuer of attribute requested
     * @param subjectCategory subject category to search for
     * @param r request context information.
     * @return All of the values from the attribute.
     */
    private List<Attribute> getAttributes(RequestSection section, 
                                              String attributeId,
                                              String dataType, 
                                              String issuer, 
                                              String subjectCategory,
                                              RequestContext r) {
        if (_logger.isLoggable(Level.FINEST)) { 
            _logger.log(Level.FINEST, "getAttributes: '" + this.pipName + "' (" + this.returnAttributeId + ")" );
        }
        
        // Get each of the attribute values and convert to Argus values
        List<Attribute> retValues = new ArrayList<Attribute>();
        // The key values always come from the configured search section, not from the section the
        // caller asked about.
        List<Attribute> keyValues = null;
        switch (this.searchAttributeSection) {
        case Subject:
            keyValues =  r.getSubjectAttributes(this.searchAttributeSubjectCategory, this.searchAttributeId, this.searchAttributeDataType, this.searchAttributeIssuer);
            break;
        case Resource:
            keyValues = r.getResourceAttributes(this.searchAttributeId, this.searchAttributeDataType, this.searchAttributeIssuer);
            break;
        case Environment:
            keyValues = r.getEnvironmentAttributes(this.searchAttributeId, this.searchAttributeDataType, this.searchAttributeIssuer);
            break;
        case Action:
            keyValues = r.getActionAttributes(this.searchAttributeId, this.searchAttributeDataType, this.searchAttributeIssuer);
            break;
        default:
            break;
        }
    boolean retry = true;
    // All reads and writes of context happen under contextLock, so concurrent requests share one
    // IdAS context and only one thread reopens it. The loop runs at most twice. A pass that starts
    // with an existing context leaves retry true. If that context is dropped below, the next pass
    // finds it null, clears retry, reopens the context and searches once more.
    synchronized (this.contextLock) {
        do {
                // A failed pass may already have appended some values. Clearing here keeps a
                // retried pass from returning them twice.
                retValues.clear();
                try {
                    // Clearing retry before opening means a failure on a context opened in this
                    // pass ends the loop instead of reopening again and again.
                    if (this.context == null) {
                        // Don't retry if the context had to be created; there is an error.
                        retry = false;
                        // getContext might set context to null
                        this.context = this.getContext();
                    }
                    // getContext returns null when the context cannot be created or opened. The
                    // search is then skipped and an empty list is returned, and the context stays
                    // null so the next call tries again.
                    if (this.context != null)
                        this.search(keyValues, dataType, retValues);
                    // We got that far.  Let's not retry
                    retry = false;
                } catch (EntityExistsException e) {
                    String warning = 
                        MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
                                                   "AUTHZ_IDAS_ATTR_PROCESSING",
                                                   new Object[] { this.returnIdasAttributeName });
                    _logger.log(Level.WARNING, warning);
                    _logger.log(Level.WARNING, e.getLocalizedMessage());
                    // The loop ends with no values and the context is kept for later calls.
                    retry = false;
                } catch (AuthenticationException e) {
                    String warning =  
                        MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
                                                   "AUTHZ_IDAS_ATTR_PROCESSING",
                                                   new Object[] { this.returnIdasAttributeName });
                    _logger.log(Level.WARNING, warning);
                    _logger.log(Level.WARNING, e.getLocalizedMessage());
                    // An authentication failure drops the context without retrying, so the next
                    // call opens a new one with the configured credentials.
                    this.context = null;
                    retry = false;
                } catch (NoSuchEntityException e) {
                    String warning = 
                        MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
                                                   "AUTHZ_IDAS_ATTR_PROCESSING",
                                                   new Object[] { this.returnIdasAttributeName});
                    _logger.log(Level.WARNING, warning);
                    _logger.log(Level.WARNING, e.getLocalizedMessage());
                    // As with EntityExistsException, the loop ends with no values and the context
                    // is kept.
                    retry = false;
                } catch (ContextNotOpenException e) {
                    String warning =  
                        MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
                                                   "AUTHZ_IDAS_ATTR_PROCESSING",
                                                   new Object[] { this.returnIdasAttributeName });
                    _logger.log(Level.WARNING, warning);
                    _logger.log(Level.WARNING, e.getLocalizedMessage());
                    // retry is not cleared here. A context that was open before this pass is
                    // dropped and reopened once. A context opened in this pass ends the loop with
                    // no values.
                    this.context = null;
                } catch (IdASException e) {
                    String warning =  
                        MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
                                                   "AUTHZ_IDAS_ATTR_PROCESSING",
                                                   new Object[] { this.returnIdasAttributeName });
                    _logger.log(Level.WARNING, warning);
                    _logger.log(Level.WARNING, e.getLocalizedMessage());
                    // On a communication failure drop the context so that a new one is opened.
                    if ( (e.getCause() != null) && (e.getCause() instanceof CommunicationException) ) {
                        // Only a communication failure keeps retry as set, dropping the context so
                        // the next pass reopens it. Every other IdAS error ends the loop with no
                        // values.
                        this.context = null;
                    } else {
                        retry = false;
                    }
                }
        } while (retry);
    }
        return retValues;
    }

    /**
     * createReturnObject returns an Object of the correct type from the parts of the attribute
     * found in IdAS.
     * 
     * @param value value found in IdAS.
     * @param dataType type of the object returned to Argus.
     * @param valType actual type of the object in the IDAS registry.
     * @return the converted value.
     */
    @Override
    protected Object createReturnObject(String value, String dataType, URI valType) 
    throws Exception {
        // The superclass returns null for a data type it cannot convert. This adds a warning
        // naming the property.
        Object retVal = super.createReturnObject(value, dataType, valType);
        if (retVal == null) {
            String warning =
                MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
                                           "AUTHZ_UNSUPPORTED_XACML_TYPE",
                                           new Object[] { dataType, this.getPropNameReturnIdasAttribute() });
            _logger.log(Level.WARNING, warning);
        }
        return retVal;
    }

    /**
     * createAttribute creates an Argus attribute from the elements of the entity.
     * 
     * @param attributeId name of attribute requested
     * @param dataType type of attribute requested
     * @param representation string representation of the attribute for its datatype
     * @param valType type of attribute
     * @return the converted value.
     */
     @Override
     protected Attribute createAttribute(String attributeId,
                                               String dataType, 
                                               String representation, 
                                               URI valType) {
         Attribute retVal = null;
         Object converted = null;
         // Conversion exceptions are logged and not rethrown. Null is returned, so the caller
         // drops the value.
         try {
             converted = createReturnObject(representation, dataType, valType);
         } catch (Exception e) {
             String warning =
                 MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
                                           "AUTHZ_XACML_CONVERSION",
                                           new Object[] { representation, dataType });
             _logger.log(Level.WARNING, warning, e);
         }
         if (converted != null) {
             retVal = new Attribute(attributeId, dataType, converted);
         }
         return retVal;
     }

    /*
     *  Interface methods
     */
    
    /**
     * Checks whether this attribute finder supplies the attribute in the Action section.
     * See {@link #hasAttribute} for details.
     * 
     * @param attributeId ID of properties to find
     * @param dataType Argus data type to find
     * @param issuer of property
     * @return true if this finder is enabled, returns the Action section and
     *     attributeId and issuer match.
     */
    public final boolean hasActionAttributes(String attributeId, String dataType, String issuer) {
        boolean retVal = this.hasAttribute(RequestSection.Action, attributeId, dataType, 
                                     issuer, null);
        return retVal;
    }

    /**
     * Checks whether this attribute finder supplies the attribute in the Environment section.
     * See {@link #hasAttribute} for details.
     * 
     * @param attributeId ID of properties to find
     * @param dataType Argus data type to find
     * @param issuer of property
     * @return true if this finder is enabled, returns the Environment section and
     *     attributeId and issuer match.
     */
    public final boolean hasEnvironmentAttributes(String attributeId, String dataType, String issuer) {
        boolean retVal = this.hasAttribute(RequestSection.Environment, attributeId, dataType, 
                                     issuer, null);
        return retVal;
    }

    /**
     * Checks whether this attribute finder supplies the attribute in the Resource section.
     * See {@link #hasAttribute} for details.
     * 
     * @param attributeId ID of properties to find
     * @param dataType Argus data type to find
     * @param issuer of property
     * @return true if this finder is enabled, returns the Resource section and
     *     attributeId and issuer match.
     */
    public final boolean hasResourceAttributes(String attributeId, String dataType, String issuer) {
        boolean retVal = this.hasAttribute(RequestSection.Resource, attributeId, dataType, 
                                     issuer, null);
        return retVal;
    }

    /**
     * Checks whether this attribute finder supplies the attribute in the Subject section.
     * See {@link #hasAttribute} for details.
     * 
     * @param attributeId ID of properties to find
     * @param dataType Argus data type to find
     * @param issuer of property
     * @param subjectCategory to find 
     * @return true if this finder is enabled, returns the Subject section and
     *     attributeId, issuer and subjectCategory match.
     */
    public final boolean hasSubjectAttributes(String attributeId, String dataType, String issuer, String subjectCategory) {
        boolean retVal = this.hasAttribute(RequestSection.Subject, attributeId, dataType, 
                                     issuer, subjectCategory);
        return retVal;
    }

    /**
     * hasAttribute returns true if this finder is enabled, section equals its
     * returnAttributeSection, attributeId equals its returnAttributeId, and issuer
     * (if given) equals its returnIssuer.  For the Subject section, subjectCategory
     * (if given) must also equal its returnAttributeSubjectCategory.
     * 
     * @param section section searched for those values
     * @param attributeId ID of properties to find
     * @param dataType Argus data type to find (only logged)
     * @param issuer of property
     * @param subjectCategory to find 
     * @return true if the attribute is supplied by this finder
     */
    private boolean hasAttribute(RequestSection section, String attributeId, String dataType, 
                                 String issuer, String subjectCategory) {
        // The data type is not compared. A null issuer matches any issuer, and a non-null issuer
        // must equal returnAttributeIssuer. With no issuer configured, a request for issuer "X"
        // gives false.
        boolean retVal = this.enabled
                  && (section == this.returnAttributeSection)
                  && attributeId.equals(this.returnAttributeId)
                  && ((issuer == null) || issuer.equals(this.returnAttributeIssuer));
        if (retVal && (section == RequestSection.Subject)) {
            // In the Subject section, a null subject category matches. Otherwise it must equal the
            // configured or defaulted category.
            retVal = (subjectCategory == null) || subjectCategory.equals(this.returnAttributeSubjectCategory);
        }
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "hasAttribute: '" + this.pipName
                  + " '(" + this.returnAttributeId + ")"
                  + " section='" + section.toString() + "'"
                  + " attributeId='" + attributeId + "'"
                  + " dataType='" + dataType + "'"
                  + " issuer='" + issuer + "'"
                  + " subjectCategory='" + subjectCategory + "'" ); 
            _logger.log(Level.FINEST, "hasAttribute: " + Boolean.toString(retVal)); 
        }
        return retVal;
    }
    
    /*
     * Definitions for properties handling
     */
    
    /**
     * logProperty logs when the property is obtained.  It also limits the exposure of
     * passwords.
     * 
     * @param key key of property found
     * @param value value of property found
     */
    static void logProperty(String key, String value) {
        if ( (value != null) && _logger.isLoggable(Level.FINEST) ) {
            // Only the bind credential is masked, and null values are never logged.
            if (key.equals(PROP_BIND_CRED)) {
                value = "********";
            }
            _logger.log(Level.FINEST, "Property " + key + "='" + value + "'");
        }
    }
    
    /**
     * getProperty returns the value of a property.
     * 
     * @param properties properties to search for property.
     * @param key key to find value of
     * @return value or null if not in properties.
     */
    static String getProperty(Properties properties, String key) {
        String value = properties.getProperty(key);
        logProperty(key, value);
        return value;
    }
    
    /**
     * getProperty returns the value of a property or a default value.
     * 
     * @param properties properties to search for property.
     * @param key key to find value of
     * @param defaultValue returned if there is no matching property
     * @return value or defaultValue if not in properties.
     */
    static String getProperty(Properties properties, String key, String defaultValue) {
        // When the key is missing, the default is returned, and the default is what gets logged.
        String value = properties.getProperty(key, defaultValue);
        logProperty(key, value);
        return value;
    }
    
    /**
     * filterProperties returns a list of properties starting with a particular name.
     * The optional argument truncPrefix removes that prefix.
     * 
     * @param props full set of properties
     * @param prefix prefix to limit property names to
     * @param truncPrefix remove prefix
     * @return filter set of properties.
     */
    static Properties filterProperties(Properties props, String prefix, boolean truncPrefix) {
        Properties retVal = new Properties();
            // keySet holds only this object's own entries, not those of a defaults list, and every
            // key must be a String.
            for ( Object thisKeyObj : props.keySet() ) {
            String thisKey = (String) thisKeyObj;
            if ( thisKey.startsWith(prefix) ) {
                if ( truncPrefix ) {
                    // With prefix "ldap." and truncPrefix true, "ldap.host" is stored as "host".
                    // "ldaphost" does not match and is skipped.
                    retVal.setProperty(thisKey.substring(prefix.length()), props.getProperty(thisKey));
                } else {
                    retVal.setProperty(thisKey, props.getProperty(thisKey));
                }
            }
        }
        return retVal;
    }
    
    /** 
     * IdASConfigure is the worker class that runs within the container and 
     * sets up the ConfigurationHandler. 
     */
    static class IdASConfigure implements J2EEContainerAction
    {
        String xmlConfigurationFile;
        String xmlConfigurationDirectory;
        String xmlConfigurationString;
        
        /**
         * Sole constructor.
         * 
         * @param xmlConfigurationFile file containing XML
         * @param xmlConfigurationDirectory directory containing XML
         * @param xmlConfigurationString string of XML, used if xmlConfigurationFile is null
         */
        IdASConfigure(String xmlConfigurationFile, String xmlConfigurationDirectory, 
                      String xmlConfigurationString) {
            this.xmlConfigurationFile = xmlConfigurationFile;
            this.xmlConfigurationDirectory = xmlConfigurationDirectory;
            this.xmlConfigurationString = xmlConfigurationString;
        }
        
        /* (non-Javadoc)
         * @see com.ibm.tscc.rtss.osgi.common.j2ee.J2EEContainerAction#run()
         */
        public Object run() throws J2EEContainerActionException {
            ConfigurationHandler configurationHandler = new ConfigurationHandler();
            // The file takes precedence over the string. The directory is used only as the base
            // for the file.
            if (xmlConfigurationFile != null) {
                configurationHandler.setConfigurationBase(xmlConfigurationDirectory);
                configurationHandler.setFileName(xmlConfigurationFile);
            }
            
            try {
                if (xmlConfigurationFile != null) {
                    configurationHandler.configure(null);  
                } else {
                    configurationHandler.configure(xmlConfigurationString, null);
                }
            } catch (Exception e) {
                String error;
                if (xmlConfigurationFile != null) {
                    error = 
                        MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
                                                   "AUTHZ_IDAS_REGISTRY_FILE_CONFIGURE",
                                                   new Object[] 
                                                        { xmlConfigurationDirectory, xmlConfigurationFile });
                } else {
                    error = 
                            MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
                                                       "AUTHZ_IDAS_REGISTRY_STRING_CONFIGURE",
                                                       new Object[] { xmlConfigurationString });
                }
                _logger.log(Level.SEVERE, error, e);
                // Wrapped so configureIdASRegistry reports the failure and leaves the registry
                // unconfigured.
                throw new J2EEContainerActionException(error, e);
            }
            
            return configurationHandler;
        }
    }
    
    /**
     * IdASGetContext is the inner class that creates and opens the IdAS context
     * within the container when getContext is invoked.
     */
    class IdASGetContext implements J2EEContainerAction {
        
        /**
         * IdASGetContext run the code that gets the context within an IdAS container.
         *    
         * @return context for IdAS interfaces, or null if it could not be created or opened.
         */
        public Object run() throws J2EEContainerActionException {
            
            // Start with no context
            IContext context = null;
            
            try {
                // Attempt to get a context
                context = IdASRegistry.getInstance().createContext(AbstractIdASAttributeFinder.this.idasContextProvider);
                // Name/password authentication if a bind ID is set, least privileged otherwise
                Object authentication;
                // This follows the same rule as setup: a non-empty bind ID selects name/password
                // authentication.
                if ( (AbstractIdASAttributeFinder.this.idasPrincipal != null) 
                     && (AbstractIdASAttributeFinder.this.idasPrincipal.length() > 0) ) {
                    authentication = new AuthNNamePasswordMaterials(context, 
                            AbstractIdASAttributeFinder.this.idasPrincipal, 
                            AbstractIdASAttributeFinder.this.idasPassword);
                } else {
                    authentication = new AuthNLeastPrivilegedUserMaterials();
                }
                // doBeforeOpen runs after the context is created and before it is opened. If it
                // throws, the context is discarded and doAfterOpen is not called.
                Object object = doBeforeOpen();
                // doAfterOpen runs in finally, so a subclass can undo what doBeforeOpen did even
                // when open throws.
                try {
                    context.open(authentication);
                } finally {
                    doAfterOpen(object);
                }
            } catch (IdASException e) {
                // Problem creating the context
                String warning = 
                    MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_IDAS_CREATE_OPEN",
                                      new Object[] { AbstractIdASAttributeFinder.this.idasContextProvider });
                _logger.log(Level.WARNING, warning, e);
                // A failure to create the context, in doBeforeOpen, or in open yields null rather
                // than an exception, and getContext passes that null on.
                context = null;
            }
            return context;
        }
    }

}
