// Stand-in for IBM's XACML engine: an external service that decides a policy reference.
package com.ibm.sec.authz.xacml.provider;

public interface IExternalAuthorizationService {
    Decision evaluate(RequestContext context);

    String getIdentifier();
}
