// Stand-in for the RTSS runtime: the identity of a component (reporter or source) of an audit event.
package com.ibm.tscc.rtss.spif.audit;

public interface IAuditComponentId
{
   void setComponent(String component);

   void setComponentAppName(String componentAppName);

   void setSubComponent(String subComponent);

   void setComponentIdType(String componentIdType);

   void setComponentType(String componentType);

   void setComponentLocation(String componentLocation);

   void setComponentLocationType(String componentLocationType);
}
