package com.ibm.tscc.rtss.argus;

import com.ibm.sec.authz.xacml.provider.Attribute;
import com.ibm.sec.authz.xacml.provider.RequestContext;
import com.ibm.tscc.rtss.common.util.XMLUtil;
import com.ibm.tscc.rtss.distributed.DistributedMap;
import com.ibm.tscc.rtss.distributed.DistributedMapFactory;
import com.ibm.tscc.rtss.distributed.InvalidMapException;
import com.ibm.tscc.rtss.distributed.LocalDistributedMap;
import com.ibm.tscc.rtss.exception.RTSSException;
import com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages;
import com.ibm.tscc.rtss.protocols.saml.assertion.ProtocolViolationException;
import com.ibm.tscc.rtss.protocols.saml.assertion.SamlAssertion;
import com.ibm.tscc.rtss.protocols.saml.assertion.SamlAttribute;
import com.ibm.tscc.rtss.protocols.saml.assertion.SamlAttributeStatement;
import com.ibm.tscc.rtss.protocols.saml.assertion.SamlConditions;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.sts.IRequestSecurityToken;
import com.ibm.tscc.rtss.spif.sts.IRequestSecurityTokenResponse;
import com.ibm.tscc.rtss.spif.sts.ISTSRequest;
import com.ibm.tscc.rtss.spif.sts.ISTSResponse;
import com.ibm.tscc.rtss.spif.sts.ISTSRuntimeProvider;
import com.ibm.tscc.rtss.spif.sts.ISTSRuntimeService;
import com.ibm.tscc.rtss.spif.sts.IStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * STSAttributeFinder is an XACML PIP (Policy Information Point).  It obtains subject 
 * attributes from a security token service (STS).
 */
public class STSAttributeFinder extends AbstractAttributeFinder
{
  public final String STSAttributeFinder_java_sourceCodeID = "$Id: %Z%%M% %I% %W% %G% %U% $";

  public static final String STSAttributeFinder_java_copyright ="Licensed Materials - Property of Example Corp\n"  
          + "5724-S24\n"
          + "(C) Copyright Example Corporation 2009. All Rights Reserved.\n"
          + "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"
          + "restricted by GSA ADP Schedule Contract with Example Corp.\n";
  
  public static final Logger _logger = Logger.getLogger(STSAttributeFinder.class.getName());

  public static final String TOKEN_ATTRIBUTE_NAME =
    "http://security.tivoli.ibm.com/attributes/subject/authenticationToken";

  // supported properties
  public static final String PROP_ENABLED = "enabled";
  public static final String PROP_CACHE_DEFAULT_TIME_TO_LIVE = "stssearch.cache.defaultTimeToLive";
  public static final String PROP_CACHE_MAX_TIME_TO_LIVE = "stssearch.cache.maxTimeToLive";

  // STS request properties
  public static final String PROP_APPLIES_TO = "stssearch.chain.appliesTo";
  public static final String PROP_ISSUER = "stssearch.chain.issuer";
  public static final String PROP_REQUEST_TYPE = "stssearch.chain.requestType";
  public static final String PROP_STS_CONFIG_ID = "stssearch.configuration";

  // distributed map instance name  
  private static String MAP_INSTANCE = "rtss/distributedmaps/stsattrs";
  
  // check frequency of the local map
  private static long CHECK_FREQ = 10 * 1000;
  
  // defaults
  private static int DEFAULT_PRIORITY = 1;
  private static String DEFAULT_TIME_TO_LIVE = "300"; // 5 minutes
  private static String DEFAULT_MAX_TIME_TO_LIVE = "600"; // 10 minutes
  
  /** Name of this PIP. */
  private String pipName = null;
  
  /** PIP enabled state, default is false (dark). */
  private boolean enabled = false;
  
  // STS request properties
  private String stsAppliesTo = null;
  private String stsIssuer = null;
  private String stsRequestType = null;
  private String stsConfigId = null;
  private int defaultTimeToLive = 0;
  private int maxTimeToLive = 0;

  /** Distributed map for storing the attribute cache. */
  private DistributedMap attrCache = null;

  
  /** 
   * Thread-local set of attribute ids to detect recursions of attribute retrieval.
   * 
   * If recursion is detected, the PIP has determined that assertion of one of its
   * own attributes is necessary to retrieve that same attribute, and the
   * attribute request is declined.  
   * 
   * There is a collection of strings instead of a single string in order to support recursive
   * requests for different attributes. 
   */
  private ThreadLocal<Set<String>> _recursionProtection = new ThreadLocal<Set<String>>();
  
  /**
   * The constructor for this class.
   * 
   * @param props configuration information for this PIP.
   */
  public STSAttributeFinder(Properties props)
  {
    super();
    setup(props);
  }

  private void setup(Properties props)
  {
    // get the name of this PIP
    pipName = props.getProperty("$pipName");
    
    // get the enabled state of the PIP; the default state is 'dark'
    String enabledString = props.getProperty(PROP_ENABLED);
    
    if (_logger.isLoggable(Level.FINEST))
    {
      _logger.log(Level.FINEST, 
      new StringBuilder("STSAttributeFinder: ").append(pipName).append(": enabled=").append(enabledString).toString());
    }
          
    // Boolean.valueOf gives true only for "true" in any case. A missing or other value leaves the
    // PIP disabled and skips all further configuration.
    Boolean enabledState = Boolean.valueOf(enabledString);
    
    // configure the PIP if it is enabled
    this.enabled = false;
    if (enabledState)
    {
      // get the STS configuration properties
      stsAppliesTo = getProperty(props, PROP_APPLIES_TO);
      stsIssuer = getProperty(props, PROP_ISSUER);
      stsRequestType = getProperty(props, PROP_REQUEST_TYPE);
      stsConfigId = getProperty(props, PROP_STS_CONFIG_ID);

      // get the cache ttl properties
      defaultTimeToLive = getIntProperty(props, PROP_CACHE_DEFAULT_TIME_TO_LIVE, 
          DEFAULT_TIME_TO_LIVE);
      maxTimeToLive = getIntProperty(props, PROP_CACHE_MAX_TIME_TO_LIVE, 
          DEFAULT_MAX_TIME_TO_LIVE);
      
      // validate the STS request configuration
      if (stsRequestType == null || 
          (stsIssuer == null && stsAppliesTo == null))
      {
        String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
          "AUTHZ_STS_ATTRFINDER_CHAIN_INFO_INVALID");
        _logger.log(Level.SEVERE, error);
        throw new RuntimeException(error);
      }
      
      if (stsConfigId == null)
      {
        String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
          "AUTHZ_STS_ATTRFINDER_CONFIG_MISSING", new Object[]{PROP_STS_CONFIG_ID});
        _logger.log(Level.SEVERE, error);
        throw new RuntimeException(error);
      }

      // now get a map to be able to cache sts tokens and associated values
      DistributedMapFactory mFactory = DistributedMapFactory.getInstance();
      try
      {
        List<String> bundleNames = new ArrayList<String>();
        bundleNames.add("com.ibm.tscc.rtss.authz");
        // The map is cleared so this PIP starts with no cached token entries.
        attrCache = mFactory.getMapInstance(MAP_INSTANCE, null, bundleNames);
        attrCache.clear();  // clear the cache
      }
      catch (InvalidMapException e)
      {
        _logger.log(Level.FINE, "Couldn't get dMap; using local attrCache");
        // Without a distributed map, caching still works through a local map checked every
        // CHECK_FREQ (10 * 1000).
        attrCache = new LocalDistributedMap(CHECK_FREQ);
      }
      
      // enabled becomes true only after validation and cache setup succeed. Any earlier failure
      // leaves it false or ends the constructor with an exception.
      this.enabled = enabledState;
    }
    
  }
  
  /* (non-Javadoc)
   * @see com.ibm.tscc.rtss.argus.AbstractAttributeFinder#hasActionAttributes(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public boolean hasActionAttributes(String attributeId, String dataType, String issuer)
  {
    return false;
  }

  /* (non-Javadoc)
   * @see com.ibm.tscc.rtss.argus.AbstractAttributeFinder#hasEnvironmentAttributes(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public boolean hasEnvironmentAttributes(String attributeId, String dataType, String issuer)
  {
    return false;
  }

  /* (non-Javadoc)
   * @see com.ibm.tscc.rtss.argus.AbstractAttributeFinder#hasResourceAttributes(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public boolean hasResourceAttributes(String attributeId, String dataType, String issuer)
  {
    return false;
  }

  /* (non-Javadoc)
   * @see com.ibm.tscc.rtss.argus.AbstractAttributeFinder#hasSubjectAttributes(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public boolean hasSubjectAttributes(String attributeId, String dataType, String issuer, String subjectCategory)
  {
    if (_logger.isLoggable(Level.FINEST))
    {
      _logger.log(Level.FINEST,
                  new StringBuilder("hasSubjectAttributes: 'attributeId=")
                    .append(attributeId)
                    .append(" datatype=")
                    .append(dataType)
                    .append(" ,issuer=")
                    .append(issuer)
                    .toString());
    }
    // All four conditions must hold. enabled is true only after setup completed, and a non-null
    // issuer must equal pipName.
    boolean retVal = this.enabled 
             && (issuer == null || pipName.equals(issuer)) 
             && !TOKEN_ATTRIBUTE_NAME.equals(attributeId)
             && !detectRecursion(attributeId);

    _logger.finest(new StringBuilder("hasSubjectAttributes return: ").append(retVal).toString());
    return retVal;
    
  }

  /* (non-Javadoc)
   * @see com.ibm.tscc.rtss.argus.AbstractAttributeFinder#getActionAttributes(com.ibm.sec.authz.xacml.provider.RequestContext, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public List<Attribute> getActionAttributes(RequestContext request, String attributeId, String dataType,
      String issuer)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see com.ibm.tscc.rtss.argus.AbstractAttributeFinder#getEnvironmentAttributes(com.ibm.sec.authz.xacml.provider.RequestContext, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public List<Attribute> getEnvironmentAttributes(RequestContext request, String attributeId, String dataType,
      String issuer)
  {
    return null;
  }


  /* (non-Javadoc)
   * @see com.ibm.tscc.rtss.argus.AbstractAttributeFinder#getResourceAttributes(com.ibm.sec.authz.xacml.provider.RequestContext, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public List<Attribute> getResourceAttributes(RequestContext request, String attributeId, String dataType,
      String issuer)
  {
    return null;
  }
    
  
  /* (non-Javadoc)
   * @see com.ibm.tscc.rtss.argus.AbstractAttributeFinder#getSubjectAttributes(com.ibm.sec.authz.xacml.provider.RequestContext, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public final List<Attribute> getSubjectAttributes(RequestContext request, String attributeId, String dataType,
                                                    String issuer, String subjectCategory)
  {
    if (_logger.isLoggable(Level.FINEST))
    {
      _logger.log(Level.FINEST,
                  new StringBuilder("getSubjectAttributes: 'attributeId=")
                    .append(attributeId)
                    .append(" datatype=")
                    .append(dataType)
                    .append(" ,issuer=")
                    .append(issuer)
                    .toString());
    }
    List<Attribute> retVal = Collections.emptyList();
    
    // The set exists only after detectRecursion has run on this thread, so hasSubjectAttributes
    // must be called before this method. The id stays in the set while the STS is asked, so a
    // nested query for the same id is declined.
    _recursionProtection.get().add(attributeId);
    try
    {
      String serializedToken = null;
  
      // get the token from the request
      List<Attribute> serializedTokenAttrs = 
        request.getSubjectAttributes("urn:oasis:names:tc:xacml:1.0:subject-category:access-subject",
                                     TOKEN_ATTRIBUTE_NAME,
                                     "http://www.w3.org/2001/XMLSchema#string",
                                     null);
      // Only the first value of the token attribute is used. When there is none, the result stays
      // an empty, immutable list and the STS is not asked.
      if (!serializedTokenAttrs.isEmpty())
      {
        serializedToken = (String)serializedTokenAttrs.get(0).getValue();
      }
      
      if (serializedToken != null)
      {
        _logger.log(Level.FINEST, "A serialized token was retrieved from the subject attributes.");
        // containsKey and get are separate steps, so an entry may expire in between.
        // getAttributesFromCache then falls back to the STS.
        if (attrCache.containsKey(serializedToken))
        {
          retVal = getAttributesFromCache(request, attributeId, dataType, issuer, serializedToken);
        }
        else
        {
          retVal = getAttributesFromSTS(request, attributeId, dataType, issuer, serializedToken);
        }
      }
      else
      {
        _logger.log(Level.FINEST, "No serialized token was retrieved from the subject attributes.");
      }
    }
    finally
    {
      // Removing the id in finally keeps the guard correct on this thread even when the STS call
      // throws.
      _recursionProtection.get().remove(attributeId);
    }
    
    return retVal;
  }
  
  /**
   * Create a cached attribute.
   * 
   * @param attributeId the attribute id.
   * @param value the attribute value.
   * @param issuer the cached attribute issuer.
   * @return the cached attribute.
   */
  private Attribute createCachedAttribute(String attributeId, String value, String issuer)
  {
    Attribute retAttribute = new Attribute(attributeId, "http://www.w3.org/2001/XMLSchema#string", value);   
    retAttribute.setIssuer(issuer);
    return retAttribute;
  }
  
  /**
   * Create an attribute.
   * 
   * @param attributeId the attribute id.
   * @param dataType the attribute data type.
   * @param representation the atribute representation to be converted to the attribute value.
   * @param issuer the attribute issuer.
   * @return the attribute, or null if the conversion failed.
   */
  private Attribute createAttribute(String attributeId, String dataType, String representation, String issuer)
  {
    Attribute retAttribute = null; 
    try
    {
      // The issuer is set after conversion rather than passed in. A conversion failure returns
      // null and is logged as a warning, so callers skip the value instead of failing the request.
      retAttribute = super.createAttribute(attributeId, dataType, representation, null);
      if (retAttribute != null)
      {
        retAttribute.setIssuer(issuer);
      }
    } 
    catch (Exception e)
    {
      String warning = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
          "AUTHZ_STS_ATTRFINDER_XACML_CONVERSION", new Object[] {representation, dataType});
      _logger.log(Level.WARNING, warning, e);      
    }
    return retAttribute;
  }
  
  /**
   * Get attributes from the cache.
   * 
   * @param request the request context.
   * @param attributeId input attribute id.
   * @param dataType input data type.
   * @param issuer input issuer.
   * @param serializedToken the serialized token to key the cached attributes.
   * @return the matching attributes.
   */
  @SuppressWarnings("unchecked")
  private List<Attribute> getAttributesFromCache(RequestContext request, String attributeId, String dataType,
                                                 String issuer, String serializedToken)
  {
    if (_logger.isLoggable(Level.FINEST))
    {
      _logger.log(Level.FINEST,
                  new StringBuilder("getAttributesFromCache: 'attributeId=")
                    .append(attributeId)
                    .append(" datatype=")
                    .append(dataType)
                    .append(" ,issuer=")
                    .append(issuer)
                    .toString());
    }
    List<Attribute> retAttributeList = new ArrayList<Attribute>();
    List<Attribute> cachedAttrs = (List<Attribute>)attrCache.get(serializedToken);
    if (cachedAttrs != null)
    {
      _logger.log(Level.FINEST,
                  new StringBuilder("These attributes are cached for the input token: ")
                    .append(cachedAttrs)
                    .toString());
      for (Attribute cachedAttr : cachedAttrs)
      {
        if (attributeId.equals(cachedAttr.getAttributeId()))
        {
          // Cached attributes always carry pipName as issuer, so a non-null requested issuer
          // matches only when it equals pipName.
          if (issuer == null || issuer.equals(cachedAttr.getIssuer()))
          {
            // The cached string is converted to the data type asked for now. A value that does not
            // convert is logged and left out, and other values still return.
            Attribute retAttribute = 
                createAttribute(attributeId, dataType, (String)cachedAttr.getValue(), issuer);
            if (retAttribute != null)
            {
              if (_logger.isLoggable(Level.FINEST))
              {
                _logger.log(Level.FINEST, new StringBuilder("Found attribute in cache: ")
                                            .append(attributeId)
                                            .toString());
              }
              retAttributeList.add(retAttribute);
            }
          }
        }
      }
      return retAttributeList;
    }
    
    // the cached entry expired after it was found: ask the STS
    return getAttributesFromSTS(request, attributeId, dataType, issuer, serializedToken);
  }

  /**
   * Request attributes from the STS.
   * 
   * @param request the request context.
   * @param attributeId input attribute id.
   * @param dataType input data type.
   * @param issuer input issuer.
   * @param serializedToken the serialized token to key the cached attributes.
   * @return the matching attributes.
   */
  private List<Attribute> getAttributesFromSTS(RequestContext request, String attributeId, String dataType,
                                               String issuer, String serializedToken)
  {
    if (_logger.isLoggable(Level.FINEST))
    {
      _logger.log(Level.FINEST,
                  new StringBuilder("getAttributesFromSTS: 'attributeId=")
                    .append(attributeId)
                    .append(" datatype=")
                    .append(dataType)
                    .append(" ,issuer=")
                    .append(issuer)
                    .toString());
    }
  
    ISTSRuntimeService runtimeService = (ISTSRuntimeService)
      SecurityServiceFactory.getRuntimeService("com.ibm.tscc.rtss.sts.STS");
    ISTSRuntimeProvider runtimeProvider = null;
    ISTSResponse response;
    
    // get the runtime provider from the STS service
    try
    {
      // Failures to reach the STS, send the request, or parse its answer are all rethrown
      // unchecked, so they reach the caller of getSubjectAttributes instead of giving an empty
      // result.
      runtimeProvider = runtimeService.getSTSRuntimeProvider(stsConfigId);
    }
    catch (RTSSException re)
    {
      _logger.log(Level.SEVERE, re.getMessage());
      throw new RuntimeException(re);
    }
    
    // request a token and check for errors
    try
    {
      response = runtimeProvider.requestSecurityToken(buildSTSRequest(request, runtimeProvider, serializedToken));
    }
    catch (Exception ex)
    {
      String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
                                       "AUTHZ_STS_ERROR");
      _logger.log(Level.SEVERE, error);
      throw new RuntimeException(ex);
    }
                                                          
    // check the status of the response
    IRequestSecurityTokenResponse rstr = (IRequestSecurityTokenResponse)
                                           response.getRequestSecurityTokenResponseCollection().get(0);
    IStatus status = rstr.getStatus();
    // A missing status counts as success; only a status that reports itself invalid fails the
    // lookup.
    if ((status != null) && (!status.isValid()))
    {
      String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
        "AUTHZ_STS_RESPONSE_ERROR", new Object[]{XMLUtil.getString(response.getSOAPEnvelope())});
      _logger.log(Level.SEVERE, error);
      throw new RuntimeException(error);
    }

    if (_logger.isLoggable(Level.FINEST))
    {
      String requestedSecurityToken = XMLUtil.getString(rstr.getRequestedSecurityToken());
      _logger.log(Level.FINEST, 
        new StringBuilder("Requested SecurityToken=").append(requestedSecurityToken).toString());
    }
    
    // return the requested attributes
    return getAttributesFromAssertion(request, attributeId, dataType, issuer, serializedToken, rstr.getRequestedSecurityToken());
  }
  
  /**
   * Extract attributes from the security assertion.
   * 
   * @param request the request context.
   * @param attributeId input attribute id.
   * @param dataType input data type.
   * @param issuer input issuer.
   * @param serializedToken the serialized token to key the cached attributes.
   * @param assertionElem assertion to parse for attributes.
   */
  private List<Attribute> getAttributesFromAssertion(RequestContext request, String attributeId, String dataType, 
                                                     String issuer, String serializedToken, Element assertionElem)
  {
    if (_logger.isLoggable(Level.FINEST))
    {
      _logger.log(Level.FINEST,
                  new StringBuilder("getAttributesFromAssertion: 'attributeId=")
                    .append(attributeId)
                    .append(" datatype=")
                    .append(dataType)
                    .append(" ,issuer=")
                    .append(issuer)
                    .toString());
    }
    // build an assertion object
    List<Attribute> retAttributeList = new ArrayList<Attribute>();
    SamlAssertion assertion = new SamlAssertion();
    try
    {
      assertion.fromDOMElement(assertionElem);
    }
    catch (ProtocolViolationException e)
    {
      String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
                                       "AUTHZ_STS_SAML_TOKEN_PARSING_ERROR");
      _logger.log(Level.SEVERE, error);
      throw new RuntimeException(e);
    }
    
    
    List<Attribute> attributeCacheList = new ArrayList<Attribute>();
    
    // parse the attributes from the assertion
    Iterator<SamlAttributeStatement> statementIter = assertion.getAttributeStatements();
    while (statementIter.hasNext())
    {
      SamlAttributeStatement statement = statementIter.next();
      Iterator<SamlAttribute> attributeIter = statement.getAttributes();
      while (attributeIter.hasNext())
      {
        SamlAttribute attribute = attributeIter.next();
        String attrName = attribute.getAttributeName();
        Iterator<String> valueIter = attribute.getAttributeValues();
        while (valueIter.hasNext())
        {
          String attrValue = valueIter.next();
          
          // every attribute goes to the cache attribute list; if the attribute
          // name matches the requested name it is also returned
          Attribute cachedAttr = createCachedAttribute(attrName, attrValue, pipName);
          attributeCacheList.add(cachedAttr);
          _logger.log(Level.FINEST, 
            new StringBuilder("Extracted attribute from assertion: ").append(cachedAttr).toString());
          if (attributeId.equals(attrName))
          {
            Attribute retAttribute = createAttribute(attrName, dataType, attrValue, issuer);
            if (retAttribute != null)
            {
              if (_logger.isLoggable(Level.FINEST))
              {
                _logger.log(Level.FINEST, new StringBuilder("found attribute in assertion: ")
                                            .append(attributeId)
                                            .toString());
              }
              retAttributeList.add(retAttribute);
            }
          }   
        }
      }
    }
    
    // cache the attributes
    int timeToLive = calculateCacheTimeToLive(assertion);
    if (_logger.isLoggable(Level.FINEST))
    {
      _logger.log(Level.FINEST, new StringBuilder("cache timeToLive=").append(timeToLive).toString());
    }
    // A time to live of 0 means nothing is cached, and the next request for this token goes to the
    // STS again. A positive value caches the list even when it is empty, so later lookups for this
    // token return no attributes without asking the STS.
    if (timeToLive > 0)
    {
      attrCache.put(serializedToken, attributeCacheList, DEFAULT_PRIORITY, timeToLive, null);
    }
    
    return retAttributeList;
  }

  /**
   * Get the time to live value for cache attributes.
   * 
   * @param assertion the assertion with conditions specifying the time to live.
   */
  private int calculateCacheTimeToLive(SamlAssertion assertion)
  {
      // Start from the default, but never above the maximum. With 300 and 600 this gives 300; with
      // default 900 and max 600 it gives 600. An assertion without conditions keeps this value.
      long 
          timeToLive = 
              (defaultTimeToLive > maxTimeToLive) 
                  ? maxTimeToLive 
                  : defaultTimeToLive;

      SamlConditions
          conditions = 
              assertion.getConditions();
      if (conditions != null)
      {
          boolean
              doNotCache = conditions.getSamlDoNotCacheConditions().hasNext();

          if (!doNotCache)
          {
              Date
                  notAfter = conditions.getNotOnOrAfter();
  
              if (notAfter != null)
              {
                  Date
                      now = new Date();
    
                  if (!now.after(notAfter))
                  {
                      // The assertion's NotOnOrAfter, in seconds from now, replaces the default,
                      // still capped by maxTimeToLive. With max 600, an assertion valid for 120
                      // more seconds gives 120; one valid for 900 more seconds gives 600; one
                      // already expired gives 0.
                      timeToLive = (notAfter.getTime() - now.getTime()) / 1000;
                  }
                  else 
                  {
                      timeToLive = 0;
                  }
                  if (timeToLive > maxTimeToLive)
                  {
                    timeToLive = maxTimeToLive;
                  }
              }
          }
          else
          {
            timeToLive = 0;
          }
      }

      // The value never exceeds the larger of defaultTimeToLive and maxTimeToLive, both ints, so
      // the cast cannot overflow.
      return (int)timeToLive;
  }
  
  /**
   * Build the actual STS request.
   * 
   * @param request the request context.
   * @param runtimeProvider the STS runtime provider.
   * @param serializedToken the serialized token to key the cached attributes.
   */
  private ISTSRequest buildSTSRequest(RequestContext request, ISTSRuntimeProvider runtimeProvider, String serializedToken)
  {
    // create the security token request from the configuration properties
    IRequestSecurityToken requestSecurityToken = runtimeProvider.createRequestSecurityToken();
    requestSecurityToken.setRequestType(stsRequestType);
    // AppliesTo and Issuer are sent only when configured. setup ensures at least one of them is
    // present.
    if (stsAppliesTo != null)
    {
      requestSecurityToken.setAppliesTo(runtimeProvider.createEndpointReference(stsAppliesTo, null, null, null));
    }
    
    if (stsIssuer != null)
    {
      requestSecurityToken.setIssuer(runtimeProvider.createEndpointReference(stsIssuer, null, null, null));
    }
    try
    {
      // The serialized token must be well-formed XML. Its document element becomes the base
      // reference of the request, and a parse failure stops the lookup with an unchecked
      // exception.
      requestSecurityToken.setBaseReference(XMLUtil.parseString(serializedToken).getDocumentElement());
    }
    catch (Exception ex)
    {
      // has to be a bad token
      String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
              "AUTHZ_STS_ATTRFINDER_SECTOKEN_ERROR");
      _logger.log(Level.SEVERE, error);
      throw new RuntimeException(ex);
    }
    
    // add the request to the STS request
    ISTSRequest stsRequest = runtimeProvider.createSTSRequest();
    stsRequest.getRequestSecurityTokenCollection().add(requestSecurityToken);

    return stsRequest;
  }
  
  /**
   * 
   * Detect recursive calls to the PIP to assert an attribute.  Recursion is likely due to 
   * bad configuration.
   * 
   * @param attributeId
   * @return true if the attribute is currently being asserted.
   */
  private boolean detectRecursion(String attributeId)
  {
    Set<String> idStack = _recursionProtection.get();
    // The per-thread set is created on first use and reused for later requests on the same thread.
    if (idStack == null)
    {
      idStack = new HashSet<String>();
      _recursionProtection.set(idStack);
    }
    boolean ret = idStack.contains(attributeId);
    _logger.finest(new StringBuilder("detectRecursion is: ").append(ret).toString());
    return ret;
  }
  
  /** Log a property. */
  static void logProperty(String key, String value)
  {
    // Missing properties are not logged.
    if (value != null && _logger.isLoggable(Level.FINEST))
    {
      _logger.log(Level.FINEST,
          new StringBuilder("Property ").append(key).append("='").append(value).append("'").toString());
    }
  }

  /** Get string property. */
  static String getProperty(Properties properties, String key)
  {
    String value = properties.getProperty(key);
    logProperty(key, value);
    return value;
  }

  /** Get string property. */
  static String getProperty(Properties properties, String key, String defaultValue)
  {
    String value = properties.getProperty(key, defaultValue);
    logProperty(key, value);
    return value;
  }

  /** Get int property. */
  static int getIntProperty(Properties properties, String key, String defaultValue)
  {
    String value = properties.getProperty(key, defaultValue);
    logProperty(key, value);
    // Integer.valueOf throws NumberFormatException on a non-numeric value, and also on null when
    // no default is given.
    return Integer.valueOf(value);
  }
}
