// Stand-in for IBM's XACML engine: the base of configurable attribute finders (properties, data type conversion).
package com.ibm.sec.authz.xacml.provider.finders;

import com.ibm.sec.authz.xacml.internal.runtime.DataTypes;
import com.ibm.sec.authz.xacml.provider.Attribute;
import com.ibm.sec.authz.xacml.provider.IAttributeFinder;
import java.util.Properties;

public abstract class AbstractAttributeFinder implements IAttributeFinder {
    /** The part of a request an attribute belongs to. */
    public enum RequestSection { Subject, Resource, Environment, Action }

    private final Properties _props;

    public AbstractAttributeFinder(Properties props) {
        _props = props;
    }

    protected Properties getProperties() {
        return _props;
    }

    /** True when createAttribute can build the data type and the property "enabled" is not "false". */
    protected boolean hasAttribute(RequestSection section, String attributeId, String dataType, String issuer,
        String subjectCategory) {
        return DataTypes.isKnown(dataType) && !"false".equals(_props == null ? null : _props.getProperty("enabled"));
    }

    /** An attribute with the typed value of the string; null for an unknown data type. */
    protected Attribute createAttribute(String attributeId, String dataType, String value) throws Exception {
        Object typed = DataTypes.parse(dataType, value);
        return typed == null ? null : new Attribute(attributeId, dataType, typed);
    }
}
