// Stand-in for the RTSS runtime: the STS service, its configurations being preferences items under STS/Configurations.
package com.ibm.tscc.rtss.sts;

import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.exception.RTSSException;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;
import com.ibm.tscc.rtss.spif.sts.ISTSRuntimeProvider;
import com.ibm.tscc.rtss.spif.sts.ISTSRuntimeService;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class STSService implements ISTSRuntimeService
{
   private static final Logger _logger = Logger.getLogger(STSService.class.getName());

   public static final String SERVICE_ID = "com.ibm.tscc.rtss.sts.STS";
   public static final ComponentInfo CONFIGURATIONS = new ComponentInfo("STS", "Configurations");

   private final IPreferencesRuntimeService _prefs;
   private final AtomicInteger _requestCount = new AtomicInteger();

   public STSService(IPreferencesRuntimeService prefs)
   {
      _prefs = prefs;
   }

   /** The provider of configuration configId, read from the preferences at each call. */
   public ISTSRuntimeProvider getSTSRuntimeProvider(String configId) throws RTSSException
   {
      for (ComponentInfo item : _prefs.listSubComponents(CONFIGURATIONS))
      {
         if (item.getItemName() != null && item.getItemName().equals(configId))
         {
            Properties properties = _prefs.getProperties(item);
            _logger.log(Level.FINE, "STS configuration {0}: {1}", new Object[] {configId, properties});
            return new STSRuntimeProvider(this, configId, properties);
         }
      }
      String error = "The STS configuration '" + configId + "' is not defined under " + CONFIGURATIONS;
      _logger.log(Level.SEVERE, error);
      throw new RTSSException(error);
   }

   /** How many requests the providers of this service have served. */
   public int getRequestCount()
   {
      return _requestCount.get();
   }

   void countRequest()
   {
      _requestCount.incrementAndGet();
   }
}
