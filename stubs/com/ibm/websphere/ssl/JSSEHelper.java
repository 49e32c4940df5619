// Stand-in for WebSphere's JSSEHelper: named SSL configurations and the SSL properties of a thread.
package com.ibm.websphere.ssl;

import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;

import java.util.Properties;

import javax.net.ssl.SSLException;

/**
 * The SSL configuration named N is the preferences item WebSphere/SSLConfigurations/N (e.g.
 * com.ibm.ssl.keyStore, com.ibm.ssl.trustStore and their passwords and types).
 */
public class JSSEHelper
{
   private static final JSSEHelper _instance = new JSSEHelper();
   private static final ThreadLocal<Properties> _threadProperties = new ThreadLocal<Properties>();

   private JSSEHelper()
   {
   }

   public static JSSEHelper getInstance()
   {
      return _instance;
   }

   /**
    * The properties of the SSL configuration of that name.
    * @throws SSLException when there is no preferences service or no such (or an empty) configuration
    */
   public Properties getProperties(String sslAliasName) throws SSLException
   {
      IPreferencesRuntimeService prefs = (IPreferencesRuntimeService)
         SecurityServiceFactory.getRuntimeService("com.ibm.tscc.rtss.prefs.Prefs");
      if (prefs == null)
         throw new SSLException("No preferences service to read the SSL configuration '" + sslAliasName + "'");
      Properties props = prefs.getProperties(new ComponentInfo("WebSphere", "SSLConfigurations", sslAliasName));
      if (props == null || props.isEmpty())
         throw new SSLException("No SSL configuration named '" + sslAliasName + "' (WebSphere/SSLConfigurations)");
      Properties copy = new Properties();
      copy.putAll(props);
      return copy;
   }

   /** The SSL properties set on this thread, null when none. */
   public Properties getSSLPropertiesOnThread()
   {
      return _threadProperties.get();
   }

   /** Sets the SSL properties of this thread; null clears them. */
   public void setSSLPropertiesOnThread(Properties props)
   {
      if (props == null)
         _threadProperties.remove();
      else
         _threadProperties.set(props);
   }
}
