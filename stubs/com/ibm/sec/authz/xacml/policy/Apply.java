// Stand-in for IBM's XACML engine: a function application (Apply element) of a policy.
package com.ibm.sec.authz.xacml.policy;

import java.util.List;

public interface Apply extends IExpression {
    void addArgument(IExpression argument);

    List<IExpression> getArguments();

    boolean isOptimizable();

    void resetArguments();

    void setArguments(List<IExpression> arguments);

    /** False when the arguments do not suit the function: the policy is then a syntax error. */
    boolean validateArguments();

    boolean isConstant();

    void close();

    void prepare();

    Apply copy();

    String getFunctionURI();
}
