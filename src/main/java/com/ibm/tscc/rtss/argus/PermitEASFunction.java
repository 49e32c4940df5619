/*
 * Marks the XACML effect a rule wants as PERMIT. getDesiredResponse returns that decision, copy
 * builds a new instance holding copies of the arguments, and getFunctionURI identifies the
 * function by FUNCTION_ID.
 */
package com.ibm.tscc.rtss.argus;

import com.ibm.sec.authz.xacml.policy.Apply;
import com.ibm.sec.authz.xacml.policy.IExpression;
import com.ibm.sec.authz.xacml.provider.Decision;

/**
 * EASFunction (ARGUS PERMIT) -- function to indicate the desired XACML effect: PERMIT.
 */
public class PermitEASFunction extends AbstractEASFunction
    {

    /////////////////////////////////////////////////////////////////////////
    // Administrative tags
    /////////////////////////////////////////////////////////////////////////
    private static final String PermitEASFunction_java_sourceCodeID = "$Id: %Z%%M%  %I%  %W%  %G%  %U% $"; //$NON-NLS-1$ 
    private static final String PermitEASFunction_java_copyright = "Licensed Materials - Property of Acme\n5724-S24\n(C) Copyright Acme 2008. All Rights Reserved.\nU.S. Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme.\n"; //$NON-NLS-1$

    /**
     * Identifier returned by getFunctionURI for this function.
     */
    public static final String FUNCTION_ID = "http://tspm.ibm.com/7.0/functions/erulePermit";

   /**
     * returns the function value
     * @return the desired effect: PERMIT
     */
    @Override
    public Decision getDesiredResponse()
    {
        return Decision.PERMIT;
    }
    
    /**
     * Adds the result of copy() for each argument, in the original order, so changes to the new
     * instance's argument list do not affect this one.
     */
    public Apply copy()
        {
        Apply retVal = new PermitEASFunction();
        for (IExpression thisArg : getArguments())
            {
            retVal.addArgument(thisArg.copy());
            }
        return retVal;
        }

    public String getFunctionURI()
        {
        return FUNCTION_ID;
        }
    
    
    }
