// Stand-in for the RTSS runtime: the security token service (STS) runtime service.
package com.ibm.tscc.rtss.spif.sts;

import com.ibm.tscc.rtss.exception.RTSSException;
import com.ibm.tscc.rtss.spif.IRuntimeService;

public interface ISTSRuntimeService extends IRuntimeService
{
   /** The provider of an STS configuration; RTSSException when the configuration is not defined. */
   ISTSRuntimeProvider getSTSRuntimeProvider(String configId) throws RTSSException;
}
