// Stand-in for IBM's XACML engine: an expression of a policy (a value, a designator or a function application).
package com.ibm.sec.authz.xacml.policy;

import com.ibm.sec.authz.xacml.provider.RequestContext;
import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;

public interface IExpression {
    /** The data type URI of the value the expression gives (designators give a bag of it). */
    String getDataType();

    /** A single typed value, or a java.util.List bag for designators. */
    Object evaluateExpression(RequestContext context) throws XACMLProcessingException;

    IExpression copy();
}
