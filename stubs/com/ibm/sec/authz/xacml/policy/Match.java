// Stand-in for IBM's XACML engine: a Subject/Resource/Action/EnvironmentMatch of a target.
package com.ibm.sec.authz.xacml.policy;

import com.ibm.sec.authz.xacml.provider.RequestContext;
import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;
import java.util.List;

public class Match {
    private final StandardApply _function;
    private final AttributeValue _value;
    private final AttributeDesignator _designator;

    public Match(StandardApply function, AttributeValue value, AttributeDesignator designator) {
        _function = function;
        _value = value;
        _designator = designator;
    }

    public AttributeValue getValue() {
        return _value;
    }

    public AttributeDesignator getDesignator() {
        return _designator;
    }

    /** True when the MatchId function holds for the value and one of the designator's values. */
    public boolean matches(RequestContext ctx) throws XACMLProcessingException {
        for (Object v : (List<?>) _designator.evaluateExpression(ctx)) {
            if (Boolean.TRUE.equals(_function.apply(_value.getValue(), v))) {
                return true;
            }
        }
        return false;
    }
}
