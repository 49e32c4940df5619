// Stand-in for the RTSS runtime: the runtime's configuration message bundle.
package com.ibm.tscc.rtss.i18n.msgs;

import java.util.ListResourceBundle;

public class SecurityConfigMessages extends ListResourceBundle
{
   private static final Object[][] CONTENTS = {
      {"PIP_REQUIRED_PROPERTY_INVALID_VALUE",
         "The required property {0} of the attribute retrieval service {1} is missing or has an invalid value."},
      {"PREFS_ITEM_UNREADABLE", "The preferences item {0} could not be read: {1}"},
      {"STORAGE_DOCUMENT_UNREADABLE", "The document {0} could not be loaded into storage: {1}"},
   };

   protected Object[][] getContents()
   {
      return CONTENTS;
   }
}
