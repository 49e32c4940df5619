// Stand-in for IBM's XACML engine: an error while evaluating a request.
package com.ibm.sec.authz.xacml.provider;

public class XACMLProcessingException extends Exception {
    private static final long serialVersionUID = 1L;

    public XACMLProcessingException(String message) {
        super(message);
    }

    public XACMLProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
