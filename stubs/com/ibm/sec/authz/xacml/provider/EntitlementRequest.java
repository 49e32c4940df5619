// Stand-in for IBM's XACML engine: an entitlement request (a XACML request and the desired decision).
package com.ibm.sec.authz.xacml.provider;

public class EntitlementRequest {
    private final Request _request;
    private final Decision _desired;

    public EntitlementRequest(Request request, Decision desiredDecision) {
        _request = request;
        _desired = desiredDecision;
    }

    public Request getRequest() {
        return _request;
    }

    public Decision getDesiredDecision() {
        return _desired;
    }
}
