package com.ibm.tscc.rtss.authz.api;

/**
 * An exception that can arise when processing an {@code Obligation}
 *
 * @see IObligationHandler
 */
public class ObligationHandlerException extends Exception {
    private static final long serialVersionUID = 6618579989255031557L;

	public ObligationHandlerException(){
        super();
    }
    
    public ObligationHandlerException(final String message,
            final Throwable cause){
        super(message, cause);
    }

    public ObligationHandlerException(final String message){
        super(message);
    }
    
    /**
     * Unlike AttributeInstantiationException and AuthzException, the cause here may be any
     * Throwable, including an Error.
     */
    public ObligationHandlerException(final Throwable cause){
        super(cause);
    }
}
