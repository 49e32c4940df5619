// Stand-in for the RTSS runtime: an action run inside the (J2EE) container.
package com.ibm.tscc.rtss.osgi.common.j2ee;

public interface J2EEContainerAction
{
   Object run() throws J2EEContainerActionException;
}
