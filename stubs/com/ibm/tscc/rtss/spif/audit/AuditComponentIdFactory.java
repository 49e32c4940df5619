// Stand-in for the RTSS runtime: creates the component identities of audit events.
package com.ibm.tscc.rtss.spif.audit;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuditComponentIdFactory
{
   /** An empty identity for a component in the given role; toString lists the fields that were set. */
   public static IAuditComponentId createAuditComponentId(EAuditComponentIdType type)
   {
      return new ComponentId(type);
   }

   private static class ComponentId implements IAuditComponentId
   {
      private final EAuditComponentIdType _type;
      private final Map<String, String> _fields = new LinkedHashMap<String, String>();

      ComponentId(EAuditComponentIdType type) { _type = type; }

      public void setComponent(String value) { set("component", value); }
      public void setComponentAppName(String value) { set("componentAppName", value); }
      public void setSubComponent(String value) { set("subComponent", value); }
      public void setComponentIdType(String value) { set("componentIdType", value); }
      public void setComponentType(String value) { set("componentType", value); }
      public void setComponentLocation(String value) { set("componentLocation", value); }
      public void setComponentLocationType(String value) { set("componentLocationType", value); }

      private synchronized void set(String name, String value)
      {
         if (value == null)
            _fields.remove(name);
         else
            _fields.put(name, value);
      }

      public synchronized String toString()
      {
         StringBuilder sb = new StringBuilder(String.valueOf(_type));
         for (Map.Entry<String, String> field : _fields.entrySet())
            sb.append(", ").append(field.getKey()).append('=').append(field.getValue());
         return sb.toString();
      }
   }
}
