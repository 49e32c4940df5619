// Stand-in for IBM's XACML engine: a policy that does not follow the XACML syntax.
package com.ibm.sec.authz.xacml.config;

public class XACMLSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public XACMLSyntaxException(String message) {
        super(message);
    }

    public XACMLSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
