// Stand-in for the RTSS runtime: the answer of the STS and the SOAP envelope that carries it.
package com.ibm.tscc.rtss.spif.sts;

import java.util.List;

import org.w3c.dom.Element;

public interface ISTSResponse
{
   /** One response per RequestSecurityToken of the request, in the same order. */
   List<IRequestSecurityTokenResponse> getRequestSecurityTokenResponseCollection();

   Element getSOAPEnvelope();
}
