// Stand-in for the RTSS runtime: the class (kind) of a security service.
package com.ibm.tscc.rtss.spif;

public interface IServiceClass
{
   String getName();
}
