// Stand-in for IBM's XACML engine: what policies and policy sets share (target, combining, obligations, parameters).
package com.ibm.sec.authz.xacml.policy;

import com.ibm.sec.authz.xacml.internal.runtime.EvaluationContext;
import com.ibm.sec.authz.xacml.provider.Decision;
import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

public abstract class AbstractPolicy implements Evaluable {
    public static final String DENY_OVERRIDES = "deny-overrides";
    public static final String PERMIT_OVERRIDES = "permit-overrides";
    public static final String FIRST_APPLICABLE = "first-applicable";

    private final String _id;
    private final Element _element;
    private final Target _target;
    private final String _algorithm;
    private final List<Evaluable> _children;
    private final List<Obligation> _obligations;
    private final Map<String, List<AttributeValue>> _parameters;

    /** @param algorithm DENY_OVERRIDES, PERMIT_OVERRIDES or FIRST_APPLICABLE */
    protected AbstractPolicy(String id, Element element, Target target, String algorithm, List<Evaluable> children,
        List<Obligation> obligations, Map<String, List<AttributeValue>> parameters) {
        _id = id;
        _element = element;
        _target = target;
        _algorithm = algorithm;
        _children = children;
        _obligations = obligations;
        _parameters = parameters;
    }

    public String getIdentifier() {
        return _id;
    }

    /** The element the policy was parsed from. */
    public Element getElement() {
        return _element;
    }

    public Target getTarget() {
        return _target;
    }

    public List<Evaluable> getChildren() {
        return _children;
    }

    /** The values of the CombinerParameters with this ParameterName. */
    public List<AttributeValue> getCombinerParameters(String name) {
        return _parameters.getOrDefault(name, Collections.emptyList());
    }

    public Outcome evaluate(EvaluationContext ctx) {
        ctx.push(this);
        try {
            if (!_target.matches(ctx)) {
                return Outcome.of(Decision.NOT_APPLICABLE);
            }
            Outcome o = combine(_algorithm, _children, ctx);
            if (o.decision == Decision.PERMIT || o.decision == Decision.DENY) {
                for (Obligation ob : _obligations) {
                    if (ob.getFulfillOn() == (o.decision == Decision.PERMIT)) {
                        o.obligations.add(ob.copy());
                    }
                }
            }
            return o;
        } catch (XACMLProcessingException | RuntimeException e) {
            return Outcome.error(e);
        } finally {
            ctx.pop();
        }
    }

    /**
     * Combines the decisions of the children. first-applicable: the first decision that is not NotApplicable.
     * deny-overrides: Deny, else Indeterminate, else Permit, else NotApplicable (permit-overrides the same with
     * Permit and Deny exchanged). The result has the obligations of the children with the same decision.
     */
    public static Outcome combine(String algorithm, List<? extends Evaluable> children, EvaluationContext ctx) {
        List<Outcome> outcomes = new ArrayList<>();
        for (Evaluable child : children) {
            Outcome o = child.evaluate(ctx);
            if (FIRST_APPLICABLE.equals(algorithm) && o.decision != Decision.NOT_APPLICABLE) {
                return o;
            }
            outcomes.add(o);
        }
        Decision strong = PERMIT_OVERRIDES.equals(algorithm) ? Decision.PERMIT : Decision.DENY;
        Decision weak = strong == Decision.PERMIT ? Decision.DENY : Decision.PERMIT;
        Decision result = Decision.NOT_APPLICABLE;
        for (Decision d : new Decision[] { strong, Decision.INDETERMINATE, weak }) {
            if (result == Decision.NOT_APPLICABLE && outcomes.stream().anyMatch(o -> o.decision == d)) {
                result = d;
            }
        }
        Outcome ret = Outcome.of(result);
        for (Outcome o : outcomes) {
            if (o.decision == result && result != Decision.NOT_APPLICABLE) {
                ret.status = ret.status == null ? o.status : ret.status;
                ret.ruleId = ret.ruleId == null ? o.ruleId : ret.ruleId;
                ret.obligations.addAll(o.obligations);
            }
        }
        return ret;
    }
}
