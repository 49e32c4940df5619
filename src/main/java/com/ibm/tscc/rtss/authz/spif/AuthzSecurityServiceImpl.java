/*
 * Exposes the authorization runtime service to the security service framework and handles its
 * admin commands. initialize creates the runtime service, and startup registers it with the
 * storage service as the listener for the XACML 2.0 policy dialect. reloadConfiguration and the
 * REFRESH command delegate to that same instance. The three listing commands return an XML element
 * of plugin definitions from the matching manager singleton. initialize must run before startup,
 * reloadConfiguration, getRuntimeService or handleComand, because until then _runtimeServiceImpl
 * is null.
 */
package com.ibm.tscc.rtss.authz.spif;

import com.ibm.tscc.rtss.argus.CustomAttributeFinderFactory;
import com.ibm.tscc.rtss.argus.EASManager;
import com.ibm.tscc.rtss.authz.internal.ObligationHandlerManager;
import com.ibm.tscc.rtss.i18n.msgs.SecurityCommonMessages;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.AbstractSecurityService;
import com.ibm.tscc.rtss.spif.IRuntimeService;
import com.ibm.tscc.rtss.spif.ISecurityServiceContext;
import com.ibm.tscc.rtss.spif.IServiceClass;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.ServiceCommand;
import com.ibm.tscc.rtss.spif.ServiceCommandResult;
import com.ibm.tscc.rtss.spif.ServicesInfo;
import com.ibm.tscc.rtss.spif.authz.AuthzServiceClass;
import com.ibm.tscc.rtss.spif.authz.IAuthzRuntimeService;
import com.ibm.tscc.rtss.spif.exception.ServiceCommandException;
import com.ibm.tscc.rtss.spif.storage.IStorageRuntimeService;

import java.util.logging.Level;

import org.w3c.dom.Element;

public class AuthzSecurityServiceImpl extends AbstractSecurityService
{

    
    public static final String AuthzSecurityServiceImpl_java_sourceCodeID =
        "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";

    public static final String AuthzSecurityServiceImpl_java_copyright =
        "Licensed Materials - Property of IBM\n" +
        "5724-S24\n" +
        "(C) Copyright IBM Corporation 2008. All Rights Reserved.\n" +
        "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" +
        "restricted by GSA ADP Schedule Contract with IBM Corp.\n";

    public static final String ADMIN_COMMAND_REFRESH = "REFRESH"; //$NON-NLS-1$
    public static final String ADMIN_COMMAND_LIST_ERULE_PLUGINS = "LISTERULEPLUGINS"; 					//$NON-NLS-1$
    private static final String ADMIN_COMMAND_LIST_CUSTOM_FINDER_PLUGINS = "LISTCUSTOMPIPS";				//$NON-NLS-1$
    private static final String ADMIN_COMMAND_LIST_OBLIGATION_HANDLER_PLUGINS = "LISTOBLIGATIONHANDLERS";   //$NON-NLS-1$
    /**
     * Assigned only in initialize; the same instance is the storage listener, the reload target
     * and the object getRuntimeService returns.
     */
    private IAuthzRuntimeService _runtimeServiceImpl;

    public void initialize(ServicesInfo servicesInfo)
    {
        _runtimeServiceImpl = new AuthzRuntimeServiceImpl();
    }

    public void startup()
    {
        if(_logger.isLoggable(Level.FINEST))
        {
            _logger.log(Level.FINEST,
                "Registering our runtime service to be refreshed when XACML policy is added to storage service."); 
        }

 	    IStorageRuntimeService storageService = 
 	    	(IStorageRuntimeService)
 	    	SecurityServiceFactory.getRuntimeService("com.ibm.tscc.rtss.storage.Storage"); //$NON-NLS-1$
	    // The dialect string is the XACML 2.0 policy schema URN, so only storage content in that
	    // dialect is routed to the runtime service.
	    storageService.setDialectListener("urn:oasis:names:tc:xacml:2.0:policy:schema:os", _runtimeServiceImpl); //$NON-NLS-1$

    }

	@Override
	public void reloadConfiguration()
	{
        _logger.finest("Starting authorization service configuration refresh"); //$NON-NLS-1$
		_runtimeServiceImpl.reloadConfiguration();
        _logger.finest("Finished authorization service configuration refresh"); //$NON-NLS-1$
	}

    @Override
    public IServiceClass getServiceClass()
    {
        // A new service class object is built on each call rather than cached.
        return new AuthzServiceClass();
    }

    @Override
    public String getServiceID()
    {
        return "com.ibm.tscc.rtss.authz.Authz"; //$NON-NLS-1$
    }

    @Override
    public IRuntimeService getRuntimeService()
    {
        return _runtimeServiceImpl;
    }

    public ServiceCommandResult handleComand(ISecurityServiceContext ssContext, ServiceCommand sc)
        throws ServiceCommandException
    {
        // The result starts with no status set. A listing command whose manager returns null
        // definitions returns it unchanged, with no status or value.
        ServiceCommandResult result = new ServiceCommandResult();

        final String command = sc.getCommand();
        
        if (ADMIN_COMMAND_REFRESH.equals(command))
        {
            _runtimeServiceImpl.refresh(ssContext);
            
            result.setStatus("SUCCESS"); //$NON-NLS-1$
        }
        else if (ADMIN_COMMAND_LIST_ERULE_PLUGINS.equals(command))
        {
        	Element definitions = EASManager.getInstance().getPluginDefinitions();
        	if (definitions != null)
        	{
                result.setStatus("SUCCESS"); //$NON-NLS-1$
                result.setValue(definitions);
                result.setValueClass(Element.class);
                // The dialect is copied from the returned element's namespace, so callers can tell
                // the three plugin lists apart by namespace.
                result.setDialect(definitions.getNamespaceURI());
                
        	}
        }
        else if (ADMIN_COMMAND_LIST_CUSTOM_FINDER_PLUGINS.equals(command))
        {
        	Element definitions = CustomAttributeFinderFactory.getInstance().getPluginDefinitions();
        	if (definitions != null)
        	{
                result.setStatus("SUCCESS"); //$NON-NLS-1$
                result.setValue(definitions);
                result.setValueClass(Element.class);
                result.setDialect(definitions.getNamespaceURI());
        	}
        }
        else if (ADMIN_COMMAND_LIST_OBLIGATION_HANDLER_PLUGINS.equals(command))
        {
        	// The obligation handler manager is a lazily created singleton, so this reads the same
        	// manager that loadPlugins fills.
        	Element definitions = ObligationHandlerManager.getInstance().getPluginDefinitions();
        	if (definitions != null)
        	{
                result.setStatus("SUCCESS"); //$NON-NLS-1$
                result.setValue(definitions);
                result.setValueClass(Element.class);
                result.setDialect(definitions.getNamespaceURI());
        	}
        }
        else
        {
        	
            // Any other command text, including null, ends here: the whole command object is put
            // into the message, logged at SEVERE, and then thrown, so no result is returned.
            String msg = MsgUtil.getString(SecurityCommonMessages.class.getName(),
                "HANDLE_CMD_FAILED", new Object[]{sc}); //$NON-NLS-1$

            _logger.logp(Level.SEVERE, this.getClass().getName(), "handleComand()", msg); //$NON-NLS-1$

            throw new ServiceCommandException(msg);
        }
        return result;
    }
}
