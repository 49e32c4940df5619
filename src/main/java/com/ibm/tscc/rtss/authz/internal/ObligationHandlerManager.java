package com.ibm.tscc.rtss.authz.internal;

import com.ibm.tscc.rtss.authz.api.IObligationHandler;
import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.w3c.dom.Element;

// Manages the obligation handlers, one for each configured instance whose extension
// defines an 'obligationHandler' element.
// Kept in a HashMap so we can look up a given handler based on the obligation id.
public class ObligationHandlerManager extends AbstractPluginManager 
{
    public static final String ObligationHandlerManager_java_sourceCodeID =
    	"$Id: %Z%%M%    %I%  %W%  %G%  %U% $";

    public static final String ObligationHandlerManager_java_copyright =
        "Licensed Materials - Property of IBM\n" +
        "5724-S24\n" +
        "(C) Copyright IBM Corporation 2012. All Rights Reserved.\n" +
        "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" +
        "restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	private static final Logger _logger = Logger.getLogger(ObligationHandlerManager.class.getName());
	private static final String EXTENSION_POINT = "obligation";
	private static final String XML_LIST_NAMESPACE = "http://obligation.com.ibm.tscc.rtss.authz";
	
//  the XML configuration element to look for in order to obtain implementation class names
	private static final String OBLIGATION_CONFIG_ELEM = "obligationHandler";   
    /**
     * Keyed by obligation id. Every read and write synchronizes on this map, so lookups wait while
     * a reload rebuilds it. When two configured instances share an obligation id, the first one
     * read is kept.
     */
    private Map<String,IObligationHandler> _handlers;
    /**
     * Created lazily by getInstance. The constructor is public, so other instances with their own
     * maps can still exist.
     */
    private static ObligationHandlerManager _instance = null;

    /*
     * create a new manager. 
     */
    public ObligationHandlerManager()
    {
    	// create the map
    	_handlers = new HashMap<String,IObligationHandler>();
    }
    /**
     * Get the one instance of this class
     * @return the instance
     */
	synchronized public static ObligationHandlerManager getInstance()
    {
    	// The method is synchronized, so concurrent first calls cannot create two instances.
    	if (_instance == null)
    		_instance = new ObligationHandlerManager();
    	return _instance;
    }
	/*
	 * (non-Javadoc)
	 * @see com.ibm.tscc.rtss.authz.internal.AbstractPluginManager#loadPlugins()
	 */

    @Override
	public void loadPlugins() 
    {
		if(_logger.isLoggable(Level.FINEST))
		{
			_logger.log(Level.FINEST, "Reading obligation handler configuration and creating defined objects.");
		}
    	// lock the plugin handler list
    	synchronized(_handlers)
    	{
    		// free existing handlers (shutdown existing ones)
    		for (IObligationHandler thisService:_handlers.values())
    		{
    			// Existing handlers are shut down before the map is cleared, so no instance is
    			// dropped while still started. If a shutdown throws, the method exits with the old
    			// map left in place.
    			thisService.shutdown();
    		}
    		// clear old handlers
    		_handlers.clear();
    		
    		// get preferences service so we can obtain configuration data
            IPreferencesRuntimeService prefService = (IPreferencesRuntimeService)
            	SecurityServiceFactory.getRuntimeService("com.ibm.tscc.rtss.prefs.Prefs"); //$NON-NLS-1$
            // This one object is reused as the search path. Its item name is overwritten for each
            // sub-component in the loop below.
            ComponentInfo comp = new ComponentInfo("Authz", "ObligationHandlers"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // extract the obligation handler objects
            ComponentInfo[] compInfoList = prefService.listSubComponents(comp);
            
    		if(_logger.isLoggable(Level.FINEST))
    		{
    			_logger.log(Level.FINEST, 
    					new StringBuilder("Found ").append(compInfoList.length).
    					append(" defined obligation handler instances in RTSS config.").toString());
    		}
    		
    		// Instances are processed in the order the preferences service lists them. That order
    		// decides which handler wins a duplicate obligation id.
    		for (int index = 0; index < compInfoList.length; index++)
    		{
    			String handlerName = compInfoList[index].getItemName();
        		if(_logger.isLoggable(Level.FINEST))
        		{
        			_logger.log(Level.FINEST, 
        					new StringBuilder("Creating obligation handler with name '").append(handlerName).
        					append("'").toString());
        		}
        		
        		// create our search path and obtain the properties
        		comp.setItemName(handlerName);
                Properties props = prefService.getProperties(comp);
                // The id selects the extension to instantiate, and the obligation id becomes the
                // map key.
                String id = props.getProperty("id");
                String obligationId = props.getProperty("obligationId");

                // determine if we have a handler in the map for this obligation.  If so, take no action.
                if (_handlers.containsKey(obligationId))
                {
                	// The existing handler stays registered. The duplicate is never loaded or
                	// started, only reported.
                	IObligationHandler instance = _handlers.get(obligationId);
                	String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_OBL_ID_HANDLER_MAPPING_EXISTS", 
                			new Object[] {obligationId, instance.getClass().getName(), handlerName});
                	_logger.log(Level.WARNING, msg);
                	continue;
                }
                // Returns null on any lookup, validation or creation failure.
                IObligationHandler obligationHandlerInstance = this.loadService(id, props);
            	// if we loaded an instance, then store it in the handler map
            	if (obligationHandlerInstance != null)
            	{
            		// make sure to startup the instance before we use it
            		obligationHandlerInstance.startup(props);
            		// A handler is stored only after startup returns. If startup throws, that
            		// handler is not stored and the rest of the list is not processed.
            		_handlers.put(obligationId, obligationHandlerInstance);
            	}
                else
                {
                	// issue an error that we couldn't load the obligation configuration.
                	String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_OBL_NAME_LOAD_ERROR", 
                			new Object[] {handlerName});
                	// A failed instance is skipped so the remaining handlers still load.
                	_logger.log(Level.WARNING, msg);
                }
    		}
    	}
	}

    /*
     * determine if a handler is registered for the given obligation ID
     */
    public boolean hasHandler(String obligationId)
    {
    	// Because this lock is shared with loadPlugins, the answer reflects either the old or the
    	// new handler set, never a partial one.
    	synchronized(_handlers)
    	{
    		return _handlers.containsKey(obligationId);
    	}
    }
    
	/*
	 * get the handler to issue for the specified obligation ID
	 */
	public IObligationHandler getHandler(String obligationId)
	{
		// Returns null when no handler is registered. A reload between hasHandler and this call
		// can change the result.
		synchronized(_handlers)
		{
			IObligationHandler retVal = _handlers.get(obligationId);
			return retVal;
		}
	}
	
	/*
	 * Load the appropriate obligation handler service implementation.  We must
	 * create an executable extension. The passed in props are logged and used
	 * to validate the extension's configuration.
	 */
    private IObligationHandler loadService(String id, Properties props)
    {
		if(_logger.isLoggable(Level.FINEST))
		{
			_logger.log(Level.FINEST, new StringBuilder("Loading extension with id '")
				.append(id).append("'").toString());
			_logger.log(Level.FINEST, new StringBuilder("Properties are: ").append(props).toString());
		}
		IObligationHandler retVal = null;
	    	
		// A null registry means the extension registry is unavailable, so no handler can be
		// created.
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry == null)
		{
			String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_OBL_NO_OSGI_REGISTRY");
			_logger.log(Level.SEVERE, msg);
			return null;
		}
		
		// get the handler from the registry
		String extensionPointId = PLUGIN_ID + "." + EXTENSION_POINT;
		// The full id is PLUGIN_ID followed by ".obligation".
		IExtensionPoint point = registry.getExtensionPoint(extensionPointId);
		if (point == null)
		{
			String msg = MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
					"AUTHZ_OBL_NO_EXTENSION_POINT", new Object[] {extensionPointId});
			_logger.log(Level.SEVERE, msg);
			return retVal;

		}

		// create the handler
		IExtension wantedExtension = point.getExtension(id);
		// The configured id must match the unique identifier of an extension contributed to this
		// point.
		if (wantedExtension == null)
		{
			String msg = MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
					"AUTHZ_OBL_IMPL_ID_NOT_FOUND", new Object[] {id});
			_logger.log(Level.SEVERE, msg);
			return retVal;
		}
		IConfigurationElement[] configurationElements = 
			wantedExtension.getConfigurationElements();

		// Every element that matches and validates is tried. If several succeed, the last one
		// created is returned.
		for (IConfigurationElement element : configurationElements) 
		{
			// if it's one that we care about
			if (element.getName().equals(OBLIGATION_CONFIG_ELEM))
			{
				// if it has all of the configuration data that we need
				if(validateConfiguration(element, props))
				{
					// then build it
					try
					{
						// if we have the correct interface type, then we are done
						retVal = (IObligationHandler) element.createExecutableExtension("class"); //$NON-NLS-1$
					} catch (CoreException e) 
					{
						String msg = MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
								"AUTHZ_OBL_IMPL_CREATE_ERROR", new Object[] {element.getAttribute("class")});
						_logger.log(Level.SEVERE, msg, e);
					} catch (Throwable t)
					{
						// Also catches a ClassCastException when the class does not implement
						// IObligationHandler, and linkage errors. A faulty plugin therefore yields
						// null instead of aborting the load.
						String msg = MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
								"AUTHZ_OBL_IMPL_CREATE_ERROR", new Object[] {element.getAttribute("class")});
						_logger.log(Level.SEVERE, msg, t);
					}
				}
				else
				{
					String msg = MsgUtil.getString(SecurityAuthzMessages.class.getName(), 
							"AUTHZ_OBL_MISSING_CONFIG_WARNING", new Object[] {id});
					_logger.log(Level.WARNING, msg);
				}
			}
		}
		// Null if no element matched, none validated, or every creation failed.
		return retVal;
    }

	/* (non-Javadoc)
	 * @see com.ibm.tscc.rtss.authz.internal.AbstractPluginManager#getPluginDefinitions()
	 */
	public Element getPluginDefinitions()
	{
		return getPluginDefinitions(XML_LIST_NAMESPACE, PLUGIN_ID, EXTENSION_POINT);
	}
}
