// Stand-in for the RTSS runtime: a distributed map cannot be had.
package com.ibm.tscc.rtss.distributed;

public class InvalidMapException extends Exception
{
   private static final long serialVersionUID = 1L;

   public InvalidMapException(String message) { super(message); }
}
