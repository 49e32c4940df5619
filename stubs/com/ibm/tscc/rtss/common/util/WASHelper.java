// Stand-in for the RTSS runtime: the WebSphere helper; the cell root is the CONFIG_DIR the host sets.
package com.ibm.tscc.rtss.common.util;

public class WASHelper
{
   private static volatile String _cellRoot;

   /** The folder of the runtime's configuration (rtss.jks); null until the host sets it. */
   public static String getCellRoot()
   {
      return _cellRoot;
   }

   public static void setCellRoot(String cellRoot)
   {
      _cellRoot = cellRoot;
   }
}
