// Stand-in for the RTSS runtime: the unchecked exception of the runtime.
package com.ibm.tscc.rtss.exception;

public class RTSSRuntimeException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public RTSSRuntimeException(String message, Throwable cause) { super(message, cause); }
}
