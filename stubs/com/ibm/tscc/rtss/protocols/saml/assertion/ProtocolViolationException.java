// Stand-in for the RTSS runtime: a SAML message that does not follow the protocol.
package com.ibm.tscc.rtss.protocols.saml.assertion;

public class ProtocolViolationException extends Exception
{
   private static final long serialVersionUID = 1L;

   public ProtocolViolationException(String message) { super(message); }
   public ProtocolViolationException(String message, Throwable cause) { super(message, cause); }
}
