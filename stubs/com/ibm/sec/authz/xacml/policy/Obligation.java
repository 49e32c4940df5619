// Stand-in for IBM's XACML engine: an obligation returned with a decision.
package com.ibm.sec.authz.xacml.policy;

import java.util.List;

public interface Obligation {
    void addAttributeAssignment(AttributeAssignment assignment);

    Obligation copy();

    /** Mutable list of the assignments. */
    List<AttributeAssignment> getAttributeAssignments();

    /** True when the obligation goes with Permit, false with Deny. */
    boolean getFulfillOn();

    String getObligationId();
}
