// Stand-in for the RTSS runtime: the answer of a security service to an administrative command.
package com.ibm.tscc.rtss.spif;

public class ServiceCommandResult
{
   private String _status;
   private Object _value;
   private Class<?> _valueClass;
   private String _dialect;

   public String getStatus() { return _status; }
   public void setStatus(String status) { _status = status; }
   public Object getValue() { return _value; }
   public void setValue(Object value) { _value = value; }
   public Class<?> getValueClass() { return _valueClass; }
   public void setValueClass(Class<?> valueClass) { _valueClass = valueClass; }
   public String getDialect() { return _dialect; }
   public void setDialect(String dialect) { _dialect = dialect; }
}
