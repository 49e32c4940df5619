// Stand-in for the RTSS runtime: a WS-Addressing endpoint reference of an STS request.
package com.ibm.tscc.rtss.spif.sts;

public interface IEndpointReference
{
   String getAddress();
   String getPortType();
   String getServiceName();
   String getPortName();
}
