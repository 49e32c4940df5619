// Stand-in for the RTSS runtime: the service class of authorization services.
package com.ibm.tscc.rtss.spif.authz;

import com.ibm.tscc.rtss.spif.IServiceClass;

public class AuthzServiceClass implements IServiceClass
{
   public String getName()
   {
      return "Authz";
   }
}
