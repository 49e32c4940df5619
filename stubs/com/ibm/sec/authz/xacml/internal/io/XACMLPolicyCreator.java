// Stand-in for IBM's XACML engine: writes policy objects back as XACML elements.
package com.ibm.sec.authz.xacml.internal.io;

import com.ibm.sec.authz.xacml.policy.AbstractPolicy;
import com.ibm.sec.authz.xacml.policy.Policy;
import com.ibm.sec.authz.xacml.policy.PolicySet;
import java.util.Properties;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XACMLPolicyCreator {
    public XACMLPolicyCreator(Properties props) {
    }

    public Element createPolicy(Document doc, Policy policy) throws XACMLCreationException {
        return create(doc, policy);
    }

    public Element createPolicySet(Document doc, PolicySet policySet) throws XACMLCreationException {
        return create(doc, policySet);
    }

    /** Policy objects keep the element they were parsed from: it is imported into the document. */
    private Element create(Document doc, AbstractPolicy policy) throws XACMLCreationException {
        if (policy == null || policy.getElement() == null) {
            throw new XACMLCreationException("No XACML source is known for the policy "
                + (policy == null ? null : policy.getIdentifier()));
        }
        try {
            return (Element) doc.importNode(policy.getElement(), true);
        } catch (RuntimeException e) {
            throw new XACMLCreationException("Cannot create the XML of " + policy.getIdentifier() + ": " + e.getMessage(), e);
        }
    }
}
