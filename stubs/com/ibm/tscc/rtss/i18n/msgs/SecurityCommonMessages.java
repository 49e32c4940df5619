// Stand-in for the RTSS runtime: the runtime's common message bundle.
package com.ibm.tscc.rtss.i18n.msgs;

import java.util.ListResourceBundle;

public class SecurityCommonMessages extends ListResourceBundle
{
   private static final Object[][] CONTENTS = {
      {"HANDLE_CMD_FAILED", "The security service could not handle the command {0}."},
      {"FAULT_DETECTED", "A fault was detected while the message was processed."},
      {"OBFUSCATED_VALUE_INVALID", "The obfuscated value could not be decrypted: {0}"},
   };

   protected Object[][] getContents()
   {
      return CONTENTS;
   }
}
