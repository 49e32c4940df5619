// Stand-in for the RTSS runtime: the runtime's trace logger, here written over java.util.logging.
package com.ibm.tscc.rtss.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTSSLogger
{
   private final Logger _logger;
   private final String _className;

   private RTSSLogger(Class<?> clazz)
   {
      _className = clazz.getName();
      _logger = Logger.getLogger(_className);
   }

   public static RTSSLogger getLogger(Class<?> clazz)
   {
      return new RTSSLogger(clazz);
   }

   /** True when debug (FINEST) messages are logged. */
   public boolean isDebugLevel()
   {
      return _logger.isLoggable(Level.FINEST);
   }

   public void entry(String method)
   {
      _logger.entering(_className, method);
   }

   public void entry(String method, Object param)
   {
      _logger.entering(_className, method, param);
   }

   public void entry(String method, Object[] params)
   {
      _logger.entering(_className, method, params);
   }

   public void exit(String method)
   {
      _logger.exiting(_className, method);
   }

   public void exit(String method, Object result)
   {
      _logger.exiting(_className, method, result);
   }

   public void error(String method, String msg)
   {
      _logger.logp(Level.SEVERE, _className, method, msg);
   }

   public void error(String method, String msg, Throwable thrown)
   {
      _logger.logp(Level.SEVERE, _className, method, msg, thrown);
   }

   /** Logs msg followed by each of more at FINEST. */
   public void debug(String method, String msg, Object... more)
   {
      if (!isDebugLevel())
         return;
      StringBuilder sb = new StringBuilder(String.valueOf(msg));
      for (Object o : more)
         sb.append(o instanceof Object[] ? Arrays.deepToString((Object[]) o) : String.valueOf(o));
      _logger.logp(Level.FINEST, _className, method, sb.toString());
   }
}
