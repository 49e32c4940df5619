// Stand-in for Eclipse Higgins IdAS: the base exception of the IdAS API.
package org.eclipse.higgins.idas.api;

public class IdASException extends Exception
{
   private static final long serialVersionUID = 1L;

   public IdASException(String message) { super(message); }
   public IdASException(Throwable cause) { super(cause); }
   public IdASException(String message, Throwable cause) { super(message, cause); }
}
