// Stand-in for the RTSS runtime: the registry of the runtime services by service id.
package com.ibm.tscc.rtss.spif;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityServiceFactory
{
   private static final Map<String, IRuntimeService> _services = new ConcurrentHashMap<String, IRuntimeService>();
   private static ServicesInfo _servicesInfo = new ServicesInfo(true);

   public static IRuntimeService getRuntimeService(String serviceId)
   {
      return _services.get(serviceId);
   }

   public static void registerRuntimeService(String serviceId, IRuntimeService service)
   {
      _services.put(serviceId, service);
   }

   public static ServicesInfo getServicesInfo()
   {
      return _servicesInfo;
   }

   public static void setServicesInfo(ServicesInfo servicesInfo)
   {
      _servicesInfo = servicesInfo;
   }
}
