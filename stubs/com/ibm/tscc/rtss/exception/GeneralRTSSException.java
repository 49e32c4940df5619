// Stand-in for the RTSS runtime: a general failure of a runtime call.
package com.ibm.tscc.rtss.exception;

public class GeneralRTSSException extends RTSSException
{
   private static final long serialVersionUID = 1L;

   public GeneralRTSSException(String message) { super(message); }
}
