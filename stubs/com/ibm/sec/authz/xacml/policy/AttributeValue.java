// Stand-in for IBM's XACML engine: a typed constant of a policy (AttributeValue element).
package com.ibm.sec.authz.xacml.policy;

import com.ibm.sec.authz.xacml.provider.RequestContext;

public class AttributeValue implements IExpression {
    private final String _dataType;
    private final Object _value;

    public AttributeValue(String dataType, Object value) {
        _dataType = dataType;
        _value = value;
    }

    public String getDataType() {
        return _dataType;
    }

    public Object getValue() {
        return _value;
    }

    /** The value itself. */
    public Object evaluateExpression(RequestContext context) {
        return _value;
    }

    public IExpression copy() {
        return new AttributeValue(_dataType, _value);
    }

    public String toString() {
        return String.valueOf(_value);
    }
}
