// Stand-in for the RTSS runtime: an STS configuration that builds and answers WS-Trust requests.
package com.ibm.tscc.rtss.spif.sts;

import com.ibm.tscc.rtss.exception.RTSSException;

public interface ISTSRuntimeProvider
{
   IRequestSecurityToken createRequestSecurityToken();

   /** A WS-Addressing endpoint reference; every argument but the address may be null. */
   IEndpointReference createEndpointReference(String address, String portType, String serviceName, String portName);

   ISTSRequest createSTSRequest();

   /** One response per request security token of the request; RTSSException when the request holds none. */
   ISTSResponse requestSecurityToken(ISTSRequest request) throws RTSSException;
}
