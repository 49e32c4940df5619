// Stand-in for IBM's XACML engine: a policy object that cannot be written as XML.
package com.ibm.sec.authz.xacml.internal.io;

public class XACMLCreationException extends Exception {
    private static final long serialVersionUID = 1L;

    public XACMLCreationException(String message) {
        super(message);
    }

    public XACMLCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
