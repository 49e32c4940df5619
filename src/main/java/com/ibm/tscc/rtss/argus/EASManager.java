package com.ibm.tscc.rtss.argus;

import com.ibm.sec.authz.xacml.provider.Decision;
import com.ibm.sec.authz.xacml.provider.IExternalAuthorizationService;
import com.ibm.sec.authz.xacml.provider.IExternalAuthorizationServiceManager;
import com.ibm.sec.authz.xacml.provider.RequestContext;
import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;
import com.ibm.tscc.rtss.authz.api.IExternalRule;
import com.ibm.tscc.rtss.authz.api.RequestContextImpl;
import com.ibm.tscc.rtss.authz.exception.AuthzException;
import com.ibm.tscc.rtss.authz.internal.AbstractPluginManager;
import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

/**
 * This is a helper class used by the Authorization plug-in for pulling the
 * Argus EAS config information out of the RTSS preferences. This class will
 * read the list of defined external rules, then loading implementation
 * instances for all of the defined ids. At run-time, Argus will call in
 * whenever an EAS needs to be processed.
 * 
 */
public class EASManager extends AbstractPluginManager implements IExternalAuthorizationServiceManager {

   private final static String sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $"; //$NON-NLS-1$
   private final static String copyright = "Licensed Materials - Property of Example Corp\n" + "5724-S24\n" + "(C) Copyright Example Corporation 2008. All Rights Reserved.\n" + //$NON-NLS-2$
         "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
         "restricted by GSA ADP Schedule Contract with Example Corp.\n"; //$NON-NLS-1$

   private final static Logger _logger = Logger.getLogger(EASManager.class.getName());

   /**
    * Created when the class loads; getInstance returns this field without a null check.
    */
   private static EASManager _instance = new EASManager();

   public static EASManager getInstance() {

      return _instance;

   }

   private static final String EXTENSION_POINT_EAS = "erule";

   private static final String EAS_CONFIG_ELEM = "erule";

   /**
    * Marks an identifier as referring to an external service; it is stripped before the name is
    * looked up in the map.
    */
   private static final String NAME_PREFIX = "extern://";

   private static final String XML_LIST_NAMESPACE = "http://erule.authz.rtss.tscc.ibm.com";

   /**
    * Adapts a named RTSS external rule to the IExternalAuthorizationService
    * interface used by Argus.
    */
   private static class ArgusExternalServiceWrapper implements IExternalAuthorizationService {

      /**
       * Configured rule name, handed to every request context built for this rule so the
       * implementation can tell which configuration is calling it.
       */
      private String _name;

      private IExternalRule _service;

      public ArgusExternalServiceWrapper(String name, IExternalRule rtssService) {

         _name = name;
         _service = rtssService;

      }

      /**
       * Wraps the incoming context with the rule name, calls the rule, and converts its result.
       * PERMIT, DENY and INDETERMINATE map to their namesakes; anything else keeps the
       * NOT_APPLICABLE default.
       */
      public Decision evaluate(RequestContext context) {

         com.ibm.tscc.rtss.authz.api.RequestContext rtssContext = new RequestContextImpl(_name, context);
         if (_logger.isLoggable(Level.FINEST)) {

            _logger.log(Level.FINEST, "Initiating call to External Authorization Service named '" + _name + "'");

         }

         IExternalRule.Decision rtssDecision = _service.evaluate(rtssContext);
         if (_logger.isLoggable(Level.FINEST)) {

            _logger.log(Level.FINEST, "Result from external rule named '" + _name + "' is " + rtssDecision);

         }

         Decision retVal = Decision.NOT_APPLICABLE;
         switch (rtssDecision) {

         case PERMIT:
            retVal = Decision.PERMIT;
            break;
         case DENY:
            retVal = Decision.DENY;
            break;
         case INDETERMINATE:
            retVal = Decision.INDETERMINATE;
            break;
            // we treat the NOT_APPLICABLE return as the none-of-above. In
            // this case, we just return the default (NOT_APPLICABLE)
         }

         return retVal;

      }

      public String getIdentifier() {

         return _name;

      }

      /**
       * Exposes the wrapped rule so loadPlugins can shut it down before a reload.
       */
      public IExternalRule getExternalService() {

         return _service;

      }

   }

   private Map<String, ArgusExternalServiceWrapper> _externalServices = new HashMap<String, ArgusExternalServiceWrapper>();

   private EASManager() {

   } // end constructor

   /**
    * Throws XACMLProcessingException when no rule of that name is loaded, including before
    * loadPlugins has run or after a rule failed to load.
    */
   public IExternalAuthorizationService getExternalService(String identifier) throws XACMLProcessingException {

      synchronized (_externalServices) {

         // The identifier may come with or without the extern:// prefix,
         // so strip it if present
         String easName = identifier;
         if (identifier.startsWith(NAME_PREFIX)) {

            easName = identifier.substring(NAME_PREFIX.length(), identifier.length());

         }

         if (!_externalServices.containsKey(easName)) {

            String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_EAS_ID_NOT_FOUND", new Object[] { identifier });
            _logger.log(Level.SEVERE, msg);
            throw new XACMLProcessingException(msg);

         }
         else {

            return _externalServices.get(easName);

         }
      }
   }

   /**
    * Checks the prefix only; it does not confirm that a rule of that name is loaded, so
    * getExternalService may still throw for an identifier this accepts.
    */
   public boolean isExternalService(String identifier) {

      return identifier.startsWith(NAME_PREFIX);

   }

   /**
    * Replaces the whole set of rules. Because the lock is held for the entire reload, lookups wait
    * until the new set is complete rather than seeing a half-built map.
    */
   public void loadPlugins() throws AuthzException {

      if (_logger.isLoggable(Level.FINEST)) {

         _logger.log(Level.FINEST, "Reading external rule configuration and creating defined external services.");

      }

      synchronized (_externalServices) {

         // Every running rule is shut down before the map is cleared, so no instance from the
         // previous load stays active after the reload.
         for (ArgusExternalServiceWrapper thisService : _externalServices.values()) {

            thisService.getExternalService().shutdown();

         }

         _externalServices.clear();

         IPreferencesRuntimeService prefService = (IPreferencesRuntimeService) SecurityServiceFactory.getRuntimeService("com.ibm.tscc.rtss.prefs.Prefs");

         ComponentInfo comp = new ComponentInfo("Authz", "ExternalRules");
         // Each sub-component is one configured rule; its item name becomes the key in the map.
         ComponentInfo[] compInfoList = prefService.listSubComponents(comp);

         if (_logger.isLoggable(Level.FINEST)) {

            _logger.log(Level.FINEST, "Found " + compInfoList.length + " defined external rule instances in RTSS config.");

         }

         for (int index = 0; index < compInfoList.length; index++) {

            String easName = compInfoList[index].getItemName();
            if (_logger.isLoggable(Level.FINEST)) {

               _logger.log(Level.FINEST, "Creating external rule with name '" + easName + "'");

            }

            // The same ComponentInfo is reused and pointed at each rule in turn, so getProperties
            // reads that rule's own settings.
            comp.setItemName(easName);
            Properties props = prefService.getProperties(comp);

            // The id entry selects which registered extension implements this rule, while the item
            // name is only its lookup key.
            String id = props.getProperty("id"); //$NON-NLS-1$
            IExternalRule easInstance = loadService(id, props);

            // A configured rule without a loadable implementation is skipped
            // with a warning
            if (easInstance != null) {

               // startup receives the same properties used for validation, and the rule is stored
               // only after startup returns. If startup throws, the reload stops and only the
               // rules stored so far stay in the map.
               easInstance.startup(props);
               _externalServices.put(easName, new ArgusExternalServiceWrapper(easName, easInstance));

            }
            else {

               String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_EAS_NAME_LOAD_ERROR",
                     new Object[] { easName });
               _logger.log(Level.WARNING, msg);

            }
         }
      }
   }

   /**
    * Returns an uninitialized instance, or null when the registry, extension point or extension is
    * missing, validation fails, or creation throws; loadPlugins calls startup on it.
    */
   private IExternalRule loadService(String id, Properties props) {

      if (_logger.isLoggable(Level.FINEST)) {

         _logger.log(Level.FINEST, "Loading extension with id '" + id + "'"); //$NON-NLS-1$ //$NON-NLS-2$
         _logger.log(Level.FINEST, "Properties are: " + props); //$NON-NLS-1$

      }

      IExternalRule retVal = null;
      IExtensionRegistry reg = RegistryFactory.getRegistry();

      if (reg == null) {

         String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_EAS_NO_OSGI_REGISTRY");
         _logger.log(Level.SEVERE, msg);
         return null;

      }

      String extensionPointId = PLUGIN_ID + "." + EXTENSION_POINT_EAS; //$NON-NLS-1$
      IExtensionPoint point = reg.getExtensionPoint(extensionPointId);

      if (point == null) {

         String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_EAS_NO_EXTENSION_POINT", new Object[] { extensionPointId });
         _logger.log(Level.SEVERE, msg);

      }
      else {

         IExtension wantedExt = point.getExtension(id);

         if (wantedExt != null) {

            for (IConfigurationElement element : wantedExt.getConfigurationElements()) {

               if (element.getName().equals(EAS_CONFIG_ELEM)) {

                  // Validation is inherited; a rejected element is logged as a warning, and if no
                  // other element succeeds the method returns null.
                  if (validateConfiguration(element, props)) {

                     try {

                        // Creates the class named in the element's class attribute; a later
                        // matching element that also succeeds replaces this result.
                        retVal = (IExternalRule) element.createExecutableExtension("class"); //$NON-NLS-1$

                     }
                     catch (CoreException e) {

                        String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_EAS_IMPL_CREATE_ERROR",
                              new Object[] { element.getAttribute("class") });
                        _logger.log(Level.SEVERE, msg, e);

                     }
                     catch (Throwable t) {

                        String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_EAS_IMPL_CREATE_ERROR",
                              new Object[] { element.getAttribute("class") });
                        _logger.log(Level.SEVERE, msg, t);

                        _logger.log(Level.SEVERE, t.getMessage(), t);

                     }
                  }
                  else {

                     String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_EAS_MISSING_CONFIG_WARNING", new Object[] { id });
                     _logger.log(Level.WARNING, msg);

                  }
               }
            }

         }
         else {

            String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_EAS_IMPL_ID_NOT_FOUND", new Object[] { id });
            _logger.log(Level.SEVERE, msg);

         }

      }

      return retVal;

   }

   /**
    * Collects the unique identifier of every extension registered under the erule point. Returns
    * null when there is no registry, but an empty list when the point itself is missing.
    */
   public List<String> listImplementingPlugins() {

      List<String> retVal = new ArrayList<String>();
      IExtensionRegistry reg = RegistryFactory.getRegistry();

      if (reg == null) {

         String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_EAS_NO_OSGI_REGISTRY");
         _logger.log(Level.SEVERE, msg);
         return null;

      }

      String extensionPointId = PLUGIN_ID + "." + EXTENSION_POINT_EAS; //$NON-NLS-1$
      IExtensionPoint point = reg.getExtensionPoint(extensionPointId);

      if (point == null) {

         String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_EAS_NO_EXTENSION_POINT", new Object[] { extensionPointId });
         _logger.log(Level.SEVERE, msg);

      }
      else {

         // Collect the unique identifier of each extension in the extension
         // point.
         for (IExtension thisExtension : point.getExtensions()) {

            retVal.add(thisExtension.getUniqueIdentifier());

         }

      }

      return retVal;

   }

   /**
    * Passes this class's namespace, the plug-in id and the erule extension point to the inherited
    * helper, which builds the returned element.
    */
   public Element getPluginDefinitions() {

      return getPluginDefinitions(XML_LIST_NAMESPACE, PLUGIN_ID, EXTENSION_POINT_EAS);

   }
}
