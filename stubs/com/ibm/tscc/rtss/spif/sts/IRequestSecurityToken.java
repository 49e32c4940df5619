// Stand-in for the RTSS runtime: a WS-Trust RequestSecurityToken.
package com.ibm.tscc.rtss.spif.sts;

import org.w3c.dom.Element;

public interface IRequestSecurityToken
{
   String getRequestType();
   void setRequestType(String requestType);
   IEndpointReference getAppliesTo();
   void setAppliesTo(IEndpointReference appliesTo);
   IEndpointReference getIssuer();
   void setIssuer(IEndpointReference issuer);
   /** The token the request is about (here a SAML assertion). */
   Element getBaseReference();
   void setBaseReference(Element baseReference);
}
