// Stand-in for the RTSS runtime: the kinds of audit events.
package com.ibm.tscc.rtss.spif.audit;

public enum EAuditEventType
{
   AUTHORIZATION
}
