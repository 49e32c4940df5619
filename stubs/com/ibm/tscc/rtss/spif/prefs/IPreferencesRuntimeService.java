// Stand-in for the RTSS runtime: the preferences (configuration) service.
package com.ibm.tscc.rtss.spif.prefs;

import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.spif.IRuntimeService;

import java.util.Properties;

public interface IPreferencesRuntimeService extends IRuntimeService
{
   /** The properties of an item; empty when the item does not exist. */
   Properties getProperties(ComponentInfo item);

   /** One property of an item, or null. */
   Object getPropertiesValue(ComponentInfo item, String key);

   /** The items under a component and sub-component. */
   ComponentInfo[] listSubComponents(ComponentInfo component);

   /** The folder that holds the preferences. */
   String getPreferencesDir();
}
