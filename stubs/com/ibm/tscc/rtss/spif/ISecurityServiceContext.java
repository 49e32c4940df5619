// Stand-in for the RTSS runtime: the context the runtime passes with an administrative call.
package com.ibm.tscc.rtss.spif;

public interface ISecurityServiceContext
{
}
