// Stand-in for Eclipse Higgins IdAS: raised when the context's authentication (bind) failed.
package org.eclipse.higgins.idas.api;

public class AuthenticationException extends IdASException
{
   private static final long serialVersionUID = 1L;

   public AuthenticationException(String message) { super(message); }
   public AuthenticationException(Throwable cause) { super(cause); }
   public AuthenticationException(String message, Throwable cause) { super(message, cause); }
}
