/*
 * Exposes the RTSS storage service as a raw-DOM XML document store, with no parsing into policy
 * objects. initialize() sets the context that every later storage call passes; before that call
 * the context is null. Plain-identifier methods use the fixed XACML dialect. The QName variants
 * use the namespace as the dialect and the local part as an element-name filter, where an empty
 * local part matches any element. Store and remove mark the inherited _isModified flag.
 */
package com.ibm.tscc.rtss.argus;

import com.ibm.sec.authz.internal.storage.ContentAnalyzer;
import com.ibm.sec.authz.xacml.config.InvalidIdentifierException;
import com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages;
import com.ibm.tscc.rtss.logging.RTSSLogger;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.storage.IStorageRuntimeService;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class RTSSXMLStore extends AbstractXMLStore {
    final String RTSSXMLStore_java_sourceCodeID = "$Id: %Z%%M% %I% %W% %G% %U% $";
    public static final String RTSSXMLStore_java_copyright = "Licensed Materials - Property of Example Corp\n5724-S24\n(C) Copyright Example Corp 2009. All Rights Reserved.\nU.S. Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n";
    
    /**
     * RTSS logger used for debug output in initialize and the error log before the not-found
     * exception.
     */
    public static final RTSSLogger _logger = RTSSLogger.getLogger(RTSSXMLStore.class);
    
    /** A fixed final namespace. */
    private static final  String DIALECT             = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
    
    /** A fixed final element policy. */
    private static final  String POLICY              = "Policy";
    
    /** A fixed final element policy set. */
    private static final  String POLICY_SET          = "PolicySet";
    
    /**
     * Stays null until initialize(String, Properties) is called.
     */
    private String _context = null;
    
    private IStorageRuntimeService getStorageService(){
        IStorageRuntimeService storageService = (IStorageRuntimeService)SecurityServiceFactory
            .getRuntimeService("com.ibm.tscc.rtss.storage.Storage");
        return storageService;
    }
    
    @Override
    public boolean containsDocument(String identifier) {
        boolean retVal = false;
        IStorageRuntimeService storage = getStorageService();
        Element elem = storage.getPolicy(_context, DIALECT, identifier);
        if (elem != null) {
            String docType = elem.getLocalName();
            // Accepts only the two XACML root types; an element with any other local name under
            // this identifier counts as absent.
            retVal = POLICY.equals(docType) || POLICY_SET.equals(docType);
            
        }
        return retVal;
    }

    @Override
    public boolean containsDocument(QName qname, String identifier) {
        boolean retVal = false;
        final boolean doFilter = true;
        IStorageRuntimeService storage = getStorageService();
        // The QName's namespace, not DIALECT, selects the storage dialect here.
        Element elem = storage.getPolicy(_context, qname.getNamespaceURI(), identifier);
        if (elem != null) {
            if (doFilter) {
                // Filter example: local part "PolicySet" matches only a PolicySet element, while
                // an empty or null local part accepts whatever element exists.
                String docType = qname.getLocalPart();
                if (docType != null && !docType.isEmpty()) {
                    if (docType.equals(elem.getLocalName())) {
                        retVal = true;
                    }
                } else {
                    retVal = true;
                }
            } else {
                retVal = true;
            }
        }
        return retVal;

    }

    @Override
    public Element getDocument(String identifier) {
        IStorageRuntimeService storage = getStorageService();
        // Returns null for a missing identifier instead of throwing, unlike getDocumentVersion.
        Element elem = storage.getPolicy(_context, DIALECT, identifier);
        return elem;
    }

    @Override
    public String getDocumentVersion(String identifier) {
        IStorageRuntimeService storage = getStorageService();
        List<String> versions = storage.getVersions(_context, DIALECT, identifier);
        String retVal = null;
        
        if (versions != null && !versions.isEmpty()) { 
            // Treats the last entry of storage's list as the newest. For ["1", "2", "3"] the
            // result is "3".
            String latestVersion = versions.get(versions.size()-1);
            retVal = latestVersion;
        } else {          
            String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
                    "POLICY_NOT_FOUND", new Object[]{identifier});
            _logger.error("getDocumentVersion()", error);
            // Unchecked, so callers of this undeclared method may not expect it.
            throw new InvalidIdentifierException(error);
        }
    
        return retVal;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getIdentifiers() {
        // The empty local part disables the type filter, so every identifier in the dialect is
        // returned whatever its root element, not only Policy and PolicySet.
        QName qName = new QName(DIALECT, "");
        return getIdentifiers(qName);
    }

    public Set<String> getIdentifiers(QName qname) {
        String dialect = qname.getNamespaceURI();
        String docType = qname.getLocalPart();
        IStorageRuntimeService storage = getStorageService();
        List<String> identifiers = storage.getIdentifiers(_context, dialect);
        Set<String> retVal = new HashSet<String>();
        
        for (String thisId : identifiers) {
            boolean haveMatch = false;
            Element elem = storage.getPolicy(_context, dialect, thisId);
            // Identifiers whose element cannot be fetched are left out rather than failing the
            // whole listing.
            if (elem != null) {
                if (docType != null && !docType.isEmpty()) {
                    if (docType.equals(elem.getLocalName())) {
                        haveMatch = true;
                    }
                } else {
                    haveMatch = true;
                }
            }
            if (haveMatch) {
                retVal.add(thisId);
            }
        }
        
        return retVal;
    }

    @Override
    public void initialize(String context, Properties properties) {
        // Only the context is kept; the properties argument is not read.
        _context = context;
        if (_logger.isDebugLevel()) {
            _logger.debug("initialize", "context = ", _context);
        }
    }

    @Override
    public boolean refresh() {
        // Nothing to refresh here; always reports success.
        return true;
    }

    @Override
    public boolean removeDocument(String identifier) {
        IStorageRuntimeService storage = getStorageService();
        storage.removePolicy(_context, DIALECT, identifier);
        // Reports success and marks the store modified whether or not the identifier existed.
        _isModified = true;
        return true;
    }

    @Override
    public String storeDocument(Element document) {
        // The key comes from the element's own content. The element is stored under DIALECT
        // whatever its namespace, so a caller can find it again by the returned identifier.
        String identifier = ContentAnalyzer.extractIdentifier(document);
        IStorageRuntimeService storage = getStorageService();
        storage.addPolicy(_context, DIALECT, identifier, document);
        _isModified = true;
        return identifier;
    }
    
    

}
