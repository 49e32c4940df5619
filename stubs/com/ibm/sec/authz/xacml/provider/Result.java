// Stand-in for IBM's XACML engine: one result of a response (decision, status, obligations).
package com.ibm.sec.authz.xacml.provider;

import com.ibm.sec.authz.xacml.policy.Obligation;
import java.util.ArrayList;
import java.util.List;

public class Result {
    private Decision _decision;
    private Status _status;
    private String _resourceId;
    private final List<Obligation> _obligations = new ArrayList<>();

    public Result(Decision decision, Status status) {
        _decision = decision;
        _status = status;
    }

    public Decision getDecision() {
        return _decision;
    }

    public void setDecision(Decision decision) {
        _decision = decision;
    }

    public Status getStatus() {
        return _status;
    }

    public void setStatus(Status status) {
        _status = status;
    }

    /** The optional ResourceId of the result. */
    public String getResourceId() {
        return _resourceId;
    }

    public void setResourceId(String resourceId) {
        _resourceId = resourceId;
    }

    /** Mutable list of the obligations to fulfil. */
    public List<Obligation> getObligations() {
        return _obligations;
    }

    public String toString() {
        return "Result[" + _decision + ", " + _status + ", " + _obligations + "]";
    }
}
