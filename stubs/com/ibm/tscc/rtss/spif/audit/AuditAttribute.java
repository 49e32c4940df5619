// Stand-in for the RTSS runtime: a named value recorded in an audit event.
package com.ibm.tscc.rtss.spif.audit;

public class AuditAttribute
{
   private final String _name;
   private final Object _value;

   public AuditAttribute(String name, Object value)
   {
      _name = name;
      _value = value;
   }

   public String getName() { return _name; }
   public Object getValue() { return _value; }

   public String toString()
   {
      return _name + " = " + _value;
   }
}
