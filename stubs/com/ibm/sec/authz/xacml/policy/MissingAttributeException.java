// Stand-in for IBM's XACML engine: a MustBePresent attribute that neither the request nor a finder has.
package com.ibm.sec.authz.xacml.policy;

import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;

public class MissingAttributeException extends XACMLProcessingException {
    private static final long serialVersionUID = 1L;

    public MissingAttributeException(String message) {
        super(message);
    }
}
