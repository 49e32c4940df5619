/*
 * Implements the public RequestContext directly over a provider Request. Attribute lookups forward
 * to the Request and rebuild each result through AttributeFactory from its ID and value alone. Any
 * attribute the factory rejects is logged and left out, so a result can be shorter than the source
 * list. No plug-in configuration is wrapped, so getParameter has nothing to return, and
 * getResourceContents reads only the first resource.
 */
package com.ibm.tscc.rtss.authz.internal;

import com.ibm.sec.authz.xacml.provider.Request;
import com.ibm.sec.authz.xacml.provider.Resource;
import com.ibm.tscc.rtss.authz.api.Attribute;
import com.ibm.tscc.rtss.authz.api.AttributeFactory;
import com.ibm.tscc.rtss.authz.api.AttributeInstantiationException;
import com.ibm.tscc.rtss.authz.api.RequestContext;
import com.ibm.tscc.rtss.resources.MsgUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Node;

/**
 * Delegates all procurement of attributes and data to a wrapped
 * {@code com.ibm.sec.authz.xacml.provider.Request} instance.
 *
 */
public class DelegatedRequestContext implements RequestContext {
    public static final String DelegatedRequestContext_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $"; //$NON-NLS-1$
    public static final String DelegatedRequestContext_java_copyright =
        "Licensed Materials - Property of Acme"+"\n"+
        "5724-S24"+"\n"+
        "(C) Copyright Acme Corporation 2012. All Rights Reserved."+"\n"+
        "U.S. Government Users Restricted Rights - Use, duplication or disclosure"+"\n"+
        "restricted by GSA ADP Schedule Contract with Acme Corp."+"\n";//$NON-NLS-1$
    
    /**
     * Sole data source; it is final and set once, so an instance always reads the same request.
     */
    private final Request _request;
    
    /**
     * Reports attributes that the factory cannot convert.
     */
    public static final Logger _logger = Logger.getLogger(DelegatedRequestContext.class.getName());
    
    /**
     * Creates a new instance
     * @param request the {@code Request} that this instance wraps over
     */
    public DelegatedRequestContext(Request request) {
        // The request is not checked for null; a null request fails on the first lookup.
        this._request = request;
    }

	@Override
	public List<Attribute> getSubjectAttributes(String attributeId,
			String dataType, String issuer) {
        // Defaults the category to the Request.ACCESS_SUBJECT constant and delegates to the
        // four-argument form.
        return getSubjectAttributes(Request.ACCESS_SUBJECT,
        		attributeId, dataType, issuer);
	}

	@Override
	public List<Attribute> getSubjectAttributes(String subjectCategory,
			String attributeId, String dataType, String issuer) {
        List<com.ibm.sec.authz.xacml.provider.Attribute> requestAttrs =
    			_request.getSubjectAttributes(subjectCategory, attributeId, dataType, issuer);
        List<Attribute> retVal = convertToPublicAttribute(requestAttrs);
		return retVal;
	}

	@Override
	public List<Attribute> getResourceAttribute(String attributeId,
			String dataType, String issuer) {
        List<com.ibm.sec.authz.xacml.provider.Attribute> requestAttrs =
    			_request.getResourceAttributes(attributeId, dataType, issuer);
        List<Attribute> retVal = convertToPublicAttribute(requestAttrs);
		return retVal;
	}

	@Override
	public List<Attribute> getActionAttribute(String attributeId,
			String dataType, String issuer) {
        List<com.ibm.sec.authz.xacml.provider.Attribute> requestAttrs =
    			_request.getActionAttributes(attributeId, dataType, issuer);
        List<Attribute> retVal = convertToPublicAttribute(requestAttrs);
		return retVal;
	}

	@Override
	public List<Attribute> getEnvironmentAttribute(String attributeId,
			String dataType, String issuer) {
        List<com.ibm.sec.authz.xacml.provider.Attribute> requestAttrs =
    			_request.getEnvironmentAttributes(attributeId, dataType, issuer);
        List<Attribute> retVal = convertToPublicAttribute(requestAttrs);
		return retVal;
	}

	@Override
	public Object getParameter(String parameterName) {
		// Always null, whatever the name; callers must treat null as meaning no configured value.
		return null;
	}

    @Override
    public Node[] getResourceContents() {
        Node[] retVal = null;
        // Only the first resource counts. A null or empty list, or a null first entry, yields null
        // instead of an empty array.
        List<Resource> resources = _request.getResources();
        if (resources != null && resources.size() > 0) {
            Resource resource = resources.get(0);
            if (resource != null) {
                retVal = resource.getResourceContents();
            }
        }
        return retVal;
    }

	/**
	 * Builds public attributes through AttributeFactory from the ID and value only, so the data
	 * type and issuer of the source attribute are not passed on. The list is presized to the input
	 * as an upper bound. For example, three source attributes where the second makes the factory
	 * throw give a two-element list holding the first and third in order, plus one SEVERE log
	 * entry naming the rejected attribute.
	 */
	private List<Attribute> convertToPublicAttribute(List<com.ibm.sec.authz.xacml.provider.Attribute> attributes) {
        List<Attribute> retVal = new ArrayList<Attribute>(attributes.size());
        for (com.ibm.sec.authz.xacml.provider.Attribute thisAttr: attributes) {
            Attribute newAttr = null;
            try {
                newAttr = AttributeFactory.createAttribute(thisAttr.getAttributeId(), thisAttr.getValue());
            } catch (AttributeInstantiationException e) {
            	String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", //$NON-NLS-1$
            			"AUTHZ_OBL_CANNOT_CONVERT_ATTR", new Object[] { thisAttr }); //$NON-NLS-1$
            	_logger.log(Level.SEVERE, msg, e);
            }
            if (newAttr != null) {
                retVal.add(newAttr);
            }
        }
        return retVal;
	}
}
