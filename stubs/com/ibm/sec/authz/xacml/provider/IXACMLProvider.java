// Stand-in for IBM's XACML engine: evaluates XACML requests for one context.
package com.ibm.sec.authz.xacml.provider;

public interface IXACMLProvider {
    Response evaluateRequest(Request request);
}
