// Stand-in for IBM's XACML engine: the obligations of policies, of responses and of the audit.
package com.ibm.sec.authz.xacml.policy;

import java.util.ArrayList;
import java.util.List;

public class XACMLObligation implements Obligation {
    private final String _id;
    private final boolean _fulfillOnPermit;
    private final List<AttributeAssignment> _assignments = new ArrayList<>();

    public XACMLObligation(String obligationId, boolean fulfillOnPermit) {
        _id = obligationId;
        _fulfillOnPermit = fulfillOnPermit;
    }

    public void addAttributeAssignment(AttributeAssignment assignment) {
        _assignments.add(assignment);
    }

    public Obligation copy() {
        XACMLObligation ret = new XACMLObligation(_id, _fulfillOnPermit);
        ret._assignments.addAll(_assignments);
        return ret;
    }

    public List<AttributeAssignment> getAttributeAssignments() {
        return _assignments;
    }

    public boolean getFulfillOn() {
        return _fulfillOnPermit;
    }

    public String getObligationId() {
        return _id;
    }

    public String toString() {
        return "Obligation[" + _id + " on " + (_fulfillOnPermit ? "Permit" : "Deny") + ", " + _assignments + "]";
    }
}
