package com.ibm.tscc.rtss.authz.api;

import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;
import com.ibm.sec.authz.xacml.provider.XACMLRequestFactory;

import java.util.Properties;

/**
 * Creates {@link Attribute} instances, the XACML data type being given by
 * the Java type of the value.
 */
public class AttributeFactory {
    private static final XACMLRequestFactory _factory = XACMLRequestFactory.newInstance(new Properties());

    /**
     * Creates an attribute
     * @param attributeId the attribute ID
     * @param value the value, whose Java type gives the data type
     * @return the new attribute
     * @throws AttributeInstantiationException if the value is of no XACML data type
     */
    public static Attribute createAttribute(String attributeId, Object value) throws AttributeInstantiationException {
        try {
            return new Attribute(_factory.createAttribute(attributeId, value));
        } catch (XACMLProcessingException e) {
            throw new AttributeInstantiationException(e);
        }
    }
}
