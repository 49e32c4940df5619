// Stand-in for IBM's XACML engine: one attribute value of a request (id, data type, issuer, typed value).
package com.ibm.sec.authz.xacml.provider;

public class Attribute {
    private final String _attributeId;
    private final String _dataType;
    private final Object _value;
    private String _issuer;

    public Attribute(String attributeId, String dataType, Object value) {
        _attributeId = attributeId;
        _dataType = dataType;
        _value = value;
    }

    public String getAttributeId() {
        return _attributeId;
    }

    public String getDataType() {
        return _dataType;
    }

    public Object getValue() {
        return _value;
    }

    public String getIssuer() {
        return _issuer;
    }

    public void setIssuer(String issuer) {
        _issuer = issuer;
    }

    /** True when the attribute answers a query; a null dataType or issuer in the query matches any. */
    boolean matches(String attributeId, String dataType, String issuer) {
        return _attributeId.equals(attributeId)
            && (dataType == null || dataType.equals(_dataType))
            && (issuer == null || issuer.equals(_issuer));
    }

    public String toString() {
        return "Attribute[id=" + _attributeId + ", dataType=" + _dataType
            + (_issuer == null ? "" : ", issuer=" + _issuer) + ", value=" + _value + "]";
    }
}
