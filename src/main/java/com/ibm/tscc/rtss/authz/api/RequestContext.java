package com.ibm.tscc.rtss.authz.api;

import java.util.List;

import org.w3c.dom.Node;

/**
 * This interface represents a single request that needs to be authorized.
 * It exposes the contents of the {@code <Request>} element in the form of
 * attribute lists and resource contents.
 * 
 */
public interface RequestContext {
    /**
     * The lookup methods take (attributeId, dataType, issuer), with dataType before issuer, the
     * reverse of IExternalFinder. Note the singular names getResourceAttribute, getActionAttribute
     * and getEnvironmentAttribute: they still return lists. The three-argument
     * getSubjectAttributes searches the access-subject category. getParameter can return null:
     * RequestContextImpl returns null for an absent parameter, and DelegatedRequestContext always
     * returns null. getResourceContents returns null, not an empty array, when the request has no
     * resource.
     */
    public static final String RequestContext_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $"; //$NON-NLS-1$
    public static final String RequestContext_java_copyright = "Licensed Materials - Property of Acme"+"\n"+
    "5724-S24"+"\n"+
    "(C) Copyright Acme Corporation 2010. All Rights Reserved."+"\n"+
    "U.S. Government Users Restricted Rights - Use, duplication or disclosure"+"\n"+
    "restricted by GSA ADP Schedule Contract with Acme Corp."+"\n";//$NON-NLS-1$
	
	/**
	 * Returns the subject attributes for the &lt;Subject&gt; element who's
	 * {@code Category} is {@code urn:oasis:names:tc:xacml:1.0:subject-category:access-subject}
	 * that match the {@code attributeId}, {@code dataType}, and {@code issuer}
	 * parameters.
	 * 
	 * @param attributeId the attribute ID of the requested attribute 
	 * @param dataType the data type of the requested attribute
	 * @param issuer the issuer of the requested attribute
	 * @return the attributes that match the values
	 * specified in the parameters
	 */
	public List<Attribute> getSubjectAttributes(String attributeId, String dataType, String issuer);

	/**
	 * Returns the subject attributes for the &lt;Subject&gt; element who's
     * {@code Category} is {@code subjectCategory} that match the {@code attributeId}, 
     * {@code dataType}, and {@code issuer} parameters.
	 * 
     * @param subjectCategory the subject category of the requested attribute
	 * @param attributeId the attribute ID of the requested attribute 
	 * @param dataType the data type of the requested attribute
	 * @param issuer the issuer of the requested attribute
	 * @return the attributes that match the values
	 * specified in the parameters
	 */
	public List<Attribute> getSubjectAttributes(String subjectCategory,
			String attributeId, String dataType, String issuer);

	/**
	 * Returns a list of resource attributes matching the 
	 * {@code attributeId}, {@code dataType}, and {@code issuer} parameters.
	 * 
	 * @param attributeId the attribute ID of the requested attribute 
	 * @param dataType the data type of the requested attribute
	 * @param issuer the issuer of the requested attribute
	 * @return the attributes that match the values
	 * specified in the parameters
	 */
	public List<Attribute> getResourceAttribute(String attributeId, String dataType, String issuer);

    /**
     * Returns a list of action attributes matching the 
     * {@code attributeId}, {@code dataType}, and {@code issuer} parameters.
     * 
     * @param attributeId the attribute ID of the requested attribute 
     * @param dataType the data type of the requested attribute
     * @param issuer the issuer of the requested attribute
     * @return the attributes that match the values
     * specified in the parameters
     */
	public List<Attribute> getActionAttribute(String attributeId, String dataType, String issuer);
    
    /**
     * Returns a list of environment attributes matching the 
     * {@code attributeId}, {@code dataType}, and {@code issuer} parameters.
     * 
     * @param attributeId the attribute ID of the requested attribute 
     * @param dataType the data type of the requested attribute
     * @param issuer the issuer of the requested attribute
     * @return the attributes that match the values
     * specified in the parameters
     */
	public List<Attribute> getEnvironmentAttribute(String attributeId, String dataType, String issuer);

	/**
	 * Returns a parameter from the configuration of a plug-in
	 * 
	 * @param parameterName the name of the parameter
	 * @return the value of the parameter
	 */
	public Object getParameter(String parameterName);

	/**
	 * Returns the contents of the first &lt;Resource&gt; element of this
	 * request.
	 * @return An array of {@code Node}s based on the content of the resource
	 */
	public Node[] getResourceContents();
}
