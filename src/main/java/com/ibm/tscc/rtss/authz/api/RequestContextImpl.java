/*
 * Adapts a provider RequestContext to the public RequestContext interface for one named external
 * service. Each attribute lookup forwards its arguments unchanged to the wrapped context, then
 * wraps every returned provider attribute in a public Attribute, keeping their order. getParameter
 * reads combiner parameters scoped to the service name given at construction, and
 * getResourceContents reads only the first resource of the underlying request.
 */
package com.ibm.tscc.rtss.authz.api;

import com.ibm.sec.authz.xacml.policy.AttributeValue;
import com.ibm.sec.authz.xacml.provider.Resource;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Implements the RequestContext
 * interface.
 *
 */
public class RequestContextImpl implements RequestContext {
    private static final String RequestContextImpl_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $"; //$NON-NLS-1$
    private static final String RequestContextImpl_java_copyright = "Licensed Materials - Property of Acme"+"\n"+
    "5724-S24"+"\n"+
    "(C) Copyright Acme Corporation 2010. All Rights Reserved."+"\n"+
    "U.S. Government Users Restricted Rights - Use, duplication or disclosure"+"\n"+
    "restricted by GSA ADP Schedule Contract with Acme Corp."+"\n";//$NON-NLS-1$
    
    /**
     * The external service performing the rule processing
     */
    private final String _externalServiceName;
    
    /**
     * The wrapped {@code RequestContext}
     */
    private final com.ibm.sec.authz.xacml.provider.RequestContext _context;

	/**
	 * Constructs an instance
	 * @param externalServiceName the external service performing the finding
	 * @param context the {@code RequestContext} instance to use for finding data
	 */
    public RequestContextImpl(String externalServiceName, com.ibm.sec.authz.xacml.provider.RequestContext context) {
        // Neither argument is checked; a null context fails only later, on the first call that
        // uses it.
        _externalServiceName = externalServiceName;
        _context = context;
    }
    
    @Override
	public List<Attribute> getActionAttribute(String attributeId,
			String dataType, String issuer) {
        List<com.ibm.sec.authz.xacml.provider.Attribute> requestAttrs =
        			_context.getActionAttributes(attributeId, dataType, issuer);
        List<Attribute> retVal = convertToPublicAttribute(requestAttrs);
		return retVal;
	}

	@Override
	public List<Attribute> getEnvironmentAttribute(String attributeId,
			String dataType, String issuer) {
        List<com.ibm.sec.authz.xacml.provider.Attribute> requestAttrs =
    			_context.getEnvironmentAttributes(attributeId, dataType, issuer);
        List<Attribute> retVal = convertToPublicAttribute(requestAttrs);
		return retVal;
	}

	@Override
	public Object getParameter(String parameterName) {
		// The lookup is keyed by both this context's service name and parameterName.
		List<AttributeValue> parameter = _context.getCombinerParameters(_externalServiceName, parameterName);
		// An empty result gives null; with several values only the first is used, so values [a, b]
		// return the value of a.
		if(parameter.isEmpty())
			return null;
		else
		   return parameter.get(0).getValue();
	}

	@Override
	public List<Attribute> getResourceAttribute(String attributeId, 
			String dataType, String issuer) {
        List<com.ibm.sec.authz.xacml.provider.Attribute> requestAttrs =
    			_context.getResourceAttributes(attributeId, dataType, issuer);
        List<Attribute> retVal = convertToPublicAttribute(requestAttrs);
		return retVal;
	}

	@Override
	public List<Attribute> getSubjectAttributes(String subjectCategory,
			String attributeId, String dataType, String issuer) {
        List<com.ibm.sec.authz.xacml.provider.Attribute> requestAttrs =
    			_context.getSubjectAttributes(subjectCategory, attributeId, dataType, issuer);
        List<Attribute> retVal = convertToPublicAttribute(requestAttrs);
		return retVal;
	}

	/**
	 * Wraps each provider attribute with the protected Attribute constructor, which is reachable
	 * here because both classes share a package. The list is presized to the input and keeps its
	 * order, and an empty input gives an empty list.
	 */
	private List<Attribute> convertToPublicAttribute(List<com.ibm.sec.authz.xacml.provider.Attribute> attributes) {
        List<Attribute> retVal = new ArrayList<Attribute>(attributes.size());
        for (com.ibm.sec.authz.xacml.provider.Attribute thisAttr: attributes) {
            retVal.add(new Attribute(thisAttr));
        }
        return retVal;
	}

	@Override
	public List<Attribute> getSubjectAttributes(String attributeId,
			String dataType, String issuer) {
        // Fixes the category to the XACML access-subject URN and delegates to the four-argument
        // form.
        return getSubjectAttributes("urn:oasis:names:tc:xacml:1.0:subject-category:access-subject",
        		attributeId, dataType, issuer);
	}

	@Override
	public Node[] getResourceContents() {
        Node[] retVal = null;
        // Only the first resource is read. A null or empty resource list, or a null first entry,
        // leaves the result null rather than an empty array.
        List<Resource> resources = _context.getRequest().getResources();
        if (resources != null && resources.size() > 0) {
            Resource resource = resources.get(0);
            if (resource != null) {
                retVal = resource.getResourceContents();
            }
        }
		return retVal;
	}

}
