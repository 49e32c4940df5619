package com.ibm.tscc.rtss.authz.spif;

import com.ibm.sec.authz.xacml.config.XACMLPolicyFactory;
import com.ibm.sec.authz.xacml.datatypes.XACMLDNSName;
import com.ibm.sec.authz.xacml.datatypes.XACMLIPAddress;
import com.ibm.sec.authz.xacml.policy.AttributeAssignment;
import com.ibm.sec.authz.xacml.policy.Obligation;
import com.ibm.sec.authz.xacml.provider.Attribute;
import com.ibm.sec.authz.xacml.provider.Decision;
import com.ibm.sec.authz.xacml.provider.Entitlement;
import com.ibm.sec.authz.xacml.provider.EntitlementRequest;
import com.ibm.sec.authz.xacml.provider.EntitlementResponse;
import com.ibm.sec.authz.xacml.provider.IAttributeFinder;
import com.ibm.sec.authz.xacml.provider.IXACMLEntitlementsProvider;
import com.ibm.sec.authz.xacml.provider.IXACMLProvider;
import com.ibm.sec.authz.xacml.provider.Request;
import com.ibm.sec.authz.xacml.provider.Resource;
import com.ibm.sec.authz.xacml.provider.Response;
import com.ibm.sec.authz.xacml.provider.Status;
import com.ibm.sec.authz.xacml.provider.StatusCode;
import com.ibm.sec.authz.xacml.provider.Subject;
import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;
import com.ibm.sec.authz.xacml.provider.XACMLProviderFactory;
import com.ibm.sec.authz.xacml.provider.XACMLRequestFactory;
import com.ibm.sec.authz.xacml.provider.finders.JDBCAttributeFinder;
import com.ibm.sec.authz.xacml.provider.finders.JDBCComplexAttributeFinder;
import com.ibm.tscc.rtss.argus.AbstractIdASAttributeFinder;
import com.ibm.tscc.rtss.argus.CustomAttributeFinderFactory;
import com.ibm.tscc.rtss.argus.DenyEASFunction;
import com.ibm.tscc.rtss.argus.EASManager;
import com.ibm.tscc.rtss.argus.IdASAttributeFinder;
import com.ibm.tscc.rtss.argus.JNDIAttributeFinder;
import com.ibm.tscc.rtss.argus.LDAPAttributeFinder;
import com.ibm.tscc.rtss.argus.PermitEASFunction;
import com.ibm.tscc.rtss.argus.STSAttributeFinder;
import com.ibm.tscc.rtss.authz.api.IObligationHandler;
import com.ibm.tscc.rtss.authz.api.ObligationHandlerException;
import com.ibm.tscc.rtss.authz.client.RTSSRemoteClient;
import com.ibm.tscc.rtss.authz.exception.AuthzException;
import com.ibm.tscc.rtss.authz.internal.DelegatedRequestContext;
import com.ibm.tscc.rtss.authz.internal.ObligationHandlerManager;
import com.ibm.tscc.rtss.authz.util.ws.ITokenHandler;
import com.ibm.tscc.rtss.authz.util.ws.TokenHandlerFactory;
import com.ibm.tscc.rtss.common.util.UUIDGenerator;
import com.ibm.tscc.rtss.common.util.WASHelper;
import com.ibm.tscc.rtss.common.util.ws.WSAddressingHandler;
import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.exception.GeneralRTSSException;
import com.ibm.tscc.rtss.exception.RTSSException;
import com.ibm.tscc.rtss.exception.RTSSRuntimeException;
import com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages;
import com.ibm.tscc.rtss.i18n.msgs.SecurityConfigMessages;
import com.ibm.tscc.rtss.obfuscate.des.DoDesObfuscation;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.ISecurityServiceContext;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.audit.AuditAttribute;
import com.ibm.tscc.rtss.spif.audit.AuditComponentIdFactory;
import com.ibm.tscc.rtss.spif.audit.EAuditComponentIdType;
import com.ibm.tscc.rtss.spif.audit.EAuditEventType;
import com.ibm.tscc.rtss.spif.audit.IAuditComponentId;
import com.ibm.tscc.rtss.spif.audit.IAuditEvent;
import com.ibm.tscc.rtss.spif.audit.IAuditRuntimeService;
import com.ibm.tscc.rtss.spif.authz.IAuthzRuntimeService;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;
import com.ibm.tscc.rtss.spif.storage.IStorageRuntimeService;
import com.ibm.ws.webservices.engine.MessageContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPElement;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.w3c.dom.Element;

/**
 * Runs XACML authorization and entitlement requests against the configured policy provider. It
 * also records each decision, along with its subjects, resources and obligations, as an audit
 * event, and passes obligations to registered handlers.
 */
class AuthzRuntimeServiceImpl implements IAuthzRuntimeService
{      
   final String                AuthzRuntimeServiceImpl_java_sourceCodeID =
      "$Id: %Z%%M%    %I%  %W%  %G%  %U% $"; //$NON-NLS-1$
   public static final String  AuthzRuntimeServiceImpl_java_copyright =
      "Licensed Materials - Property of IBM\n"
               + "5724-S24\n"
               + "(C) Copyright IBM Corporation 2008. All Rights Reserved.\n"
               + "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"
               + "restricted by GSA ADP Schedule Contract with IBM Corp.\n"; //$NON-NLS-1$
   
   public static final Logger _logger = 
      Logger.getLogger(AuthzRuntimeServiceImpl.class.getName());
      
   private XACMLRequestFactory _reqFactory = null;
   private XACMLProviderFactory _provFactory = null;
   private IAuditRuntimeService _auditService = null;
   private CustomAttributeFinderFactory _externalAttrFactory = null;
   private Set<String> _createdProviders = Collections.synchronizedSet(new HashSet<String>());
   /**
    * Set by startup and read by getContextId under _refreshRWLock.
    */
   private String _defaultContext = null;
   
   private static final ComponentInfo AUTHZ_COMPONENT_INFO = new ComponentInfo("Authz", "AuthzServices", "CommonAuthz");
   
   /**
    * Reloads take the write lock. Evaluations and default-context reads take the read lock.
    */
   private final ReadWriteLock _refreshRWLock = new ReentrantReadWriteLock();
   
   private boolean _keepAuditObligations = false;
   
   public AuthzRuntimeServiceImpl()
   {

   }
   
   /**
    * Builds the XACML factories from the Authz preferences and registers the attribute finders,
    * EAS functions and obligation handlers. It is called again on every reload.
    */
   public void startup()
   { 
      _externalAttrFactory = CustomAttributeFinderFactory.getInstance();
      
      _auditService = (IAuditRuntimeService) SecurityServiceFactory.getRuntimeService("com.ibm.tscc.rtss.audit.Audit");
      
      IPreferencesRuntimeService prefService = 
         (IPreferencesRuntimeService) SecurityServiceFactory.getRuntimeService("com.ibm.tscc.rtss.prefs.Prefs");
      
      // Store the default context in case we need to use it
      _defaultContext = (String) prefService.getPropertiesValue(AUTHZ_COMPONENT_INFO, 
         "rtss.defaultContext");
  
      Properties props = prefService.getProperties(AUTHZ_COMPONENT_INFO); 
  
      // Set the AuthZ Home Directory
      props.setProperty("commonauthz.home",
         prefService.getPreferencesDir() + File.separator + "commonauthz");
      
      // Configure to use XMLStore policy repository
      props.setProperty("com.ibm.sec.authz.xacml.internal.repository.PolicyRepositoryFactory.provider", 
         "com.ibm.sec.authz.xacml.internal.repository.XMLStoreRepository");
      
      // Configure the proper XMLStore provider class
      props.setProperty("com.ibm.sec.authz.internal.storage.XMLStoreFactory.providerClass",
         "com.ibm.tscc.rtss.argus.RTSSXMLStore");
      
      // Enable XACML runtime auditing when the audit service is auditing
      if (_auditService.isAuditing())
      {
         props.setProperty("com.ibm.sec.authz.xacml.runtime.EnableAudit", "true");
      }
      
      String argusHome = props.getProperty("commonauthz.home");
      
      String mode = props.getProperty("authz.mode");
      
      // Remote mode replaces the local provider with the remote client. Only then are the keystore
      // and the URL scheme examined.
      if (mode != null && mode.equals("remote"))
      {
         props.setProperty(XACMLProviderFactory.PROVIDER, RTSSRemoteClient.class.getName());
         
         // We need to look for a keystore and password to load into the props
         ComponentInfo adminComponent = new ComponentInfo("Admin", "Configuration", "Registration");
         Properties adminRegistration = prefService.getProperties(adminComponent);
         
         if (adminRegistration != null && !adminRegistration.isEmpty())
         {
            String password = null;
            
            try
            {
               String keyStorePW = adminRegistration.getProperty(
                  "keystore_password.obf");

               if (keyStorePW != null)
               {
                  password = DoDesObfuscation.decrypt(keyStorePW);                     
               }
            }
            catch(RTSSException e)
            {
               _logger.fine("Could not decrypt keystore_password.obf");

               String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", 
                  "AUTHZ_ERROR_INIT_EAS");

               _logger.log(Level.WARNING, msg, e);
            }

            // The same keystore under the cell root serves as both trust store and key store, with
            // the same password.
            String keystore = WASHelper.getCellRoot() + File.separator + "rtss.jks";

            if (_logger.isLoggable(Level.FINEST))
            {
               _logger.log(Level.FINEST, new StringBuilder("keystore is ").append(keystore).toString());
            }
            
            if (keystore != null)
            {
               props.setProperty("com.ibm.ssl.trustStore", keystore);
               props.setProperty("com.ibm.ssl.trustStorePassword", password);
               props.setProperty("com.ibm.ssl.trustStoreType", "JKS");
               props.setProperty("com.ibm.ssl.trustStoreProvider", "IBMJCE");

               props.setProperty("com.ibm.ssl.keyStore", keystore);
               props.setProperty("com.ibm.ssl.keyStorePassword", password);
               props.setProperty("com.ibm.ssl.keyStoreType", "JKS");
               props.setProperty("com.ibm.ssl.keyStoreProvider", "IBMJCE");

               //Used to load the keystore
               props.setProperty("java.protocol.handler.pkgs", "com.ibm.net.ssl.internal.www.protocol");
            }
         }
         
         String authzHttpURL = 
            props.getProperty("authz.http.url");
         
         if (_logger.isLoggable(Level.FINEST))
         {
            _logger.log(Level.FINEST, new StringBuilder("authz.http.url is ").append(authzHttpURL).toString());
         }
         
         if (authzHttpURL != null)
         {
            int colon = authzHttpURL.indexOf(":");
            
            if (colon > 0)
            {
               String scheme = authzHttpURL.substring(0, colon).toLowerCase();
               
               if (scheme.equals("https")) 
               {
                  // We will need to configure the RTSSRemoteClient for https
                  if (_logger.isLoggable(Level.FINEST))
                  {
                     _logger.log(Level.FINEST, "Setting https to true.");
                  }
                  
                  props.setProperty("https_enabled", "true");
               }
            }
         }
      }
      
      // Should audit obligations be preserved in the response for client parsing
      String keepAuditProp = props.getProperty("rtss.keepAuditObligations"); 
      
      // Only a value of "true", case-insensitive, keeps audit obligations. Any other value, or
      // none, strips them from responses.
      if (keepAuditProp != null && Boolean.parseBoolean(keepAuditProp))
      {
         _keepAuditObligations = true;
      }
      
      // The EAS functions are registered against the home directory before the factories are
      // built, so policies loaded by the factories can resolve these function IDs.
      XACMLPolicyFactory.setClassForFunctionId(
         argusHome,  
         PermitEASFunction.FUNCTION_ID,
         PermitEASFunction.class);
      XACMLPolicyFactory.setClassForFunctionId(
         argusHome, 
         DenyEASFunction.FUNCTION_ID,
         DenyEASFunction.class);
      
      // Create our XACML factories
      _reqFactory = XACMLRequestFactory.newInstance(props);
      _provFactory = XACMLProviderFactory.newInstance(props);

      // First configure the shared IdAS registry
      commonAttributeRetrievalServices(prefService);
      // Search for the PIPs and configure them
      registerAttributeRetrievalServices(prefService);
      
      // A failure to load EAS plugins is logged as a warning and startup continues without the
      // external authorization manager.
      try
      {
         // Load the EAS plugins and register the manager.
         EASManager.getInstance().loadPlugins();
         _provFactory.registerExternalAuthorizationServiceManager(EASManager.getInstance());
      }
      catch(AuthzException e)
      {
         String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", 
            "AUTHZ_ERROR_INIT_EAS");

         _logger.log(Level.WARNING, msg, e);
      }
      
      ObligationHandlerManager.getInstance().loadPlugins();
   }

   public void shutdown()
   {
      // Nothing to do
   }

   /**
    * Use configuration information from preferences
    * service to reregister and reinitialize for runtime 
    * use in the XACML Common Auth-Z framework.
    */
   public void reloadConfiguration()
   {
      _logger.finest("Acquiring lock for refresh");

      // The write lock waits until every in-flight provider lookup and evaluation under the read
      // lock has finished. It then holds them off while startup rebuilds the factories and the
      // default context. Auditing runs outside the lock, so it can overlap a reload.
      Lock locker = _refreshRWLock.writeLock();
      locker.lock();

      try
      {
         _logger.fine("Reloading runtime configuration for Authorization service");

         startup();
         
         _logger.fine("Authorization service has reloaded the configuration");
      }
       finally
      {
         locker.unlock();

         _logger.finest("Refresh lock has been released");
      }
   }
   
   /**
    * Lookup the common shared IdAS registry
    * 
    * The configuration information has been get by preferences service. 
    * <code>commonAttributeRetrievalServices()<code> 
    * will convert the current configuration information to properties that can
    * be used by the common IdAS framework.
    * 
    * Then it will be used by <code>AbstractIdASAttributeFinder.configureIdASRegistry()<code> to 
    * create or get the common IdAS attribute finding framework instance.
    * 
    * @param prefService
    */
   private void commonAttributeRetrievalServices(IPreferencesRuntimeService prefService)
   {
      ComponentInfo comp = new ComponentInfo("Authz", "AttributeRetrievalServicesCommon", "IdASRegistry");
      
      Properties props = prefService.getProperties(comp);
      
      // Read from xml file
      String xmlConfigurationFile = props.getProperty(AbstractIdASAttributeFinder.PROP_XML_CONFIGUATION_FILE);
      
      if (xmlConfigurationFile != null)
      {
         String xmlConfigurationDirectory = props.getProperty(AbstractIdASAttributeFinder.PROP_XML_CONFIGUATION_DIRECTORY);
         
         // When only a file name is given, the file is resolved against the preferences directory.
         if (xmlConfigurationDirectory == null)
         {
            xmlConfigurationDirectory = prefService.getPreferencesDir();
            
            props.setProperty(AbstractIdASAttributeFinder.PROP_XML_CONFIGUATION_DIRECTORY, xmlConfigurationDirectory);
         }
         
         if (_logger.isLoggable(Level.FINEST))
         {
            _logger.finest(new StringBuilder("IdASRegistry to use file '").append(
                     xmlConfigurationFile).append("' in '").append(xmlConfigurationDirectory)
                     .append("'").toString());
         }
      }
      else 
      {
         String serviceName = props.getProperty("storage.service.name", "IdAS");
         String dialect = props.getProperty("storage.service.dialect", AbstractIdASAttributeFinder.getDialect());
         String identifier = props.getProperty("storage.service.identifier", "IdAS");
         
         IStorageRuntimeService storageService = (IStorageRuntimeService) 
            SecurityServiceFactory.getRuntimeService("com.ibm.tscc.rtss.storage.Storage");
         
         Element configElement = storageService.getPolicy(serviceName, dialect, identifier);
         
         // With no stored configuration the registry is still configured, using properties that
         // hold no configuration, which leaves it unconfigured for IdAS finders.
         if (configElement == null)
         {
            if (_logger.isLoggable(Level.FINEST))
               _logger.finest("IdASRegistry not configured to run");
            
            // Mark the registry unconfigured and return out of this method
            AbstractIdASAttributeFinder.configureIdASRegistry(props);
            return;
         }
         else
         {
            if (_logger.isLoggable(Level.FINEST))
               _logger.finest(
                  new StringBuilder("IdASRegistry to use Storage Service: '").append(
                           serviceName).append("', '")
                     .append(dialect).append("', '")
                     .append(identifier).append("'")
                     .toString());
         }

         // Create a configuration string for IdAS Registry
         String config = null;
         
         try
         {
            TransformerFactory stf = new TransformerFactoryImpl();
            Transformer identityTransform = stf.newTransformer();
            // The whole owning document is serialized, not just the element, through an identity
            // transform into a UTF-8 string. That string is handed to the registry.
            DOMSource source = new DOMSource(configElement.getOwnerDocument());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Result result= new StreamResult(outputStream);
   
            identityTransform.transform(source, result);
            
            config = outputStream.toString("UTF-8");
         
            if (_logger.isLoggable(Level.FINEST))
               _logger.log(Level.FINEST, config);

            props.setProperty(AbstractIdASAttributeFinder.PROP_XML_CONFIGUATION_STRING, config);
         }
         catch(Exception e)
         {
            String error = MsgUtil.getString(
               SecurityAuthzMessages.class.getName(), 
                  "AUTHZ_STORAGE_SERVICE_TO_STRING", 
                  new Object[]{serviceName, dialect, identifier});

            _logger.log(Level.SEVERE, error, e);
            
            // A serialization failure aborts startup instead of leaving the registry half
            // configured.
            throw new RTSSRuntimeException(error, e);
         }
      }
      
      // Configure the IdASRegistry for all PIPs to use
      AbstractIdASAttributeFinder.configureIdASRegistry(props);
   } 
   
   /**
    * Find all configuration information about the PIPs from preferences service , 
    * and register these PIPs properties.
    * 
    * @param prefService
    */
   private void registerAttributeRetrievalServices(IPreferencesRuntimeService prefService)
   {
      ComponentInfo comp = new ComponentInfo("Authz", "AttributeRetrievalServices");
      
      //Get all the ARS components
      ComponentInfo[] compInfoList = prefService.listSubComponents(comp);
 
      Properties arsProps = null;
      
      //Loop through each ARS component and load all of the properties
      for(int index = 0; index < compInfoList.length; index++)
      {
         String pipName = compInfoList[index].getItemName();

         if (pipName != null)
         {
            // The same ComponentInfo is reused, with its item name switched to each PIP in turn.
            comp.setItemName(pipName);

            arsProps = prefService.getProperties(comp);

            // A PIP with no properties is skipped without any message.
            if (!arsProps.isEmpty())
            {
               // Remove the .obf suffix from the keys of the component properties
               Properties props = removeObfuscationSuffixFromPropertyKeys(arsProps); 

               String type = props.getProperty("type");

               // A missing or empty type is logged and the PIP is skipped. The other PIPs still
               // load.
               if (type == null || type.equals(""))
               {
                  String error = MsgUtil.getString(
                     SecurityConfigMessages.class.getName(), 
                     "PIP_REQUIRED_PROPERTY_INVALID_VALUE", new Object[]{"type", pipName});

                  _logger.logp(Level.SEVERE, this.getClass().getName(), 
                     "registerAttributeRetrievalServices()", error);
                  continue;
               }

               String enabledProp = props.getProperty("enabled");

               // Only the exact lowercase value "true" enables a PIP, so a missing value or "TRUE"
               // skips it silently.
               if (enabledProp == null || !enabledProp.equals("true"))
               {
                  continue;
               }

               try
               {
                  /*
                   * For all PIPs we will add the current PIP to the issuer if it is not 
                   * there already. if the user had explicitly set the issuer, 
                   * then this value is used instead of PIP name.
                   * 
                   * All it takes is to fill in the property 
                   * <type>search.return.issuer=<PIPName> given that the 
                   * <type>search.return.issuer property has not already been set.
                   */
                  String searchReturnIssuerName = new StringBuilder(type)
                     .append("search.return.issuer").toString();

                  // JNDIAttributeFinder and JDBCComplexAttributeFinder property names
                  String finderReturnIssuerName = "jndi".equals(type) ? JNDIAttributeFinder.PROP_RETURN_ISSUER
                     : "complex-jdbc".equals(type) ? JDBCComplexAttributeFinder.PROP_RETURN_ISSUER : searchReturnIssuerName;

                  // An issuer already set under the finder's own name wins. Otherwise the generic
                  // issuer property is used, and failing that the PIP name.
                  if (props.get(finderReturnIssuerName) == null)
                  {
                     props.setProperty(finderReturnIssuerName, props.getProperty(searchReturnIssuerName, pipName));
                  }

                  props.setProperty("$pipName", pipName);

                  Object finder = null;
                  
                  if ("ldap".equals(type))
                  {
                     finder = new LDAPAttributeFinder(props);                         
                  }
                  else if ("jndi".equals(type))
                  {
                     finder = new JNDIAttributeFinder(props);                         
                  }
                  else if ("idas".equals(type))
                  {
                     finder = new IdASAttributeFinder(props);                         
                  }
                  else if ("jdbc".equals(type))
                  {
                     finder = new JDBCAttributeFinder(props);  
                  }
                  else if ("complex-jdbc".equals(type))
                  {
                     finder = new JDBCComplexAttributeFinder(props);   
                  }
                  else if ("sts".equals(type))
                  {
                     finder = new STSAttributeFinder(props);   
                  }
                  else if ("custom".equals(type))
                  {
                     // Custom finders are built by the external factory. A null result means
                     // nothing is registered.
                     finder = _externalAttrFactory.loadAttributeFinder(pipName, props);                         
                  }
                  else
                  {
                     String error = MsgUtil.getString(
                        SecurityConfigMessages.class.getName(), 
                        "PIP_REQUIRED_PROPERTY_INVALID_VALUE", new Object[]{"type", pipName});

                     _logger.logp(Level.SEVERE, this.getClass().getName(), 
                        "registerAttributeRetrievalServices()", error);

                     if (_logger.isLoggable(Level.FINEST))
                     {
                        _logger.logp(Level.FINEST, this.getClass().getName(), 
                           "registerAttributeRetrievalServices()", 
                              error + " Type must be \"ldap\", \"jdbc\", \"idas\", \"sts\", \"jndi\" or " +
                                 		"\"custom\".");
                     }
                  }

                  // Registry with SPI service
                  if (finder != null)
                  {
                     _provFactory.registerAttributeFinder((IAttributeFinder)finder);

                     if (_logger.isLoggable(Level.FINEST))
                     {
                        _logger.finest(new StringBuilder("Successful registry finder : ").append(pipName).toString());
                     }
                  }
               }
               catch(Exception e)
               {
                  String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
                     "PIP_REGISTER_FAILURE", 
                        new Object[]{pipName});

                  _logger.logp(Level.SEVERE, this.getClass().getName(), 
                     "registerAttributeRetrievalServices()", error, e);
               }
            }
         }  
      }
   }

   /**
    * Returns a copy of the properties with the ".obf" suffix removed from the keys.
    * 
    * @param props
    */
   private Properties removeObfuscationSuffixFromPropertyKeys(Properties props) 
   {
      Properties retProps = new Properties();

      if (!props.isEmpty())
      {
         for (Object obj : props.keySet())
         {
            String key = (String)obj;
            // Values are copied unchanged. Only the keys lose the suffix, so finders receive the
            // stored value under the plain name.
            String value = props.getProperty(key);

            // Remove the .obf suffix
            if (key.endsWith(".obf"))
            {
               _logger.finest(new StringBuilder("Removing key: ").append(key).toString());

               // The key is cut at the first ".obf": "password.obf" becomes "password" and
               // "a.obf.b.obf" becomes "a". If a stripped key matches a plain key already present,
               // whichever is visited later in hash-table order wins.
               String newKey = key.substring(0, key.indexOf(".obf"));
               
               _logger.finest(new StringBuilder("Add new key: ").append(newKey).toString());

               key = newKey;
            }

            retProps.setProperty(key, value);
         }
      }
      return retProps;
   }
                     
   
   public Request createRequest()
   {
      Request retVal = _reqFactory.createRequest();
      return retVal;
   }
   
   public Request parseRequest( Element e ) throws RTSSException
   {
      Request retVal = null; 
      // Every parse failure, whatever its type, reaches the caller as an AuthzException that keeps
      // the original as its cause.
      try {
         retVal = _reqFactory.createRequest(e);
      } catch (  Exception ex ) {
         String error = "An error occured while parsing the incoming XACML request."; 
         
         throw new AuthzException( error, ex );
      }
      return retVal;
   }
      
   public Object evaluate( 
      String context,
      Object request )
   {
      if( _logger.isLoggable( Level.FINEST ))
         _logger.log( Level.FINEST, 
            new StringBuilder( "Received authorization request for context '" )
               .append( context ).append( "'" ).toString());
            
      Response response = null;
      IXACMLProvider prov = null;
      
      // The read lock covers only the provider lookup and evaluation, so a reload cannot swap the
      // factory in the middle of an evaluation. Auditing runs after the unlock.
      Lock read = _refreshRWLock.readLock();
      
      read.lock();
      
      try
      {
         prov = _provFactory.getProvider(context);
         _createdProviders.add(context);
         response = prov.evaluateRequest((Request)request);
      }
      finally
      {
         read.unlock();
      }

      // Audit the request and the response
      auditAuthzRequest((Request)request,
         response);       
      
      return response;
   }
   
   public Object getEntitlements(
      String context, 
      Object request) throws RTSSException
   {
      if( _logger.isLoggable( Level.FINEST ))
      {
         _logger.log( Level.FINEST, 
            new StringBuilder( "Received authorization request for context '" )
               .append( context ).append( "'" ).toString());            
      }
       
      EntitlementRequest entitlementRequest = (EntitlementRequest) request;
       
      EntitlementResponse entitlementResponse = null;

      Lock read = _refreshRWLock.readLock();

      read.lock();

      try
      {
         IXACMLEntitlementsProvider prov = _provFactory.getEntitlementsProvider(context);
         // Every context used is remembered in this synchronized set.
         _createdProviders.add(context);
         entitlementResponse = prov.getEntitlements(entitlementRequest);
      }
      finally
      {
         read.unlock();
      }

      //Audit the request and the response
      auditAuthzRequest(entitlementRequest,
         entitlementResponse);
      
      return entitlementResponse;
   }   
   
   public void refresh( ISecurityServiceContext ssContext )
   {
      if( _logger.isLoggable( Level.FINEST ))
         _logger.log( Level.FINEST, "Refreshing authorization service." );
      
      // Before startup the factory is null, and refresh does nothing. This reloads policies only,
      // without taking the refresh lock, unlike reloadConfiguration.
      if(_provFactory != null)
      {
         _provFactory.refreshPolicy();    
      }
   }
   
   private Element serializeResponse( Response response ) throws AuthzException
   {
      Element retVal = null;

      try {
         retVal = _reqFactory.serializeResponse(response);
      } catch (  XACMLProcessingException e ) {
         throw new AuthzException( e );
      }
      
      return retVal;
   }
   
   
   /**
    * This method should retrieve information from the request and response
    * objects so IBM Common Auditing can be performed according to RTSS
    * specifications.
    * 
    * @param request
    *           the request received by RTSS
    * @param response
    *           the response sent back to the invoker
    */
   private void auditAuthzRequest(
      Request request, 
      Response response ) 
   {
      // Every exception in this loop is logged and swallowed, including one from a null response.
      // A fault while auditing therefore never reaches the caller of evaluate, but any result
      // already processed keeps whatever changes the obligation handling made.
      try
      {
         for( int i = 0; i < response.getResults().size(); i++ )
         {
            com.ibm.sec.authz.xacml.provider.Result myResult = 
               (com.ibm.sec.authz.xacml.provider.Result) response.getResults().get(i);
            
            List<Obligation> obligations = myResult.getObligations();
            
            boolean responseDecision = false;
            
            if( myResult.getDecision() == Decision.PERMIT )
               responseDecision = true;
            
            IAuditEvent event = null;
            try
            {
               event = createAuthzAuditEvent(request);
            }
            catch( RTSSException e )
            {
               _logger.logp( Level.SEVERE, this.getClass().getName(), 
                  "auditAuthzRequest()", e.getLocalizedMessage());
            }

            // Let's handle any obligations that will return audited information
            try
            {
               // Handling obligations is part of enforcement, not just auditing: when a handler
               // fails, this result is rewritten to Indeterminate with a processing-error status
               // and no obligations. Because the Response is the same object evaluate returns, the
               // caller sees the changed decision. Keep this call ahead of the outcome and
               // decision auditing below so they record the rewritten result.
               handleObligations( event, obligations, request, responseDecision );
            }
            catch(ObligationHandlerException e1)
            {
               // Something went wrong with an Obligation.
               myResult.setDecision(Decision.INDETERMINATE);
               Status s = new Status( 
                  StatusCode.createStatusCode(StatusCode.PROCESSING_ERROR)); 
               s.setMessage(e1.getMessage());
               myResult.setStatus(s);
               myResult.getObligations().clear();
            }

            Status status = myResult.getStatus();
            
            auditAuthzEventOutcome( event, status );
            
            // The check runs after obligation handling and any clearing, so ConditionalPermit is
            // recorded only when obligations are still returned to the caller.
            handleAccessDecision( event, myResult.getDecision(), 
               !myResult.getObligations().isEmpty());
            
            if( _auditService.isAuditing() && (event != null))
               _auditService.audit(event);
         }
      }
      catch( Exception e1 )
      {
         String msg = MsgUtil.getString(
            "com.ibm.tscc.rtss.i18n.msgs.SecurityAuditMessages", 
            "audit_record_failure", "audit_record_failure");
         _logger.logp(Level.SEVERE, this.getClass().getName(), 
            "auditAuthzRequest()", msg, e1);
      }
   }

   /**
    * The entitlements variant shares one trail ID across all events for the request, so the audit
    * records for each entitlement can be correlated.
    */
   private void auditAuthzRequest(EntitlementRequest entitlementRequest,
      EntitlementResponse entitlementResponse)
   {
      IAuditEvent event = null;
      Request request = entitlementRequest.getRequest();
      Decision decision = entitlementRequest.getDesiredDecision();
  
      Status status = entitlementResponse.getStatus();
      
      List<Entitlement> entitlements = entitlementResponse.getEntitlements();
      
      String eventTrailId = UUIDGenerator.generateUUID();
      
      for( Iterator<Entitlement> i = entitlements.iterator(); i.hasNext(); )
      {
         Entitlement entitlement = i.next();
         
         try
         {  
            event = createAuthzAuditEvent( request );
         }
         catch( RTSSException e )
         {
            _logger.logp( Level.SEVERE, this.getClass().getName(), 
               "auditAuthzRequest()", e.getLocalizedMessage());
         }
         
         List<Obligation> obligations = entitlement.getObligations();
         
         boolean responseDecision = false;
         
         // The decision audited for every entitlement is the one the request asked for, not a
         // per-entitlement result.
         if( decision == Decision.PERMIT )
            responseDecision = true;
         
         // Handle any obligations that will return audited information
         try
         {
            handleObligations( event, obligations, request, responseDecision );
         }
         catch ( ObligationHandlerException e1 )
         {
            // The status is shared by the whole response. A failed obligation overwrites its
            // message, and the entitlement is dropped, but the status code is left unchanged. The
            // outcome audited below reads this same object and so sees the new message.
            Status s = entitlementResponse.getStatus();   
            s.setMessage(e1.getMessage());         
            
            // this entitlement will be removed.
            i.remove();
         }
         
         auditAuthzEventOutcome( event, status );
         
         // The obligation list has already had audit and handled entries removed, so "conditional"
         // here means obligations remain for the client.
         handleAccessDecision( event, decision, !obligations.isEmpty());
         
         if( _auditService.isAuditing() && (event != null))
         {
            event.setEventTrailId( eventTrailId );
            try
            {
               _auditService.audit(event);
            }
            catch (Exception e1)
            {
               String msg = MsgUtil.getString(
                  "com.ibm.tscc.rtss.i18n.msgs.SecurityAuditMessages", 
                  "audit_record_failure", "audit_record_failure");
               
               _logger.logp(Level.SEVERE, this.getClass().getName(), 
                  "auditAuthzRequest()", msg, e1);
            }
         } 
      }
   }

   private void auditAuthzEventOutcome( IAuditEvent event, Status status )
   {
      if( event == null )
         return;
      
      event.setOutcomeMap( new TreeMap<>());
      
      StatusCode majorStatusCode = status.getStatusCode();

      // Only an OK major status counts as SUCCESSFUL. A failure reason is added only when the
      // status carries a message.
      if( majorStatusCode.getValue().equals(StatusCode.OK))
         event.getOutcomeMap().put("result", 
            "SUCCESSFUL");
      else
      {
         event.getOutcomeMap().put("result", 
            "UNSUCCESSFUL");
         String statusMessage = status.getMessage();
         
         if( statusMessage != null )
            event.getOutcomeMap().put("failureReason", statusMessage);
      }

      event.getOutcomeMap().put("majorStatus", majorStatusCode.getValue() );
      
      if( majorStatusCode.getMinorStatusCode() != null )
      {
         event.getOutcomeMap().put("minorStatus",
            majorStatusCode.getMinorStatusCode().getValue() );
      }
   }
   
   private IAuditEvent createAuthzAuditEvent(Request request) 
      throws GeneralRTSSException 
   {
      IAuditEvent event = _auditService.createAuditEvent(EAuditEventType.AUTHORIZATION);

      // A null event from the audit service is turned into an exception. The callers log it and
      // carry on with a null event, which the helpers then skip.
      if (event == null)
      {
         String msg = MsgUtil.getString(
            "com.ibm.tscc.rtss.i18n.msgs.SecurityAuditMessages", 
            "audit_event_create_failure", "audit_event_create_failure");

         _logger.logp(Level.SEVERE, this.getClass().getName(),
            "createAuthzAuditEvent()", msg);

         throw new GeneralRTSSException(msg);
      }

      // Set the Component IDs
      IAuditComponentId id = _auditService.getRTSSInstanceInfo();
      // The reporter ID comes from the running instance when the audit service has one, otherwise
      // from a freshly created reporter ID.
      if (id != null)
      {
         event.setReporterComponentId(id);
      }
      else
      {
         event.setReporterComponentId( 
            AuditComponentIdFactory.createAuditComponentId(
                  EAuditComponentIdType.REPORTER));
      }

      event.setSourceComponentId( 
         AuditComponentIdFactory.createAuditComponentId(
               EAuditComponentIdType.SOURCE));

      // Set the situation type for the event
      event.setSituationType("SECURITY");

      event.setSourceClass(request.getClass());

      event.setExtensionName("TIVOLI_RTSS_AUDIT_AUTHZ");

      event.setContextsMap(new HashMap<>());

      handleSubjects( request, event );

      handleResources( request, event );

      List<Attribute> actionAttrs = request.getActionAttributes();

      if( actionAttrs != null && !actionAttrs.isEmpty() )
      {
         event.setActionAttrs( new TreeMap<>());

         for (Iterator<Attribute> i = actionAttrs.iterator(); i.hasNext();)
         {
            Attribute thisAttribute = i.next();
         
            String attrString = thisAttribute.getAttributeId();
         
            AuditAttribute thisAuditAttr = new AuditAttribute(
                     attrString, thisAttribute.getValue());
         
            event.getActionAttrs().put(attrString, thisAuditAttr.getValue());
         }
      }

      return event;
   }

   private void handleSubjects( Request request, IAuditEvent event ) 
   {
      List<Subject> subjects = request.getSubjects();

      if( subjects != null && !subjects.isEmpty() )
      {
         IAuditComponentId source = event.getSourceComponentId();

         //Used to help number the contexts information
         int accessIdCount = 1;
         // The counters run across all subjects of a category, so keys stay unique. For example,
         // two access attributes give "Access Identity 1 : ..." and "Access Identity 2 : ...".
         int iSubjCount = 1;
         int rSubjCount = 1;
         
         for (Iterator<Subject> i = subjects.iterator(); i.hasNext();)
         {
            Subject thisSubj = i.next();

            String subjectCategory = thisSubj.getSubjectCategory();

            List<Attribute> subjAttrs = thisSubj.getAttributes();

            for (Iterator<Attribute> j = subjAttrs.iterator(); j.hasNext();)
            {
               Attribute thisAttr = j.next();
               
               //Let's get the attribute id of thisAttr
               String thisAttrId = thisAttr.getAttributeId();
               
               Object thisAttrValue = thisAttr.getValue();

               // Access-subject attributes are always recorded, even when empty. An empty or null
               // value is recorded as "unauthenticated user".
               if (subjectCategory.equals(Request.ACCESS_SUBJECT))
               {
                  String identityValue = "unauthenticated user";

                  if( thisAttrValue != null && !thisAttrValue.equals(""))
                  {
                     identityValue = thisAttrValue.toString();

                     if( thisAttrId.equals("urn:oasis:names:tc:xacml:1.0:subject:group-id") )
                     {
                        event.setGroupSubject(true);
                        event.setUserAppGroupName(identityValue);

                        // Use the group as the subject only if no user has been set
                        if( !event.isUserSubject() )
                           event.setSubject(identityValue);
                     }
                     else if( thisAttrId.equals("urn:oasis:names:tc:xacml:1.0:subject:subject-id") )
                     {
                        event.setUserSubject(true);
                        event.setUserAppUserName(identityValue);
                        event.setSubject(identityValue);
                     }
                  }

                  StringBuffer identifyBuffer = new StringBuffer( 1024 );
                  identifyBuffer.append( "Access Identity" );
                  identifyBuffer.append(" ");
                  identifyBuffer.append( accessIdCount++ );
                  identifyBuffer.append(" : ");
                  identifyBuffer.append( thisAttrId );
                                               
                  event.getContextsMap().put(identifyBuffer.toString(), identityValue );
               }
               else if (subjectCategory.equals("urn:oasis:names:tc:xacml:1.0:subject-category:intermediary-subject"))
               {
                  // Empty intermediary and recipient attributes are dropped instead of being
                  // recorded with a placeholder.
                  if( thisAttrValue != null && !thisAttrValue.equals(""))
                  {

                     StringBuffer identifyBuffer = new StringBuffer( 1024 );
                     identifyBuffer.append( "Intermediary Subject" );
                     identifyBuffer.append(" ");
                     identifyBuffer.append( iSubjCount++ );
                     identifyBuffer.append(" : ");
                     identifyBuffer.append( thisAttrId );

                     event.getContextsMap().put(identifyBuffer.toString(), thisAttrValue );

                     continue;
                  }
               }
               else if( subjectCategory.equals( "urn:oasis:names:tc:xacml:1.0:subject-category:requesting-machine" ))
               {
                  // Requesting-machine attributes fill in the source component ID, with IDs
                  // compared case-insensitively. Empty values and unrecognised IDs are not
                  // recorded.
                  if( thisAttrValue != null && !thisAttrValue.equals(""))
                  {
                     if( thisAttrId.equalsIgnoreCase("http://rtss.tscc.ibm.com/audit/component") )
                     {
                        source.setComponentAppName(thisAttrValue.toString());
                        source.setComponent(thisAttrValue.toString());
                        continue;
                     } 
                     if( thisAttrId.equalsIgnoreCase("urn:oasis:names:tc:xacml:1.0:subject:subject-id") )
                     {
                        source.setSubComponent(thisAttrValue.toString());
                        continue;
                     }
                     else if( thisAttrId.equalsIgnoreCase("http://rtss.tscc.ibm.com/audit/componentIdType") )
                     {
                        source.setComponentIdType(thisAttrValue.toString());
                        continue;
                     }
                     else if( thisAttrId.equalsIgnoreCase("http://rtss.tscc.ibm.com/audit/componentType") )
                     {
                        source.setComponentType(thisAttrValue.toString());
                        continue;
                     }
                     else if( thisAttrId.equalsIgnoreCase("http://rtss.tscc.ibm.com/audit/ipAddress") )
                     {
                        // The IP address and the remote host both set the source location, so
                        // whichever is visited last decides the location and its type.
                        source.setComponentLocation(thisAttrValue.toString());
                        source.setComponentLocationType("ipAddress");
                        continue;
                     }
                     else if( thisAttrId.equalsIgnoreCase("http://rtss.tscc.ibm.com/audit/remoteHost") )
                     {
                        source.setComponentLocation(thisAttrValue.toString());
                        source.setComponentLocationType("hostname");
                        continue;
                     }
                     else if( thisAttrId.equalsIgnoreCase("http://rtss.tscc.ibm.com/audit/executionEnvironment") )
                     {
                        event.getContextsMap().put("Requesting Subject Environment", thisAttrValue );
                        
                        continue;
                     }
                  }
               }
               else if( subjectCategory.equals("urn:oasis:names:tc:xacml:1.0:subject-category:recipient-subject"))
               {
                  if( thisAttrValue != null && !thisAttrValue.equals(""))
                  {

                     StringBuffer identifyBuffer = new StringBuffer( 1024 );
                     identifyBuffer.append("Recipient Subject");
                     identifyBuffer.append(" ");
                     identifyBuffer.append(rSubjCount++);
                     identifyBuffer.append(" : ");
                     identifyBuffer.append(thisAttrId);

                     event.getContextsMap().put(identifyBuffer.toString(), thisAttrValue );

                     continue;
                  }
               }
               else 
               {
                  // Subjects of any other category are audited like access subjects, but they
                  // never set the user or group flags. They set the subject only when no user has
                  // been seen.
                  String identityValue = "unauthenticated user";

                  if( thisAttrValue != null && !thisAttrValue.equals("") )
                     identityValue = thisAttrValue.toString();

                  if( !event.isUserSubject() )
                     event.setSubject(identityValue);
   
                  StringBuffer identifyBuffer = new StringBuffer( 1024 );
                  identifyBuffer.append("Access Identity");
                  identifyBuffer.append(" ");
                  identifyBuffer.append(accessIdCount++);
                  identifyBuffer.append(" : ");
                  identifyBuffer.append(thisAttrId);
                                               
                  event.getContextsMap().put(identifyBuffer.toString(), identityValue );
               }
            } // Subject Iterator 
         } // Subject Collection
      }
   }

   private void handleResources( Request request, IAuditEvent event )
   {
      List<Resource> resources = request.getResources();

      if( resources != null && !resources.isEmpty() )
      {
         event.setResourcesList(new ArrayList<>());

         for (Iterator<Resource> i = resources.iterator(); i.hasNext();)
         {
            Resource thisResource = i.next();

            List<Attribute> resourceAttrs = thisResource.getAttributes();

            if (resourceAttrs != null && !resourceAttrs.isEmpty())
            {
               // Each resource gets its own attribute map, keyed by attribute ID, so duplicate IDs
               // within one resource keep the last value.
               event.setResourceAttrs(new TreeMap<>());

               for (Iterator<Attribute> j = resourceAttrs.iterator(); j.hasNext();)
               {
                  Attribute thisAttribute = j.next();

                  // With several resources, the last resource-id seen becomes the name in the
                  // policy.
                  if( thisAttribute.getAttributeId().equals( "urn:oasis:names:tc:xacml:1.0:resource:resource-id" ))              
                     event.setResourceInfoNameInPolicy(thisAttribute.getValue().toString());

                  String attrString = thisAttribute.getAttributeId();

                  AuditAttribute thisAuditAttr = new AuditAttribute(
                           attrString, thisAttribute.getValue());

                  event.getResourceAttrs().put(attrString, thisAuditAttr);
               }
               
               event.getResourcesList().add(event.getResourceAttrs());
            }
            
            
         }

      }
   }

   private void handleAccessDecision( 
      IAuditEvent event, Decision decision, boolean isConditional) 
   {
      if( decision == null )
         return;

      if( event != null )
      {
         // We need to look at any obligations
         if( Decision.PERMIT.equals(decision) && isConditional )
            event.setAccessDecision("ConditionalPermit");
         else
            event.setAccessDecision( decision.getResult());

         // If this is neither a Permit nor a Deny there is nothing else to do here
         if( !decision.equals(Decision.PERMIT)
               && !decision.equals(Decision.DENY)) 
         {
            return;
         }

         if( decision.equals(Decision.DENY)) 
            event.setDenied(true);
      }
   }

   /**
    * This method should look for any of the DAZ obligations that include Audit Authz information. 
    * @param event
    * @param obligations
    * @param context
    * @param responseDecision
    * @throws ObligationHandlerException
    *          must be thrown to indicate that the handler failed in processing the 
    *          obligation or decided that this request cannot succeed
    */
   private void handleObligations( 
         IAuditEvent event, 
         List<Obligation> obligations, 
         Request context,
         boolean responseDecision) throws ObligationHandlerException 
   {  
      // If there are no obligations to handle return immediately.
      if( obligations == null || obligations.isEmpty() )
         return;

      for( Iterator<Obligation> i = obligations.iterator(); i.hasNext(); ) 
      {
         Obligation thisObligation = i.next();

         String obligationString = thisObligation.getObligationId();

         // Anything under either audit prefix is taken over by this branch and never reaches a
         // custom handler. Only the Rule, Finder and ExternalRule IDs (case-insensitive) are
         // recorded in the event. Other audit IDs are still removed unless audit obligations are
         // kept.
         if( obligationString.startsWith("urn:ibm:xacml:2.0:obligation:audit") ||  
             obligationString.startsWith("http://rtss.tscc.ibm.com/audit/obligation/") )
         {
            if( _logger.isLoggable(Level.FINEST) )
            {
               StringBuffer traceBuffer = new StringBuffer( 1024 );
               traceBuffer.append( "Found audit obligation '" );
               traceBuffer.append( obligationString );
               traceBuffer.append("'");

               _logger.log(Level.FINEST, traceBuffer.toString() );
            }
            
            /*
             * urn:ibm:xacml:2.0:obligation:audit    could be Finder/Rule
             */
            List<AttributeAssignment> attrAssignments = thisObligation.getAttributeAssignments();

            if( attrAssignments != null && !attrAssignments.isEmpty() )
            {
               if( obligationString.equalsIgnoreCase("urn:ibm:xacml:2.0:obligation:audit:Rule") )
               {
                  if( event != null )
                  {
                     TreeMap<String,Object> thisAttrMap = new TreeMap<String,Object>();
                     
                     for( Iterator<AttributeAssignment> j = attrAssignments.iterator(); j.hasNext(); ) 
                     {
                        AttributeAssignment thisAttrAssignment = j.next(); 

                        // reason (effective Rule: ruleId)
                        if( thisAttrAssignment.getAttributeID().equalsIgnoreCase("urn:ibm:xacml:2.0:obligation:audit:Rule:RuleId"))
                        {
                           StringBuffer reason = new StringBuffer( 1024 );
                           reason.append("Effective Rule ID : ");
                           reason.append( thisAttrAssignment.getValue().toString());
                           
                           // If several Rule obligations carry a RuleId, the last one processed
                           // sets the decision reason.
                           event.setAccessDecisionReason(reason.toString());
                        }
                        
                        AuditAttribute thisAuditAttr = new AuditAttribute( 
                           thisAttrAssignment.getAttributeID(), thisAttrAssignment.getValue());

                        thisAttrMap.put(thisAttrAssignment.getAttributeID(), thisAuditAttr );
                     }
                     
                     if( event.getRuleObligationsList() == null )
                        event.setRuleObligationsList(new ArrayList<>());
                     
                     event.getRuleObligationsList().add(thisAttrMap);
                     
                  }
                  
               }
               else if( obligationString.equalsIgnoreCase("urn:ibm:xacml:2.0:obligation:audit:Finder") )
               {
                  // Parse and create a new audit attribute into the map. 
                  if( event != null )
                  {
                     TreeMap<String,Object> thisAttrMap = new TreeMap<String,Object>();
                     
                     for( Iterator<AttributeAssignment> j = attrAssignments.iterator(); j.hasNext(); ) 
                     {
                        AttributeAssignment thisAttrAssignment = j.next(); 

                        AuditAttribute thisAuditAttr = new AuditAttribute( 
                           thisAttrAssignment.getAttributeID(), 
                              thisAttrAssignment.getValue());

                        thisAttrMap.put(thisAttrAssignment.getAttributeID(), thisAuditAttr );
                     }
                     
                     if( event.getFinderObligationsList() == null )
                        event.setFinderObligationsList(new ArrayList<>());
                     
                     event.getFinderObligationsList().add(thisAttrMap);
                  }                  
               }
               else if( obligationString.equalsIgnoreCase("http://rtss.tscc.ibm.com/audit/obligation/ExternalRule") )
               {
                  // Parse and create a new audit attribute into the map.              
                  if( event != null )
                  {
                     TreeMap<String,Object> thisAttrMap = new TreeMap<String,Object>();
                     
                     for( Iterator<AttributeAssignment> j = attrAssignments.iterator(); j.hasNext(); ) 
                     {
                        AttributeAssignment thisAttrAssignment = j.next(); 

                        AuditAttribute thisAuditAttr = new AuditAttribute( 
                           thisAttrAssignment.getAttributeID(), 
                              thisAttrAssignment.getValue());

                        thisAttrMap.put(thisAttrAssignment.getAttributeID(), thisAuditAttr );
                     }
                     
                     if( event.getExtRuleObligationsList() == null )
                        event.setExtRuleObligationsList(new ArrayList<>());
                     
                     event.getExtRuleObligationsList().add(thisAttrMap);
                  }                  
               }
            }
            
            // If we are keeping the audit obligations, do not remove them.
            if (!_keepAuditObligations)
            {
               // We remove this obligation from the list.
               i.remove();
            }
         }
         else if(  ObligationHandlerManager.getInstance().hasHandler( obligationString ))
         {
            IObligationHandler handler =
               ObligationHandlerManager.getInstance().getHandler(obligationString);
            
            // Assignments are flattened into a map keyed by attribute ID, so when two assignments
            // share an ID only the last value reaches the handler.
            Map<String, Object> attributes = 
               new HashMap<String, Object>(thisObligation.getAttributeAssignments().size());
            
            for(AttributeAssignment thisAttr: thisObligation.getAttributeAssignments())
               attributes.put(thisAttr.getAttributeID(), thisAttr.getValue());
            
            try
            {
               if( _logger.isLoggable( Level.FINEST ))
               {
                  _logger.log(Level.FINEST, new StringBuilder(
                                "Policy has obligation '").append(obligationString)
                                    .append("'; ").append("calling the handler '")
                                    .append(handler.getClass().getName()).append("'").toString());
               }
               
               /*
                * If the handler modifies the attributes, we will need to
                * replace the attribute assignments of the obligation.
                */
               long preAttributeHash = attributes.hashCode();

               // The handler may change the map in place. When it returns true the obligation
               // counts as fulfilled and is removed from the response. When it returns false the
               // obligation stays and goes back to the caller.
               boolean handled = handler.handleObligation(
                  obligationString, 
                  attributes,
                  new DelegatedRequestContext(context),
                  responseDecision);
               
               long postAttributeHash = attributes.hashCode();
               
               if( _logger.isLoggable( Level.FINEST ))
               {
                  _logger.log(Level.FINEST, new StringBuilder( 
                   "Handler returned - " ).append(handled).toString());
               }
               
               // Now replace the obligation attribute assignments.
               if( preAttributeHash != postAttributeHash )
               {
                  _logger.finest("Attributes have been modified by handler.");

                  thisObligation.getAttributeAssignments().clear();

                  for(  Map.Entry<String, Object> thisAttribute : attributes.entrySet()) 
                  {
                     // A collection value becomes one assignment per element under the same ID.
                     // For example, {"role": ["a","b"]} turns into two "role" assignments.
                     if( thisAttribute.getValue() instanceof Collection<?> )
                     {
                        Collection<?> attrValues =
                           (Collection<?>) thisAttribute.getValue();

                        for (Object thisValue : attrValues)
                        {
                           Attribute tempAttr = _reqFactory.createAttribute(
                                 thisAttribute.getKey(), 
                                 thisValue );

                            AttributeAssignment aa = new AttributeAssignment(
                               tempAttr.getAttributeId(), 
                               tempAttr.getDataType(), 
                               tempAttr.getValue());

                            // Add the attribute to the list
                            thisObligation.getAttributeAssignments().add(aa);
                        }
                     }
                     else
                     {
                         Attribute tempAttr = _reqFactory.createAttribute( 
                            thisAttribute.getKey(), thisAttribute.getValue());

                        AttributeAssignment aa = new AttributeAssignment(
                           tempAttr.getAttributeId(), 
                           tempAttr.getDataType(), 
                           tempAttr.getValue());

                        // Add the attribute to the list
                        thisObligation.getAttributeAssignments().add(aa);
                     }
                  }
               }
               
               // If the custom handler is able to handle this obligation, we need to remove it from the
               //   list so it is not returned to the client.
               if (handled)
               {
                  i.remove();
               }
               else
               {
                  if( _logger.isLoggable(Level.FINE))
                  {
                     _logger.log(Level.FINE, new StringBuilder("The Obligation Handler class ")
                                   .append(handler.getClass().getName())
                                   .append(" returned a value of FALSE for the passed in obligation ID ")
                                   .append(obligationString)
                                   .append(". The obligation will be returned to the Policy Enforcement Point.").toString());
                  }
               }

               // Add the obligation information to the audit record
               if( event != null )
               {
                  // The audit record uses the assignments as they are after the handler ran and
                  // after any rebuild. It is written whether or not the handler claimed the
                  // obligation.
                  _logger.finest("Adding obligation handled information to audit record.");
                  
                  TreeMap<String,Object> thisAttrMap = new TreeMap<String,Object>();
                  
                  thisAttrMap.put("ObligationIdentifier",
                     new AuditAttribute("ObligationId", obligationString));
                  
                  for(Iterator<AttributeAssignment> j = thisObligation.getAttributeAssignments().iterator(); j.hasNext(); ) 
                  {
                     AttributeAssignment thisAttrAssignment = j.next(); 

                     AuditAttribute thisAuditAttr = new AuditAttribute( 
                        thisAttrAssignment.getAttributeID(), thisAttrAssignment.getValue());

                     thisAttrMap.put(thisAttrAssignment.getAttributeID(), thisAuditAttr );
                  }
                  
                  if( event.getHandledObligationsList() == null )
                     event.setHandledObligationsList(new ArrayList<>());
                  
                  event.getHandledObligationsList().add(thisAttrMap);
               }
            }
            catch(ObligationHandlerException e) 
            {
               String msg = MsgUtil.getString(
                  SecurityAuthzMessages.class.getName(), 
                  "AUTHZ_OBL_HANDLER_ERROR", 
                  new Object[]{obligationString, e.getMessage()});

               _logger.log(Level.SEVERE, msg, e);

               // Any handler failure, checked or not, comes out as ObligationHandlerException.
               // This stops the loop, so obligations after this one are neither handled nor
               // removed, and the second loop below does not run.
               throw new ObligationHandlerException(msg, e);
            }
            catch( Exception e )
            {
               String msg = MsgUtil.getString(
                  SecurityAuthzMessages.class.getName(), 
                  "AUTHZ_OBL_HANDLER_ERROR", 
                  new Object[]{obligationString, e.getMessage()});

               _logger.log(Level.SEVERE, msg, e);

               throw new ObligationHandlerException(msg, e);
            }
         } // SPI obligation handling

      } // Finish looping through the obligations
         
      // Finally, loop back and just record what is being returned for audit
      for( Iterator<Obligation> i = obligations.iterator(); i.hasNext(); )
      {
         Obligation thisObligation = i.next(); 
         
         String obligationString = thisObligation.getObligationId();

         // Add the obligation information to the audit record
         if( event != null )
         {
            _logger.finest("Adding obligation handled information to audit record.");
            
            TreeMap<String,Object> thisAttrMap = new TreeMap<String,Object>();
            
            thisAttrMap.put("ObligationIdentifier",
               new AuditAttribute("ObligationId", obligationString));
            
            for(Iterator<AttributeAssignment> j = thisObligation.getAttributeAssignments().iterator(); j.hasNext(); ) 
            {
               AttributeAssignment thisAttrAssignment = j.next(); 

               AuditAttribute thisAuditAttr = new AuditAttribute( 
                  thisAttrAssignment.getAttributeID(), thisAttrAssignment.getValue());

               thisAttrMap.put(thisAttrAssignment.getAttributeID(), thisAuditAttr );
            }
            
            if( event.getReturnedObligationsList() == null )
               event.setReturnedObligationsList(new ArrayList<>());
            
            event.getReturnedObligationsList().add(thisAttrMap);
         }
      }

   }
   
   /* (non-Javadoc)
    * 
    * @see com.ibm.tscc.rtss.spif.authz.IAuthzRuntimeService#evaluateSAML(org.w3c.dom.Element)
    */
   public Element evaluateSAML( Element samlRequest ) throws RTSSException
   {
      // Get the appropriate token handler
      ITokenHandler tokenHandler = TokenHandlerFactory.getHandler(samlRequest.getNamespaceURI());
      
      // The handler is chosen by the namespace of the SAML query element. An unknown namespace is
      // rejected before any XACML processing.
      if (tokenHandler == null)
      {
         String msg = MsgUtil.getString(
            SecurityAuthzMessages.class.getName(), 
            "NO_NS_HANDLER_FOR_SAML_QUERY", 
            new Object[] { samlRequest.getNamespaceURI() });
         
         GeneralRTSSException e = new GeneralRTSSException(msg);
         _logger.logp(Level.SEVERE, this.getClass().getName(), 
            "evaluateSAML()", msg);
         _logger.logp(Level.FINER, this.getClass().getName(), 
             "evaluateSAML()", msg, e );

         throw e;
      }
      
      Element xacmlElement = tokenHandler.extractRequest(samlRequest);
      
      if (xacmlElement == null)
      {
         String msg = MsgUtil.getString(
            SecurityAuthzMessages.class.getName(), "NO_XACML_REQ_IN_SAML_QUERY" );

         GeneralRTSSException e = new GeneralRTSSException(msg);
         _logger.logp(Level.SEVERE, this.getClass().getName(), 
            "evaluateSAML()", msg);
         _logger.logp(Level.FINER, this.getClass().getName(), 
            "evaluateSAML()", msg, e );

         throw e;
      }
      
      // Process the element with the appropriate method.
      Element responseElem = evaluateXACML((SOAPElement) xacmlElement);
      
      // Now call the tokenHandler to build the response.
      Element tokenResponse = tokenHandler.buildResponse(responseElem, samlRequest);
      
      return tokenResponse;
   }

   public Element evaluateXACML(Element xacmlRequest) throws RTSSException
   {
      Request request = parseRequest(xacmlRequest);

      String contextId = getContextId(request);

      // The client address is added before evaluation, so both policies and the audit record of
      // the requesting machine can see it.
      addClientAddress(request);

      Response response = (Response) evaluate(contextId, request);
      
      Element responseElem = serializeResponse(response);

      return responseElem;
   }

   /* (non-Javadoc)
    * 
    * @see com.ibm.tscc.rtss.spif.authz.IAuthzRuntimeService#evaluateEntitlements(org.w3c.dom.Element)
    */
   public Element evaluateEntitlements( Element entitlementRequestElem)
      throws RTSSException
   {
      EntitlementRequest entitlementRequest = parseEntitlementRequest(entitlementRequestElem);
         
      Request request = entitlementRequest.getRequest();
      
      String contextid = getContextId(request);

      addClientAddress(request);
      
      EntitlementResponse entitlementResponse = (EntitlementResponse) getEntitlements(contextid, entitlementRequest);
      
      Element responseElem = serializeEntitlementResponse(entitlementResponse);
      
      return responseElem;
   }

   private Element serializeEntitlementResponse(
      EntitlementResponse entitlementResponse) throws AuthzException
   {
      Element retVal = null;
      try
      {
         retVal = _reqFactory.serializeEntitlementResponse(entitlementResponse);
      }
      catch(XACMLProcessingException e)
      {
         throw new AuthzException( e );
      }

      return retVal;
   }
 
   private EntitlementRequest parseEntitlementRequest(Element entitlementRequest)
      throws AuthzException 
   {
      EntitlementRequest retVal = null;
      try
      {
         retVal = _reqFactory.createEntitlementRequest(entitlementRequest);
      }
      catch(Exception ex)
      {
         String error = "An error occured while parsing the incoming XACML request.";
         throw new AuthzException(error, ex);
      }
      return retVal;
   }
   
   private String getContextId(Request request) throws RTSSException
   {
      String retval=null;
      String contextId = null;

      List<Attribute> contextAttrs = request.getEnvironmentAttributes(
            "ContextId", 
            "http://www.w3.org/2001/XMLSchema#string", 
            "http://security.tivoli.ibm.com/policy/distribution");
         
      if(! contextAttrs.isEmpty())
      {         
         // Only the first ContextId attribute is used, and its value must be a String or the cast
         // fails.
         Attribute firstAttr = contextAttrs.iterator().next();         
      
         contextId = (String)firstAttr.getValue();
         retval = contextId;
      }
      else
      {
         contextId  = WSAddressingHandler.getContextFromMessageHeader();

         if (contextId != null)
         {
            retval = contextId;
         }
      }
     
      // Context precedence is the ContextId environment attribute first, then the WS-Addressing
      // header, and finally the configured default.
      if (retval == null)
      {
         _logger.finest("Acquiring read lock to access authorization default context");

         // _defaultContext is reassigned by startup under the write lock during a reload, so it is
         // read here under the read lock.
         Lock locker = _refreshRWLock.readLock();
         locker.lock();

         try
         {
            // With no context in the request, no header and no default configured, the request is
            // rejected instead of being evaluated under a null context.
            if (_defaultContext == null)
            {
               String msg = MsgUtil.getString(
                  SecurityAuthzMessages.class.getName(), 
                  "NO_XACML_DEFAULT_CONTEXT");
               
               GeneralRTSSException e = new GeneralRTSSException(msg);
               
               _logger.logp(Level.SEVERE, this.getClass().getName(), "getContextId", msg);
               _logger.logp(Level.FINER, this.getClass().getName(),"getContextId", msg, e);
               
               throw e;
            }
            
            retval = _defaultContext;
         }
         finally
         {
            locker.unlock();
            _logger.finest("Released read lock to access authorization default context");
         }
      }
      
      return retval;
   }
   
   private void addClientAddress(Request r)
   {
      MessageContext mc = MessageContext.getCurrentThreadsContext();

      // Addresses are added only when the current thread is serving a SOAP call with an HTTP
      // servlet request. Other callers get no extra attributes.
      if( mc != null  
          && mc instanceof SOAPMessageContext )
      {
         SOAPMessageContext smc = (SOAPMessageContext)mc;

         HttpServletRequest hsp = (HttpServletRequest)smc.
            getProperty("transport.http.servletRequest");

         if( hsp != null )
         {
            String remoteAddr = hsp.getRemoteAddr();

            String remoteHost = hsp.getRemoteHost();

            if( _logger.isLoggable(Level.FINEST))
            {
               _logger.log( Level.FINEST, 
                  new StringBuilder( "Remote address is '" ).
                  append(remoteAddr).append("'").toString());
               _logger.log( Level.FINEST, 
               new StringBuilder( "Remote host is '" ).
               append(remoteHost).append("'").toString());
            }
            
            Subject requestingMachine = null;
            
            // The first existing requesting-machine subject is reused, and one is created only
            // when none exists. The address attributes are appended to whatever it already holds.
            for( Subject thisSubj : r.getSubjects() )
            {
               if("urn:oasis:names:tc:xacml:1.0:subject-category:requesting-machine".
                  equals(thisSubj.getSubjectCategory()))
               {
                  requestingMachine = thisSubj;
                  break;
               }
            }
            
            if( requestingMachine == null )
            {
               requestingMachine = new Subject(
                  "urn:oasis:names:tc:xacml:1.0:subject-category:requesting-machine");
               r.addSubject( requestingMachine );
            }
            
            try
            {
               Attribute remoteIpAttr = new Attribute(
                  "http://rtss.tscc.ibm.com/audit/ipAddress", 
                  "urn:oasis:names:tc:xacml:2.0:data-type:ipAddress", 
                  new XACMLIPAddress( remoteAddr ));
               
               requestingMachine.addAttribute(remoteIpAttr);

               Attribute remoteHostAttr = new Attribute(
                  "http://rtss.tscc.ibm.com/audit/remoteHost", 
                  "urn:oasis:names:tc:xacml:2.0:data-type:dnsName", 
                  new XACMLDNSName( remoteHost ));
               
               requestingMachine.addAttribute(remoteHostAttr);
            }
            catch (Exception e)
            {
               _logger.log( Level.SEVERE, e.getLocalizedMessage());
               
               String message = MsgUtil.getString(
                  SecurityAuthzMessages.class.getName(),
                  "AUTHZ_ADD_REMOTE_WEB_CLIENT_FAILED"); 

               _logger.log(Level.FINEST, message, e);
               
               _logger.log(Level.WARNING, message);
            }
         }
      }
   }
}
