// Stand-in for IBM's XACML engine: a XACML PolicySet (policies, policy sets and references combined by a policy-combining algorithm).
package com.ibm.sec.authz.xacml.policy;

import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

public class PolicySet extends AbstractPolicy {
    public PolicySet(String policySetId, Element element, Target target, String algorithm, List<Evaluable> children,
        List<Obligation> obligations, Map<String, List<AttributeValue>> parameters) {
        super(policySetId, element, target, algorithm, children, obligations, parameters);
    }
}
