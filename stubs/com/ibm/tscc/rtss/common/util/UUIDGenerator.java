// Stand-in for the RTSS runtime: the generator of unique identifiers (audit event trails).
package com.ibm.tscc.rtss.common.util;

import java.util.UUID;

public class UUIDGenerator
{
   public static String generateUUID()
   {
      return UUID.randomUUID().toString();
   }
}
