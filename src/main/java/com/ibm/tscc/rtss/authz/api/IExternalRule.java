package com.ibm.tscc.rtss.authz.api;

import java.util.Properties;

/**
 * The API that an external rule extension has to implement.
 */
public interface IExternalRule {
    public static final String IExternalRule_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $"; //$NON-NLS-1$
    public static final String IExternalRule_java_copyright = "Licensed Materials - Property of Acme"+"\n"+
    "5724-S24"+"\n"+
    "(C) Copyright Acme Corporation 2010. All Rights Reserved."+"\n"+
    "U.S. Government Users Restricted Rights - Use, duplication or disclosure"+"\n"+
    "restricted by GSA ADP Schedule Contract with Acme Corp."+"\n";//$NON-NLS-1$

    /**
     * The decisions that an external rule may return
     */
    public enum Decision {
    	/**
    	 * These four values correspond to the XACML decision outcomes. Reordering them changes
    	 * ordinal() values.
    	 */
    	PERMIT,
    	DENY,
    	NOT_APPLICABLE,
    	INDETERMINATE
    }
    
    /**
     * Starts up the rule
     * @param prop configuration properties used for starting up the rule
     */
    public void startup(Properties prop);

    /**
     * Shuts the rule down
     */
    public void shutdown();

    /**
     * Evaluates the rule against a request.
     * @param context a {@code RequestContext} instance of all the request details
     * @return the decision of the rule
     */
    public Decision evaluate(RequestContext context);
    
}
