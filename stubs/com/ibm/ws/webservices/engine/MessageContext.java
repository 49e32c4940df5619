// Stand-in for WebSphere's web services engine: the SOAP message context of the current request.
package com.ibm.ws.webservices.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

/**
 * The message of a SOAP request and its properties (the host's endpoint sets
 * <code>transport.http.servletRequest</code> to the HttpServletRequest); the endpoint makes it the
 * current thread's context for the time of the request.
 */
public class MessageContext implements SOAPMessageContext
{
   private static final ThreadLocal<MessageContext> _current = new ThreadLocal<MessageContext>();

   private final Map<String, Object> _properties = new ConcurrentHashMap<String, Object>();
   private volatile SOAPMessage _message;

   public MessageContext(SOAPMessage message)
   {
      _message = message;
   }

   /** The current thread's message context, null when none. */
   public static MessageContext getCurrentThreadsContext()
   {
      return _current.get();
   }

   /** Sets the current thread's message context; null clears it. */
   public static void setCurrentThreadsContext(MessageContext context)
   {
      if (context == null)
         _current.remove();
      else
         _current.set(context);
   }

   public SOAPMessage getMessage() { return _message; }
   public void setMessage(SOAPMessage message) { _message = message; }

   /** No SOAP actor roles are played by this host. */
   public String[] getRoles() { return new String[0]; }

   /** Sets a property; a null value removes it. */
   public void setProperty(String name, Object value)
   {
      if (value == null)
         _properties.remove(name);
      else
         _properties.put(name, value);
   }

   public Object getProperty(String name) { return _properties.get(name); }
   public void removeProperty(String name) { _properties.remove(name); }
   public boolean containsProperty(String name) { return _properties.containsKey(name); }
   public Iterator<String> getPropertyNames() { return new ArrayList<String>(_properties.keySet()).iterator(); }
}
