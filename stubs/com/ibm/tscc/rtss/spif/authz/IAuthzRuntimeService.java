// Stand-in for the RTSS runtime: the runtime service interface of authorization services.
package com.ibm.tscc.rtss.spif.authz;

import com.ibm.tscc.rtss.exception.RTSSException;
import com.ibm.tscc.rtss.spif.IRuntimeService;
import com.ibm.tscc.rtss.spif.ISecurityServiceContext;

import org.w3c.dom.Element;

public interface IAuthzRuntimeService extends IRuntimeService
{
   void startup();

   void shutdown();

   void reloadConfiguration();

   void refresh(ISecurityServiceContext ssContext);

   Object createRequest();

   Object parseRequest(Element request) throws RTSSException;

   Object evaluate(String context, Object request);

   Object getEntitlements(String context, Object request) throws RTSSException;

   Element evaluateXACML(Element xacmlRequest) throws RTSSException;

   Element evaluateSAML(Element samlRequest) throws RTSSException;

   Element evaluateEntitlements(Element entitlementRequest) throws RTSSException;
}
