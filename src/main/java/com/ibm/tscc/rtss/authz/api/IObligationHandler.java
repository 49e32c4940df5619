package com.ibm.tscc.rtss.authz.api;

import java.util.Map;
import java.util.Properties;

/**
 * An API for plug-ins that will handle {@code Obligation} elements from
 * XACML policies.
 *
 */
public interface IObligationHandler {
    /**
     * A false return from handleObligation means the obligation was not handled. An
     * ObligationHandlerException means handling failed while processing, so keep the two cases
     * distinct. The permit flag carries the PDP decision, so one handler can act differently on
     * permit and deny.
     */
    public static final String IObligationHandler_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
    public static final String IObligationHandler_java_copyright =
        "Licensed Materials - Property of Acme"+"\n"+
        "5724-S24"+"\n"+
        "(C) Copyright Acme Corporation 2012. All Rights Reserved."+"\n"+
        "U.S. Government Users Restricted Rights - Use, duplication or disclosure"+"\n"+
        "restricted by GSA ADP Schedule Contract with Acme Corp."+"\n";

    /**
     * Starts up the plug-in according to the configuration parameters
     * associated with the plug-in.
     * 
     * @param configParameters the configuration parameters for this plug-in
     */
    public void startup(final Properties configParameters);
    
    /**
     * Shuts down the plug-in instance
     */
    public void shutdown();

    /**
     * This method enables a plug-in to handle the processing of
     * an obligation.
     * 
     * @param obligationId the identifier of the {@code Obligation}
     * @param attributes an assignment of attributes for the {@code Obligation}
     * @param request the RTSS {@code RequestContext} instance for this request
     * @param permit if the RTSS PDP determined that the request is
     * permitted
     * @return {@code true} if the {@code Obligation} was handled, and {@code false}
     * otherwise
     * @throws ObligationHandlerException if an error arises while the
     * obligation is processed
     */
    public boolean handleObligation(String obligationId,
        Map<String, Object> attributes, RequestContext request,
        boolean permit) throws ObligationHandlerException;
}
