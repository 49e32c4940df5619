// Stand-in for the RTSS runtime: the audit service.
package com.ibm.tscc.rtss.spif.audit;

import com.ibm.tscc.rtss.exception.RTSSException;
import com.ibm.tscc.rtss.spif.IRuntimeService;

public interface IAuditRuntimeService extends IRuntimeService
{
   /** True when audit events are recorded. */
   boolean isAuditing();

   /** A new, empty event of the given type. */
   IAuditEvent createAuditEvent(EAuditEventType type);

   /** The identity of this runtime instance as reporter of events, or null. */
   IAuditComponentId getRTSSInstanceInfo();

   /** Records an event made by createAuditEvent. */
   void audit(IAuditEvent event) throws RTSSException;
}
