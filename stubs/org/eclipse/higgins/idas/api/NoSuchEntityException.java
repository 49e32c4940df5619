// Stand-in for Eclipse Higgins IdAS: raised when no entity has the requested id.
package org.eclipse.higgins.idas.api;

public class NoSuchEntityException extends IdASException
{
   private static final long serialVersionUID = 1L;

   public NoSuchEntityException(String message) { super(message); }
   public NoSuchEntityException(Throwable cause) { super(cause); }
   public NoSuchEntityException(String message, Throwable cause) { super(message, cause); }
}
