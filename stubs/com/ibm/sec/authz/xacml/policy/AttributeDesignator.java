// Stand-in for IBM's XACML engine: a Subject/Resource/Action/EnvironmentAttributeDesignator of a policy.
package com.ibm.sec.authz.xacml.policy;

import com.ibm.sec.authz.xacml.provider.Attribute;
import com.ibm.sec.authz.xacml.provider.Request;
import com.ibm.sec.authz.xacml.provider.RequestContext;
import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;
import java.util.ArrayList;
import java.util.List;

public class AttributeDesignator implements IExpression {
    public enum Section { Subject, Resource, Action, Environment }

    private final Section _section;
    private final String _attributeId;
    private final String _dataType;
    private final String _issuer;
    private final String _subjectCategory;
    private final boolean _mustBePresent;

    public AttributeDesignator(Section section, String attributeId, String dataType, String issuer,
        String subjectCategory, boolean mustBePresent) {
        _section = section;
        _attributeId = attributeId;
        _dataType = dataType;
        _issuer = issuer;
        _subjectCategory = subjectCategory == null ? Request.ACCESS_SUBJECT : subjectCategory;
        _mustBePresent = mustBePresent;
    }

    public Section getSection() {
        return _section;
    }

    public String getAttributeId() {
        return _attributeId;
    }

    public String getDataType() {
        return _dataType;
    }

    /** The bag (a List) of the values from the request, else from the attribute finders. */
    public Object evaluateExpression(RequestContext ctx) throws XACMLProcessingException {
        List<Attribute> attrs;
        switch (_section) {
        case Subject:
            attrs = ctx.getSubjectAttributes(_subjectCategory, _attributeId, _dataType, _issuer);
            break;
        case Resource:
            attrs = ctx.getResourceAttributes(_attributeId, _dataType, _issuer);
            break;
        case Action:
            attrs = ctx.getActionAttributes(_attributeId, _dataType, _issuer);
            break;
        default:
            attrs = ctx.getEnvironmentAttributes(_attributeId, _dataType, _issuer);
        }
        List<Object> bag = new ArrayList<>();
        for (Attribute a : attrs) {
            bag.add(a.getValue());
        }
        if (bag.isEmpty() && _mustBePresent) {
            throw new MissingAttributeException("The " + _section.name().toLowerCase() + " attribute " + _attributeId
                + " (" + _dataType + (_issuer == null ? "" : ", issuer " + _issuer) + ") is missing");
        }
        return bag;
    }

    public IExpression copy() {
        return this;
    }

    public String toString() {
        return _section + "AttributeDesignator[" + _attributeId + "]";
    }
}
