// Stand-in for IBM's XACML engine: a rule, policy, policy set or reference that gives a decision.
package com.ibm.sec.authz.xacml.policy;

import com.ibm.sec.authz.xacml.internal.runtime.EvaluationContext;

public interface Evaluable {
    Outcome evaluate(EvaluationContext context);
}
