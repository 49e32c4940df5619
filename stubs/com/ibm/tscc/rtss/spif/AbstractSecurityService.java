// Stand-in for the RTSS runtime: the base of every security service that the runtime loads.
package com.ibm.tscc.rtss.spif;

import com.ibm.tscc.rtss.spif.exception.ServiceCommandException;

import java.util.logging.Logger;

public abstract class AbstractSecurityService
{
   protected final Logger _logger = Logger.getLogger(getClass().getName());

   public abstract void initialize(ServicesInfo servicesInfo);

   public abstract void startup();

   public abstract void reloadConfiguration();

   public abstract IServiceClass getServiceClass();

   public abstract String getServiceID();

   public abstract IRuntimeService getRuntimeService();

   public abstract ServiceCommandResult handleComand(ISecurityServiceContext ssContext, ServiceCommand sc)
      throws ServiceCommandException;
}
