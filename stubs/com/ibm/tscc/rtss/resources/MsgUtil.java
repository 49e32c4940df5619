// Stand-in for the RTSS runtime: formats the messages of the runtime's message bundles.
package com.ibm.tscc.rtss.resources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MsgUtil
{
   public static String getString(String bundle, String key)
   {
      return getString(bundle, key, null, key);
   }

   public static String getString(String bundle, String key, Object[] args)
   {
      return getString(bundle, key, args, key);
   }

   public static String getString(String bundle, String key, String defaultMessage)
   {
      return getString(bundle, key, null, defaultMessage);
   }

   /** The message of key in bundle, formatted with args; defaultMessage when the key is unknown. */
   public static String getString(String bundle, String key, Object[] args, String defaultMessage)
   {
      String pattern;
      try
      {
         pattern = ResourceBundle.getBundle(bundle).getString(key);
      }
      catch (MissingResourceException e)
      {
         pattern = defaultMessage;
      }
      return args == null ? pattern : MessageFormat.format(pattern, args);
   }
}
