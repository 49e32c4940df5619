/*
 * Defines an external-rule function whose desired response is always DENY, identified by the
 * FUNCTION_ID URI and reproduced with its arguments by copy.
 */
package com.ibm.tscc.rtss.argus;

import com.ibm.sec.authz.xacml.policy.Apply;
import com.ibm.sec.authz.xacml.policy.IExpression;
import com.ibm.sec.authz.xacml.provider.Decision;

/**
 * External rule function that responds with a DENY.
 * 
 * 
 */
public class DenyEASFunction extends AbstractEASFunction {

   private final static String sourceCodeID = "$Id: %Z%%M%  %I%  %W%  %G%  %U% $"; //$NON-NLS-1$
   private final static String copyright = "Licensed Materials - Property of Example Corp\n" + "5724-S24\n" + "(C) Copyright Example Corporation 2008. All Rights Reserved.\n" + //$NON-NLS-2$
         "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
         "restricted by GSA ADP Schedule Contract with Example Corp.\n"; //$NON-NLS-1$

   public static final String FUNCTION_ID = "http://tspm.ibm.com/7.0/functions/eruleDeny";

   public DenyEASFunction() {

   }

   public Decision getDesiredResponse() {

      return Decision.DENY;

   }

   /**
    * Builds a new instance and adds the copy() result of each argument in the original order,
    * rather than the argument objects themselves.
    */
   public Apply copy() {

      Apply retVal = new DenyEASFunction();
      for (IExpression thisArg : this.getArguments()) {
         retVal.addArgument(thisArg.copy());
      }

      return retVal;

   }

   public String getFunctionURI() {

      return FUNCTION_ID;

   }
}
