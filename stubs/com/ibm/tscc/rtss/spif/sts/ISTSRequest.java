// Stand-in for the RTSS runtime: a request to the STS, a collection of RequestSecurityTokens.
package com.ibm.tscc.rtss.spif.sts;

import java.util.List;

public interface ISTSRequest
{
   /** The live list of the request's tokens; add to it to build the request. */
   List<IRequestSecurityToken> getRequestSecurityTokenCollection();
}
