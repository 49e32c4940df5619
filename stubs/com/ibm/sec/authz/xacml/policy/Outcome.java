// Stand-in for IBM's XACML engine: the decision of a rule or policy with its status, obligations and deciding rule.
package com.ibm.sec.authz.xacml.policy;

import com.ibm.sec.authz.xacml.provider.Decision;
import com.ibm.sec.authz.xacml.provider.Status;
import com.ibm.sec.authz.xacml.provider.StatusCode;
import java.util.ArrayList;
import java.util.List;

public final class Outcome {
    public final Decision decision;
    /** Null for ok. */
    public Status status;
    public final List<Obligation> obligations = new ArrayList<>();
    /** The RuleId of the rule that decided, if any. */
    public String ruleId;

    private Outcome(Decision decision) {
        this.decision = decision;
    }

    public static Outcome of(Decision decision) {
        return new Outcome(decision);
    }

    /** Indeterminate, with status missing-attribute or processing-error and the exception's message. */
    public static Outcome error(Exception e) {
        Outcome o = new Outcome(Decision.INDETERMINATE);
        o.status = new Status(StatusCode.createStatusCode(e instanceof MissingAttributeException
            ? StatusCode.MISSING_ATTRIBUTE : StatusCode.PROCESSING_ERROR));
        o.status.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        return o;
    }
}
