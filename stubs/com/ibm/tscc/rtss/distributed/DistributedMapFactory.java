// Stand-in for the RTSS runtime: hands out the distributed maps by name (here one local map per name).
package com.ibm.tscc.rtss.distributed;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributedMapFactory
{
   private static final Logger _logger = Logger.getLogger(DistributedMapFactory.class.getName());

   /** Property of getMapInstance: the check frequency, in milliseconds, of a map created by the call. */
   public static final String PROP_CHECK_FREQUENCY = "checkFrequency";
   public static final long DEFAULT_CHECK_FREQUENCY = 10 * 1000;

   private static final DistributedMapFactory _instance = new DistributedMapFactory();

   private final Map<String, DistributedMap> _maps = new ConcurrentHashMap<String, DistributedMap>();

   public static DistributedMapFactory getInstance()
   {
      return _instance;
   }

   /**
    * The map named name, created on first use with properties (may be null); bundleNames are the bundles
    * that share it. InvalidMapException when the name is empty or the check frequency is not a number.
    */
   public DistributedMap getMapInstance(String name, Properties properties, List<String> bundleNames)
      throws InvalidMapException
   {
      if (name == null || name.trim().isEmpty())
      {
         throw new InvalidMapException("A distributed map needs a name");
      }
      long checkFrequency = DEFAULT_CHECK_FREQUENCY;
      String value = properties == null ? null : properties.getProperty(PROP_CHECK_FREQUENCY);
      if (value != null)
      {
         try
         {
            checkFrequency = Long.parseLong(value.trim());
         }
         catch (NumberFormatException e)
         {
            throw new InvalidMapException("Map " + name + ": " + PROP_CHECK_FREQUENCY + " is not a number: " + value);
         }
      }
      final long frequency = checkFrequency;
      return _maps.computeIfAbsent(name, n ->
      {
         _logger.log(Level.FINE, "Creating local map {0} for bundles {1}", new Object[] {n, bundleNames});
         return new LocalDistributedMap(frequency);
      });
   }
}
