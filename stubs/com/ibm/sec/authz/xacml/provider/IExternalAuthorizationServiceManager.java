// Stand-in for IBM's XACML engine: knows which policy references are external services.
package com.ibm.sec.authz.xacml.provider;

public interface IExternalAuthorizationServiceManager {
    IExternalAuthorizationService getExternalService(String identifier) throws XACMLProcessingException;

    boolean isExternalService(String identifier);
}
