// Stand-in for Eclipse Higgins IdAS: raised when the context is used before it was opened.
package org.eclipse.higgins.idas.api;

public class ContextNotOpenException extends IdASException
{
   private static final long serialVersionUID = 1L;

   public ContextNotOpenException(String message) { super(message); }
   public ContextNotOpenException(Throwable cause) { super(cause); }
   public ContextNotOpenException(String message, Throwable cause) { super(message, cause); }
}
