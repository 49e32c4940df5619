// Stand-in for the RTSS runtime: runs actions inside the (J2EE) container, here the current thread.
package com.ibm.tscc.rtss.osgi.common.j2ee;

public class J2EEContainerFactory
{
   /** Runs the action with loader as the thread's context class loader, restoring it afterwards. */
   public static Object runInContainer(J2EEContainerAction action, ClassLoader loader)
      throws J2EEContainerActionException
   {
      Thread thread = Thread.currentThread();
      ClassLoader previous = thread.getContextClassLoader();
      thread.setContextClassLoader(loader);
      try
      {
         return action.run();
      }
      finally
      {
         thread.setContextClassLoader(previous);
      }
   }

   /** Runs the action on the current thread as it is. */
   public static Object runInJ2EEContainer(J2EEContainerAction action) throws J2EEContainerActionException
   {
      return action.run();
   }
}
