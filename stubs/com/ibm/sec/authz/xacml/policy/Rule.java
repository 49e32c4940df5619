// Stand-in for IBM's XACML engine: a rule (Effect, Target, Condition).
package com.ibm.sec.authz.xacml.policy;

import com.ibm.sec.authz.xacml.internal.runtime.EvaluationContext;
import com.ibm.sec.authz.xacml.provider.Decision;
import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;

public class Rule implements Evaluable {
    private final String _id;
    private final boolean _permit;
    private final Target _target;
    private final IExpression _condition;

    public Rule(String ruleId, boolean permit, Target target, IExpression condition) {
        _id = ruleId;
        _permit = permit;
        _target = target;
        _condition = condition;
    }

    public Target getTarget() {
        return _target;
    }

    public Outcome evaluate(EvaluationContext ctx) {
        try {
            if (!_target.matches(ctx)) {
                return Outcome.of(Decision.NOT_APPLICABLE);
            }
            if (_condition != null) {
                Object v = _condition.evaluateExpression(ctx);
                if (!(v instanceof Boolean)) {
                    throw new XACMLProcessingException("The condition of rule " + _id + " gave " + v + ", not a boolean");
                }
                if (!(Boolean) v) {
                    return Outcome.of(Decision.NOT_APPLICABLE);
                }
            }
            Outcome o = Outcome.of(_permit ? Decision.PERMIT : Decision.DENY);
            o.ruleId = _id;
            return o;
        } catch (XACMLProcessingException | RuntimeException e) {
            return Outcome.error(e);
        }
    }
}
