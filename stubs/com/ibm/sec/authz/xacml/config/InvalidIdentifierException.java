// Stand-in for IBM's XACML engine: an unknown or missing policy identifier.
package com.ibm.sec.authz.xacml.config;

public class InvalidIdentifierException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidIdentifierException(String message) {
        super(message);
    }

    public InvalidIdentifierException(String message, Throwable cause) {
        super(message, cause);
    }
}
