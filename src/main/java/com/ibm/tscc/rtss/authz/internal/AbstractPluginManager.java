package com.ibm.tscc.rtss.authz.internal;

import com.ibm.tscc.rtss.authz.exception.AuthzException;
import com.ibm.tscc.rtss.resources.MsgUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An abstract implementation of {@code IRTSSPluginManager} that
 * captures common plug-in manager behavior.
 * 
 */
public abstract class AbstractPluginManager implements IRTSSPluginManager {
    private static final String AbstractPluginManager_java_sourceCodeID = "$Id: %Z%%M%  %I%  %W%  %G%  %U% $"; //$NON-NLS-1$
    private static final String AbstractPluginManager_java_copyright =
        "Licensed Materials - Property of Acme\n"+
        "5724-S24\n"+
        "(C) Copyright Acme Corporation 2012. All Rights Reserved.\n"+
        "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+
        "restricted by GSA ADP Schedule Contract with Acme Corp.\n";
    private static final Logger _logger = Logger.getLogger(AbstractPluginManager.class.getName());

    /**
     * Loads the configured plug-ins; managers that load their plug-ins on demand have nothing to do here.
     * @throws AuthzException if the plug-ins cannot be loaded
     */
    public void loadPlugins() throws AuthzException {
    }

    /**
     * Checks to see if the configuration element specified by {@code element}
     * has the required parameters.
     * @param element the {@code IConfigurationElement} containing {@code ConfigParameter} elements
     * @param props the parameters that will be checked
     * @return {@code false} iff {@code props} is missing a required parameter
     */
    protected boolean validateConfiguration(IConfigurationElement element, Properties props) {
        // Only direct children named ConfigParameter are checked. A parameter counts as present
        // when its key exists in props, even if the value is empty.
        boolean retVal = true;
        
        IConfigurationElement[] children = element.getChildren();
        for (IConfigurationElement thisChild: children) {
            if (thisChild.getName().equals("ConfigParameter")) {
                String parameterName = thisChild.getAttribute("Name");
                // Boolean.valueOf returns true only for "true", ignoring case. An absent or null
                // Required attribute gives false, so the parameter is optional.
                Boolean required = Boolean.valueOf(thisChild.getAttribute("Required"));
                if (required) {
                    if (!props.containsKey(parameterName)) {
                        String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", //$NON-NLS-1$
                            "AUTHZ_RTSSPLUGIN_MISSING_CONFIG_PARAM", new Object[] { parameterName }); //$NON-NLS-1$
                        _logger.log(Level.SEVERE, msg);
                        retVal = false;
                        // Stops at the first missing parameter, so only that one is logged even
                        // when several are missing.
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Returns a {@code plugins} Element with the contents of all the extensions
     * of the {@code com.ibm.tscc.rtss.authz.[extensionPoint]} extension point.
     * 
     * @param namespace the namespace to assign to the created elements
     * @param pluginId the plug-in ID String
     * @param extensionPoint the extension point that we are interested in
     * @return the DOM representation of the plug-in definitions, or {@code null}
     * if there is no registry
     */
	public Element getPluginDefinitions(String namespace, String pluginId, String extensionPoint) {
        // Returns null only when there is no registry, or when an exception occurs before the root
        // element exists. A missing extension point gives an empty plugins element. An exception
        // later in the loop returns the extensions built so far.
        Element retVal = null;

    	if (_logger.isLoggable(Level.FINEST)) {
    		_logger.log(Level.FINEST, "Extracting plug-in definitions from OSGi Registry.");
        	_logger.log(Level.FINEST, "namespace = " + namespace);
        	_logger.log(Level.FINEST, "pluginId = " + pluginId);
    	}

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document d = db.newDocument();
            // The root is created before the registry check, so a null registry discards it and
            // returns null.
            retVal = d.createElementNS(namespace, "plugins");
        
	        IExtensionRegistry registry = RegistryFactory.getRegistry();
	        if (registry == null) {
                String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", //$NON-NLS-1$
                     "AUTHZ_RTSSPLUGIN_NO_OSGI_REGISTRY"); //$NON-NLS-1$
                _logger.log(Level.SEVERE, msg);
                return null;
	        }
	
	        // For example, extensionPoint "rules" gives PLUGIN_ID + ".rules".
	        String extensionPointId = PLUGIN_ID + "." + extensionPoint;
	        IExtensionPoint point = registry.getExtensionPoint(extensionPointId);
	        if (point != null) {
	            IExtension extensions[] = point.getExtensions();
                if (_logger.isLoggable(Level.FINEST)) {
                    _logger.log(Level.FINEST, "Found " + extensions.length + " registered plug-ins.");
                }
	            for (IExtension thisExtension: extensions) {
	                // Each extension becomes an extension element whose id and name attributes
	                // come from the extension's unique identifier and label.
	                Element thisChild = d.createElementNS(namespace, "extension");
	                String id = thisExtension.getUniqueIdentifier();
	                thisChild.setAttribute("id", id);
	                thisChild.setAttribute("name", thisExtension.getLabel());
                    if (_logger.isLoggable(Level.FINEST)) {
                        _logger.log(Level.FINEST, "Extracting plug-in definition for '" + id + "'");
                    }
	                IConfigurationElement[] configElements = thisExtension.getConfigurationElements();
	                // Configuration elements are converted recursively and appended in registry
	                // order.
	                for (IConfigurationElement thisConfigElement: configElements) {
	                    Element thisConfigDOM = convertConfigurationElementToDOM(d, thisConfigElement, namespace);
	                    thisChild.appendChild(thisConfigDOM);
	                }
	                retVal.appendChild(thisChild);
	            }
	        }
	        else {
	            String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", //$NON-NLS-1$
	    			"AUTHZ_RTSSPLUGIN_NO_EXTENSION_POINT", new Object[] { extensionPointId }); //$NON-NLS-1$
	    		_logger.log(Level.SEVERE, msg);
	        }
        }
        catch(Exception e) {
            // The exception is only logged and not rethrown, so callers cannot tell a partial
            // result from a complete one.
            String error = "An error occured while extracting plug-in definitions.";
            _logger.log(Level.SEVERE, error, e);
        }

        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "Plug-in definition extraction complete.");
        }
    	return retVal;
    }
    
    private Element convertConfigurationElementToDOM(Document d, IConfigurationElement configElement, String namespace) {
        // Element names are copied verbatim and every element goes into the same namespace.
        // Attributes are set without a namespace. Nesting depth follows the configuration tree.
        Element retVal = d.createElementNS(namespace, configElement.getName());
        
        String[] attributes = configElement.getAttributeNames();
        for (String thisAttribute: attributes) {
            String attributeValue = configElement.getAttribute(thisAttribute);
            retVal.setAttribute(thisAttribute, attributeValue);
        }
        
        for (IConfigurationElement childConfig: configElement.getChildren()) {
            retVal.appendChild(convertConfigurationElementToDOM(d, childConfig, namespace));
        }
        
        return retVal;
    }
}
