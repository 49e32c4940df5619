// Stand-in for IBM's XACML engine: lists the entitlements of a request for one context.
package com.ibm.sec.authz.xacml.provider;

public interface IXACMLEntitlementsProvider {
    EntitlementResponse getEntitlements(EntitlementRequest request);
}
