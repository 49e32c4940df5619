// Stand-in for the RTSS runtime: the failure of an action run inside the (J2EE) container.
package com.ibm.tscc.rtss.osgi.common.j2ee;

public class J2EEContainerActionException extends Exception
{
   private static final long serialVersionUID = 1L;

   public J2EEContainerActionException(String message) { super(message); }
   public J2EEContainerActionException(String message, Throwable cause) { super(message, cause); }
}
