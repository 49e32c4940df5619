package com.ibm.tscc.rtss.authz.api;

/**
 * Reflects the &lt;Attribute&gt;
 * XACML element. This data structure encapsulates a single name-value pair for
 * an attribute.
 * 
 */
public class Attribute {
    private static final String Attribute_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $"; //$NON-NLS-1$
    private static final String Attribute_java_copyright = "Licensed Materials - Property of Acme"+"\n"+
    "5724-S24"+"\n"+
    "(C) Copyright Acme Corporation 2010. All Rights Reserved."+"\n"+
    "U.S. Government Users Restricted Rights - Use, duplication or disclosure"+"\n"+
    "restricted by GSA ADP Schedule Contract with Acme Corp."+"\n";//$NON-NLS-1$

	/**
     * The wrapped provider attribute.
     */
    private com.ibm.sec.authz.xacml.provider.Attribute _attr;

    /**
     * Creates a new {@code Attribute} instance
     * @param attr an {@code com.ibm.sec.authz.xacml.provider.Attribute}
     * instance that this {@code Attribute} will wrap
     */
    protected Attribute(final com.ibm.sec.authz.xacml.provider.Attribute attr) {
        // The constructor is protected, so only this package or a subclass can wrap a provider
        // attribute. There is no null check, and a null argument makes every getter throw
        // NullPointerException.
        _attr = attr;
    }

    /**
     * Returns the attribute ID
     * @return the attribute ID
     */
    public String getAttributeId() {
        // Each getter forwards to the wrapped provider attribute on every call. Nothing is cached
        // in this class.
        return _attr.getAttributeId();
    }

    /**
     * Returns the data type
     * @return the data type
     */
    public String getDataType() {
        return _attr.getDataType();
    }
    
    /**
     * Returns the value of the attribute
     * @return the value of the attribute
     */
    public Object getValue() {
        return _attr.getValue();
    }

    /**
     * Returns the issuer where this attribute originated from
     * @return the issuer where this attribute originated from
     */
    public String getIssuer() {
        return _attr.getIssuer();
    }

    /**
     * Pretty prints this attribute
     * @return a pretty-printed version of this attribute
     */
    @Override
    public String toString() {
        // The output format is whatever the provider attribute produces.
        return _attr.toString();
    }
}
