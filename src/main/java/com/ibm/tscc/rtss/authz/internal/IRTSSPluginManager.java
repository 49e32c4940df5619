package com.ibm.tscc.rtss.authz.internal;

/**
 * An API that handles the plug-in resolution activities of the RTSS
 * PDP.
 *
 */
public interface IRTSSPluginManager {
    public static final String IRTSSPluginManager_java_copyright =
        "Licensed Materials - Property of Acme\n"+
        "5724-S24\n"+
        "(C) Copyright Acme Corporation 2012. All Rights Reserved.\n"+
        "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+
        "restricted by GSA ADP Schedule Contract with Acme Corp.\n";
    
    /**
     * getPluginDefinitions prefixes every extension point ID with this value, so changing it
     * changes every registry lookup.
     */
    public static final String PLUGIN_ID = "com.ibm.tscc.rtss.authz";

}
