// Stand-in for the RTSS runtime: the roles of a component named in an audit event.
package com.ibm.tscc.rtss.spif.audit;

public enum EAuditComponentIdType
{
   REPORTER, SOURCE
}
