// Stand-in for the RTSS runtime: how the runtime is hosted.
package com.ibm.tscc.rtss.spif;

public class ServicesInfo
{
   private final boolean _embedded;

   public ServicesInfo(boolean embedded)
   {
      _embedded = embedded;
   }

   public boolean isEmbedded()
   {
      return _embedded;
   }
}
