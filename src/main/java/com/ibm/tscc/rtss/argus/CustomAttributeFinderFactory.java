/*
 * Builds attribute finders on demand from the Eclipse extension registry. A caller passes a PIP
 * name and a Properties set whose id entry names an extension under this plug-in's custom
 * extension point. loadAttributeFinder creates the class each matching configuration element
 * declares, initializes it with the same properties and wraps it together with the PIP name.
 * Registry, lookup, validation and creation failures are logged and give a null result instead of
 * an exception. A single static instance, reached through getInstance, serves all callers and
 * keeps no per-call state.
 */
package com.ibm.tscc.rtss.argus;

import com.ibm.tscc.rtss.authz.api.IExternalFinder;
import com.ibm.tscc.rtss.authz.internal.AbstractPluginManager;
import com.ibm.tscc.rtss.resources.MsgUtil;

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
 * This is a helper class used by the Authorization plug-in for managing and
 * loading attribute finders. An attribute finder will have a unique identifier
 * and basic properties. It is responsible for giving Argus a reference to an
 * implementation of the IExternalFinder interface associated with that id. The
 * id will then be passed during evaluation so that the correct instance can be
 * called.
 * 
 */
public class CustomAttributeFinderFactory extends AbstractPluginManager {

   private final static String sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $"; //$NON-NLS-1$
   private final static String copyright = "Licensed Materials - Property of Example Corp\n" + "5724-S24\n" + "(C) Copyright Example Corporation 2008. All Rights Reserved.\n" + //$NON-NLS-2$
         "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
         "restricted by GSA ADP Schedule Contract with Example Corp.\n"; //$NON-NLS-1$

   private final static Logger _logger = Logger.getLogger(""); //$NON-NLS-1$

   private static CustomAttributeFinderFactory _instance = new CustomAttributeFinderFactory();

   /**
    * Returns the instance built when the class loads; the null check creates one only if the field
    * is empty.
    */
   public static CustomAttributeFinderFactory getInstance() {

      if (_instance == null) {
         _instance = new CustomAttributeFinderFactory();
      }

      return _instance;

   } // end getInstance

   /**
    * Appended to the inherited PLUGIN_ID to form the extension point id, so a PLUGIN_ID of p gives
    * the point p.custom.
    */
   private static final String EXTENSION_POINT = "custom";

   /**
    * Only elements with this name inside the chosen extension are used to create a finder;
    * elements with any other name are ignored.
    */
   private static final String CONFIG_ELEM = "custom";

   private static final String XML_LIST_NAMESPACE = "http://custom.com.ibm.tscc.rtss.authz";

   private CustomAttributeFinderFactory() {

   } // end constructor

   /**
    * props must not be null, because its id entry is read before any check, and a null return
    * means no finder could be created.
    */
   public CustomAttributeFinder loadAttributeFinder(String pipName, Properties props) {

      String id = props.getProperty(IExternalFinder.PROP_ID); //$NON-NLS-1$

      if (_logger.isLoggable(Level.FINEST)) {
         _logger.log(Level.FINEST, "Loading attribute finder with id '" + id + "'"); //$NON-NLS-1$ //$NON-NLS-2$
         _logger.log(Level.FINEST, "Properties are: " + props); //$NON-NLS-1$
      }

      IExternalFinder finder = null;

      IExtensionRegistry reg = RegistryFactory.getRegistry();

      if (reg == null) {

         String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_CAFF_NO_OSGI_REGISTRY");
         _logger.log(Level.SEVERE, msg);
         return null;

      }

      String extensionPointId = PLUGIN_ID + "." + EXTENSION_POINT; //$NON-NLS-1$
      IExtensionPoint point = reg.getExtensionPoint(extensionPointId);

      if (point == null) {

         String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_CAFF_NO_EXTENSION_POINT", new Object[] { extensionPointId });
         _logger.log(Level.SEVERE, msg);

      }
      else {

         // The id from the properties is matched against each extension's unique identifier within
         // the point, not against an implementing class name.
         IExtension wantedExt = point.getExtension(id);

         if (wantedExt != null) {

            for (IConfigurationElement element : wantedExt.getConfigurationElements()) {

               if (element.getName().equals(CONFIG_ELEM)) {

                  // Validation is inherited; a rejected element is skipped with a warning and the
                  // loop carries on with the remaining elements.
                  if (validateConfiguration(element, props)) {

                     try {

                        // Creates the class named in the element's class attribute, and finder is
                        // assigned before init runs. So the Throwable branch resets it to null
                        // when init throws, while a CoreException leaves any finder from an
                        // earlier element in place.
                        finder = (IExternalFinder) element.createExecutableExtension("class"); //$NON-NLS-1$
                        finder.init(props);

                     }
                     catch (CoreException e) {

                        String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_CAFF_IMPL_CREATE_ERROR",
                              new Object[] { element.getAttribute("class") });
                        _logger.log(Level.SEVERE, msg, e);

                     }
                     catch (Throwable t) {

                        finder = null;
                        String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_CAFF_IMPL_CREATE_ERROR",
                              new Object[] { element.getAttribute("class") });
                        _logger.log(Level.SEVERE, msg, t);

                        _logger.log(Level.SEVERE, t.getMessage(), t);

                     }
                  }
                  else {

                     String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_CAFF_MISSING_CONFIG_WARNING", new Object[] { id });
                     _logger.log(Level.WARNING, msg);

                  }
               }
            }
         }
         else {

            String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_CAFF_IMPL_ID_NOT_FOUND", new Object[] { id });
            _logger.log(Level.SEVERE, msg);

         }
      }

      // A successful element overwrites a finder from an earlier one, so with several matching
      // elements the later success is the one wrapped.
      if (finder == null) {

         return null;

      }
      else {

         return new CustomAttributeFinder(pipName, finder);

      }
   }

   /**
    * Passes this class's namespace, the plug-in id and the custom extension point to the inherited
    * helper, which builds the returned element.
    */
   public Element getPluginDefinitions() {

      return getPluginDefinitions(XML_LIST_NAMESPACE, PLUGIN_ID, EXTENSION_POINT);

   }

}
