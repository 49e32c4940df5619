// Stand-in for the RTSS runtime: a WS-Trust RequestSecurityTokenResponse.
package com.ibm.tscc.rtss.spif.sts;

import org.w3c.dom.Element;

public interface IRequestSecurityTokenResponse
{
   IStatus getStatus();

   /** The token the STS returns, or null when the status is not valid. */
   Element getRequestedSecurityToken();
}
