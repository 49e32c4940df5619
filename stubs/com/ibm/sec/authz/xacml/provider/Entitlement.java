// Stand-in for IBM's XACML engine: one resource/action pair that has the desired decision, with its obligations.
package com.ibm.sec.authz.xacml.provider;

import com.ibm.sec.authz.xacml.policy.Obligation;
import java.util.ArrayList;
import java.util.List;

public class Entitlement {
    private final String _resourceId;
    private final String _actionId;
    private final List<Obligation> _obligations;

    public Entitlement(String resourceId, String actionId, List<Obligation> obligations) {
        _resourceId = resourceId;
        _actionId = actionId;
        _obligations = new ArrayList<>(obligations);
    }

    public String getResourceId() {
        return _resourceId;
    }

    public String getActionId() {
        return _actionId;
    }

    /** Mutable list of the obligations of this entitlement. */
    public List<Obligation> getObligations() {
        return _obligations;
    }

    public String toString() {
        return "Entitlement[" + _resourceId + ", " + _actionId + ", " + _obligations + "]";
    }
}
