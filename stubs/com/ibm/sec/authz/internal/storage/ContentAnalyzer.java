// Stand-in for IBM's XACML engine: finds the identifier of a policy document.
package com.ibm.sec.authz.internal.storage;

import com.ibm.sec.authz.xacml.config.InvalidIdentifierException;
import org.w3c.dom.Element;

public final class ContentAnalyzer {
    private ContentAnalyzer() {
    }

    /** The PolicyId of a Policy or the PolicySetId of a PolicySet. */
    public static String extractIdentifier(Element document) {
        for (String attr : new String[] { "PolicyId", "PolicySetId" }) {
            if (document.hasAttribute(attr)) {
                return document.getAttribute(attr);
            }
        }
        throw new InvalidIdentifierException("The document <" + document.getNodeName()
            + "> has neither a PolicyId nor a PolicySetId");
    }
}
