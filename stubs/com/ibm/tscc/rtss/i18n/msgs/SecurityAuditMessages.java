// Stand-in for the RTSS runtime: the runtime's audit message bundle.
package com.ibm.tscc.rtss.i18n.msgs;

import java.util.ListResourceBundle;

public class SecurityAuditMessages extends ListResourceBundle
{
   private static final Object[][] CONTENTS = {
      {"audit_record_failure", "The audit record could not be written."},
      {"audit_event_create_failure", "The audit event could not be created."},
      {"audit_file_missing", "Auditing is on but the preferences item {0} names no audit.file."},
      {"audit_file_write_failure", "The audit record could not be appended to {0}: {1}"},
      {"audit_event_unknown", "The audit event of class {0} was not created by this audit service."},
   };

   protected Object[][] getContents()
   {
      return CONTENTS;
   }
}
