// Stand-in for WebSphere's JSSEHelper: named SSL configurations and the SSL properties of a thread.
package com.ibm.websphere.ssl;

import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The SSL configuration named N is the preferences item WebSphere/SSLConfigurations/N (e.g.
 * com.ibm.ssl.keyStore, com.ibm.ssl.trustStore and their passwords and types).
 * As WebSphere's SSL socket factory does, the JVM's default SSL context (used by JNDI for ldaps)
 * takes its key and trust stores from the properties set on the thread, if any.
 */
public class JSSEHelper
{
   private static final JSSEHelper _instance = new JSSEHelper();
   private static final ThreadLocal<Properties> _threadProperties = new ThreadLocal<Properties>();
   private static volatile SSLContext _jvmDefault;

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
      // This stub reads the named configuration from the RTSS preferences service. WebSphere's
      // JSSEHelper reads the SSL configurations defined in WebSphere's own security configuration
      // instead.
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
      if (props != null)
         installDefault();
   }

   /** Makes the JVM's default SSL context the one of the thread's properties (once). */
   private static synchronized void installDefault()
   {
      if (_jvmDefault != null)
         return;
      try {
         _jvmDefault = SSLContext.getDefault();
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
      SSLContext.setDefault(new SSLContext(new ThreadContextSpi(), _jvmDefault.getProvider(), "Default") { });
   }

   /** The SSL context of the thread's properties, else the JVM's own default. */
   private static SSLContext current()
   {
      Properties props = _threadProperties.get();
      if (props == null)
         return _jvmDefault;
      try {
         KeyStore keyStore = load(props, "keyStore");
         KeyManager[] keyManagers = null;
         if (keyStore != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, props.getProperty("com.ibm.ssl.keyStorePassword", "").toCharArray());
            keyManagers = kmf.getKeyManagers();
         }
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init(load(props, "trustStore"));
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(keyManagers, tmf.getTrustManagers(), null);
         return context;
      } catch (Exception e) {
         throw new IllegalStateException("Cannot create the SSL context of the thread's SSL properties: " + e, e);
      }
   }

   /** The store com.ibm.ssl.NAME (type com.ibm.ssl.NAMEType, password com.ibm.ssl.NAMEPassword), null when unset. */
   private static KeyStore load(Properties props, String name) throws Exception
   {
      String file = props.getProperty("com.ibm.ssl." + name);
      if (file == null)
         return null;
      KeyStore store = KeyStore.getInstance(props.getProperty("com.ibm.ssl." + name + "Type", KeyStore.getDefaultType()));
      try (InputStream in = new FileInputStream(file)) {
         store.load(in, props.getProperty("com.ibm.ssl." + name + "Password", "").toCharArray());
      }
      return store;
   }

   /** Delegates each call to the context of the calling thread. */
   private static class ThreadContextSpi extends SSLContextSpi
   {
      protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) { throw new UnsupportedOperationException("The default SSL context is initialized"); }
      protected SSLSocketFactory engineGetSocketFactory() { return current().getSocketFactory(); }
      protected SSLServerSocketFactory engineGetServerSocketFactory() { return current().getServerSocketFactory(); }
      protected SSLEngine engineCreateSSLEngine() { return current().createSSLEngine(); }
      protected SSLEngine engineCreateSSLEngine(String host, int port) { return current().createSSLEngine(host, port); }
      protected SSLSessionContext engineGetServerSessionContext() { return current().getServerSessionContext(); }
      protected SSLSessionContext engineGetClientSessionContext() { return current().getClientSessionContext(); }
   }
}
