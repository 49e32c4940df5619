// Stand-in for the RTSS runtime: the failure of an administrative command.
package com.ibm.tscc.rtss.spif.exception;

import com.ibm.tscc.rtss.exception.RTSSException;

public class ServiceCommandException extends RTSSException
{
   private static final long serialVersionUID = 1L;

   public ServiceCommandException(String message)
   {
      super(message);
   }
}
