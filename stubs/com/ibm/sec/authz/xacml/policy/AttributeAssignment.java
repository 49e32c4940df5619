// Stand-in for IBM's XACML engine: an attribute assignment of an obligation.
package com.ibm.sec.authz.xacml.policy;

public class AttributeAssignment {
    private final String _attributeId;
    private final String _dataType;
    private final Object _value;

    public AttributeAssignment(String attributeId, String dataType, Object value) {
        _attributeId = attributeId;
        _dataType = dataType;
        _value = value;
    }

    public String getAttributeID() {
        return _attributeId;
    }

    public String getDataType() {
        return _dataType;
    }

    public Object getValue() {
        return _value;
    }

    public String toString() {
        return _attributeId + "=" + _value;
    }
}
