// Stand-in for IBM's XACML engine: a XACML Policy (rules combined by a rule-combining algorithm).
package com.ibm.sec.authz.xacml.policy;

import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

public class Policy extends AbstractPolicy {
    public Policy(String policyId, Element element, Target target, String algorithm, List<Evaluable> rules,
        List<Obligation> obligations, Map<String, List<AttributeValue>> parameters) {
        super(policyId, element, target, algorithm, rules, obligations, parameters);
    }
}
