// Stand-in for the RTSS runtime: reads the distribution ContextId header of the current SOAP message.
package com.ibm.tscc.rtss.common.util.ws;

import com.ibm.ws.webservices.engine.MessageContext;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

public class WSAddressingHandler
{
   public static final QName CONTEXT_ID = new QName("http://security.tivoli.ibm.com/policy/distribution", "ContextId");

   private static final Logger _logger = Logger.getLogger(WSAddressingHandler.class.getName());

   /**
    * The trimmed text of the header element {http://security.tivoli.ibm.com/policy/distribution}ContextId
    * of the current thread's SOAP message; null when there is no message context, message, header
    * or such element, or when its text is blank.
    */
   public static String getContextFromMessageHeader()
   {
      MessageContext context = MessageContext.getCurrentThreadsContext();
      SOAPMessage message = context == null ? null : context.getMessage();
      if (message == null)
         return null;
      try {
         SOAPHeader header = message.getSOAPHeader();
         Iterator<?> elements = header == null ? null : header.getChildElements(CONTEXT_ID);
         if (elements == null || !elements.hasNext())
            return null;
         String contextId = ((org.w3c.dom.Node) elements.next()).getTextContent().trim();
         return contextId.isEmpty() ? null : contextId;
      } catch (SOAPException e) {
         _logger.log(Level.FINE, "Cannot read the SOAP header of the current message", e);
         return null;
      }
   }
}
