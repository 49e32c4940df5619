// Stand-in for the RTSS runtime: an administrative command sent to a security service.
package com.ibm.tscc.rtss.spif;

public class ServiceCommand
{
   private final String _command;

   public ServiceCommand(String command)
   {
      _command = command;
   }

   public String getCommand()
   {
      return _command;
   }

   public String toString()
   {
      return _command;
   }
}
