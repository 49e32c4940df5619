// Stand-in for the RTSS runtime: the WS-Trust status of a RequestSecurityTokenResponse.
package com.ibm.tscc.rtss.spif.sts;

public interface IStatus
{
   String CODE_VALID = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/status/valid";
   String CODE_INVALID = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/status/invalid";

   boolean isValid();

   /** CODE_VALID or CODE_INVALID. */
   String getCode();

   /** Why the status is what it is. */
   String getReason();
}
