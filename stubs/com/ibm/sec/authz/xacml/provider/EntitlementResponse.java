// Stand-in for IBM's XACML engine: the answer to an entitlement request.
package com.ibm.sec.authz.xacml.provider;

import java.util.ArrayList;
import java.util.List;

public class EntitlementResponse {
    private final Status _status;
    private final List<Entitlement> _entitlements = new ArrayList<>();

    public EntitlementResponse(Status status) {
        _status = status;
    }

    public Status getStatus() {
        return _status;
    }

    /** Mutable list of the entitlements. */
    public List<Entitlement> getEntitlements() {
        return _entitlements;
    }

    public String toString() {
        return "EntitlementResponse[" + _status + ", " + _entitlements + "]";
    }
}
