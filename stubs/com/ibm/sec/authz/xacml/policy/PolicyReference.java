// Stand-in for IBM's XACML engine: a PolicyIdReference or PolicySetIdReference (also to external services).
package com.ibm.sec.authz.xacml.policy;

import com.ibm.sec.authz.xacml.internal.runtime.EvaluationContext;
import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;

public class PolicyReference implements Evaluable {
    private final String _reference;
    private final boolean _policySet;

    public PolicyReference(String reference, boolean policySet) {
        _reference = reference;
        _policySet = policySet;
    }

    public String getReference() {
        return _reference;
    }

    public Outcome evaluate(EvaluationContext ctx) {
        try {
            return ctx.evaluateReference(_reference, _policySet);
        } catch (XACMLProcessingException | RuntimeException e) {
            return Outcome.error(e);
        }
    }
}
