// Stand-in for the RTSS runtime: the type of every runtime service a security service offers.
package com.ibm.tscc.rtss.spif;

public interface IRuntimeService
{
}
