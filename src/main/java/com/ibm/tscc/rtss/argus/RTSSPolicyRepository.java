/*
 * Maps an XACML policy repository onto the RTSS runtime storage service. Each call fetches the
 * storage service from the factory and looks up a DOM element by context, fixed dialect and
 * identifier. Reads tell a Policy from a PolicySet by the element's local name and parse it with
 * the parser. Writes build an element with the creator, owned by a shared empty DOM document, and
 * store it under the object's own identifier. The latest version is the last entry of storage's
 * version list, and the transaction and refresh hooks do nothing.
 */
package com.ibm.tscc.rtss.argus;

import com.ibm.sec.authz.xacml.config.InvalidIdentifierException;
import com.ibm.sec.authz.xacml.config.XACMLSyntaxException;
import com.ibm.sec.authz.xacml.internal.io.XACMLCreationException;
import com.ibm.sec.authz.xacml.internal.io.XACMLPolicyCreator;
import com.ibm.sec.authz.xacml.internal.io.XACMLPolicyParser;
import com.ibm.sec.authz.xacml.internal.repository.PolicyRepository;
import com.ibm.sec.authz.xacml.policy.Policy;
import com.ibm.sec.authz.xacml.policy.PolicySet;
import com.ibm.sec.authz.xacml.policy.Version;
import com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.storage.IStorageRuntimeService;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Policy repository that gets and stores policy to the RTSS Storage component.
 */
@SuppressWarnings("unchecked")
public class RTSSPolicyRepository implements PolicyRepository {
    private static final String RTSSPolicyRepository_java_sourceCodeID = "$Id: %Z%%M%  %I% %W% %E% %U% %Z% $";
    public static final String RTSSPolicyRepository_java_copyright = "Licensed Materials - Property of Example Corp\n5724-S24\n(C) Copyright Example Corp 2008. All Rights Reserved.\nU.S. Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n";

    /**
     * Logs through java.util.logging; contains/ids checks log only at FINEST, and every lookup
     * failure is logged at SEVERE before it is thrown.
     */
    private final static Logger _logger = Logger.getLogger(RTSSPolicyRepository.class.getName());

    /**
     * Every read, write and removal uses this one namespace as the storage dialect. Policies and
     * policy sets therefore share a single identifier space, told apart only by the stored
     * element's local name.
     */
    private final static String DIALECT = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";

    // _context is the context under which this Policy Repository operates.
    private final String _context;
    /**
     * Passed unchanged to both the parser and the creator in initialize().
     */
    private final Properties _props;
    private XACMLPolicyParser _parser;
    private XACMLPolicyCreator _creator;
    /**
     * Owner document for every element the creator builds. It is created once and reused by all
     * store calls, and the built elements are handed to storage without being appended to it.
     */
    private Document _doc;

    // ---- Constructors -------------------------------------------------
    
    public RTSSPolicyRepository(String context) {
        // Same as the two-argument form with an empty Properties, so the parser and creator get no
        // settings.
        this(context, new Properties());
    }
    
    public RTSSPolicyRepository(String context, Properties props) {
        _context = context;
        _props = props;
        
        // Must run before any get or store call, since those use _parser, _creator and _doc.
        initialize();
    }
    
    /**
     * Creates the parser and creator
     */
    private void initialize() {
        _parser = new XACMLPolicyParser(_props);
        _creator = new XACMLPolicyCreator(_props);
        
        // Must have a DOM document to create DOM elements with...
        try{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is set on the factory that yields the owner document for created
            // elements.
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            _doc = db.newDocument();
        } catch (ParserConfigurationException e){
            // Wrapped unchecked so the constructors need not declare the parser configuration
            // exception.
            throw new RuntimeException(e);
        }
    }
    
    private IStorageRuntimeService getStorageService(){
        // Looked up on every call rather than cached, so each operation uses whatever the factory
        // returns at that time.
        IStorageRuntimeService storageService = (IStorageRuntimeService)SecurityServiceFactory
            .getRuntimeService("com.ibm.tscc.rtss.storage.Storage");
        return storageService;
    }
    
    // ----- Methods ------------------------------------------------------

    /**
     * {@inheritDoc}
     * Does nothing here.
     */
    public void beginTransaction(boolean readOnly) {      
    }
    
    /**
     * {@inheritDoc}
     * Does nothing here.
     */
    public void endTransaction(boolean discardChanges) {        
    }

    
    /**
     * {@inheritDoc}
     */
    public boolean containsPolicy(String identifier) {
        IStorageRuntimeService storage = getStorageService();
        Element elem = storage.getPolicy(_context, DIALECT, identifier);
        // The identifier may exist but hold a PolicySet. In that case this returns false, and
        // containsPolicySet returns true for the same identifier.
        boolean retVal = (elem != null && "Policy".equals(elem.getLocalName()));
        if (_logger.isLoggable(Level.FINEST)) {
            String logMessage = "Storage service " + (retVal ? "contains" : "does not contain") + " Policy with identifier '"
            + identifier + "'"; 
            _logger.log(Level.FINEST, logMessage);
        }
        
        return retVal;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean containsPolicySet(String identifier) {
        IStorageRuntimeService storage = getStorageService();
        Element elem = storage.getPolicy(_context, DIALECT, identifier);
        boolean retVal = (elem != null && "PolicySet".equals(elem.getLocalName()));
        if (_logger.isLoggable(Level.FINEST)) {
            String logMessage = "Storage service " + (retVal ? "contains" : "does not contain") + " PolicySet with identifier '"
            + identifier + "'"; 
            _logger.log(Level.FINEST, logMessage);
        }
        
        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    public Policy getPolicy(String identifier) throws InvalidIdentifierException {
        // Unlike containsPolicy, the element's local name is not checked here before it is handed
        // to parsePolicy.
        IStorageRuntimeService storage = getStorageService();
        Element elem = storage.getPolicy(_context, DIALECT, identifier);
        Policy retVal = null;
        
        if (elem != null) {
            try {
                retVal = _parser.parsePolicy(elem);
            } catch (XACMLSyntaxException e) {
                String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
                        "POLICY_LOAD_ERROR", new Object[]{identifier});
                _logger.logp(Level.SEVERE, getClass().getName(), "getPolicy()",
                        error, e);
                // The syntax error is kept as the cause, so callers see both the localized message
                // and the parser's reason.
                throw new InvalidIdentifierException(error, e);
            }
        } else {
            // No policy with that identifier
            String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
                    "POLICY_NOT_FOUND", new Object[]{identifier});
            _logger.logp(Level.SEVERE, getClass().getName(), "getPolicy()",
                    error);
            // A missing element becomes an exception rather than a null return, so retVal is only
            // ever returned non-null.
            throw new InvalidIdentifierException(error);
        }
        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    public Set<String> getPolicyIds() {
        IStorageRuntimeService storage = getStorageService();
        // Every identifier in the dialect is listed, then each element is fetched one by one to
        // read its local name. N identifiers cost N+1 storage calls.
        List<String> identifiers = storage.getIdentifiers(_context, DIALECT);
        Set<String> retVal = new HashSet<String>();
        
        for (String thisId : identifiers){
            Element thisPolicy = storage.getPolicy(_context, DIALECT, thisId);
            // Only elements named exactly "Policy" are kept; PolicySet identifiers are left for
            // getPolicySetIds.
            if ("Policy".equals(thisPolicy.getLocalName())) {
                retVal.add(thisId);
            }
        }
        
        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    public PolicySet getPolicySet(String identifier) throws InvalidIdentifierException {
        IStorageRuntimeService storage = getStorageService();
        Element elem = storage.getPolicy(_context, DIALECT, identifier);
        PolicySet retVal = null;
        
        if (elem != null) {
            try {
                // Same path as getPolicy, but through parsePolicySet and with the POLICYSET
                // message keys.
                retVal = _parser.parsePolicySet(elem);
            } catch (XACMLSyntaxException e) {
                String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
                        "POLICYSET_LOAD_ERROR", new Object[]{identifier});
                _logger.logp(Level.SEVERE, getClass().getName(), "getPolicySet()",
                        error, e);
                throw new InvalidIdentifierException(error, e);
            }
        } else {
            String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
                    "POLICYSET_NOT_FOUND", new Object[]{identifier});
            _logger.logp(Level.SEVERE, getClass().getName(), "getPolicySet()",
                    error);
            throw new InvalidIdentifierException(error);
        }
        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    public Set<String> getPolicySetIds() {
        IStorageRuntimeService storage = getStorageService();
        List<String> identifiers = storage.getIdentifiers(_context, DIALECT);
        Set<String> retVal = new HashSet<String>();
        
        for (String thisId : identifiers){
            Element thisPolicy = storage.getPolicy(_context, DIALECT, thisId);
            // Mirror of getPolicyIds: the same listing and fetch loop, keeping only elements named
            // "PolicySet".
            if ("PolicySet".equals(thisPolicy.getLocalName())) {
                retVal.add(thisId);
            }
        }
        
        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    public Version getPolicySetVersion(String identifier) throws InvalidIdentifierException {
        Version retVal = null;
        // The type check comes first, so a Policy identifier gets POLICYSET_VERSION_NOT_FOUND here
        // rather than a version. This costs one extra storage call before getVersion.
        if (containsPolicySet(identifier)) {
          retVal = getVersion(identifier);
        } else {
            String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
                    "POLICYSET_VERSION_NOT_FOUND", new Object[] { identifier });
            _logger.logp(Level.SEVERE, getClass().getName(),
                    "getPolicySetVersion()", error);
            throw new InvalidIdentifierException(error);
        }
        
        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    public Version getPolicyVersion(String identifier) throws InvalidIdentifierException {
        Version retVal = null;
        // Mirror of getPolicySetVersion: requires the stored element to be a Policy before its
        // versions are read.
        if (containsPolicy(identifier)) {
            retVal = getVersion(identifier);
        } else {
            String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
                    "POLICY_VERSION_NOT_FOUND", new Object[] { identifier });
            _logger.logp(Level.SEVERE, getClass().getName(),
                    "getPolicyVersion()", error);
            throw new InvalidIdentifierException(error);
        }
        
        return retVal;
    }

    /**
     * Returns the latest stored version of the document with the given identifier.
     */
    private Version getVersion(String identifier) {
        IStorageRuntimeService storage = getStorageService();
        List<String> versions = storage.getVersions(_context, DIALECT, identifier);
        Version retVal = null;
        
        // Both a null list and an empty list count as not found. The exception is thrown without a
        // throws clause, which Java allows only for an unchecked type.
        if (versions == null || versions.isEmpty()) { 
            // No policy with that identifier
            String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
                    "POLICY_NOT_FOUND", new Object[]{identifier});
            _logger.logp(Level.SEVERE, getClass().getName(), "getVersion()",
                    error);
            throw new InvalidIdentifierException(error);            
        }
        
        // Takes storage's list order as oldest to newest. For versions ["1.0", "1.1", "2.0"] this
        // picks "2.0", with no comparison of the version strings.
        String latestVersion = versions.get(versions.size()-1);
        retVal = new Version(latestVersion);
        return retVal;
    }

    /**
     * {@inheritDoc}
     * Does nothing here.
     */
    public void refresh(){
    }

    /**
     * {@inheritDoc}
     */
    public void removePolicy(String identifier) throws InvalidIdentifierException {
        IStorageRuntimeService storage = getStorageService();
        // The element type is not checked, so this also removes a PolicySet stored under the same
        // identifier.
        storage.removePolicy(_context, DIALECT, identifier);
    }

    /**
     * {@inheritDoc}
     */
    public void removePolicySet(String identifier) throws InvalidIdentifierException {
        IStorageRuntimeService storage = getStorageService();
        // Makes the identical storage call to removePolicy, so either method removes whichever
        // document holds the identifier.
        storage.removePolicy(_context, DIALECT, identifier);
    }

    /**
     * {@inheritDoc}
     */
    public void storePolicy(Policy pol) throws XACMLCreationException {
        // Creation errors propagate as XACMLCreationException before storage is touched, so a
        // failed build stores nothing.
        Element xml = _creator.createPolicy(_doc, pol);
        IStorageRuntimeService storage = getStorageService();
        // Keyed by the policy's own identifier, so storing a policy whose identifier is already in
        // storage passes that same key to addPolicy again.
        storage.addPolicy(_context, DIALECT, pol.getIdentifier(), xml);
    }

    /**
     * {@inheritDoc}
     */
    public void storePolicySet(PolicySet polSet) throws XACMLCreationException {
        Element xml = _creator.createPolicySet(_doc, polSet);
        IStorageRuntimeService storage = getStorageService();
        storage.addPolicy(_context, DIALECT, polSet.getIdentifier(), xml);
    }

    // ----- Other fields/methods -----------------------------------------
    
    // Listeners
    protected Set<PolicyUpdateListener> _listeners = new HashSet<PolicyUpdateListener>();
    public void registerListener(PolicyUpdateListener listener) {
        // Backed by a HashSet, so registering the same listener twice keeps one entry and one
        // unregister removes it.
        _listeners.add(listener);
    }
    public void unregisterListener(PolicyUpdateListener listener) {
        _listeners.remove(listener);
    }
    
}
