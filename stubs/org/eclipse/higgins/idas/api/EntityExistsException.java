// Stand-in for Eclipse Higgins IdAS: raised when an entity with that id exists already.
package org.eclipse.higgins.idas.api;

public class EntityExistsException extends IdASException
{
   private static final long serialVersionUID = 1L;

   public EntityExistsException(String message) { super(message); }
   public EntityExistsException(Throwable cause) { super(cause); }
   public EntityExistsException(String message, Throwable cause) { super(message, cause); }
}
