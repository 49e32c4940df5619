package com.ibm.tscc.rtss.authz.api;

import java.util.List;
import java.util.Properties;

/**
 * An API for plug-ins that will retrieve one or more attributes based on the data from
 * the {@code Request} element.
 * 
 */
public interface IExternalFinder {
    /**
     * The has methods let a caller ask whether this finder can supply an attribute before calling
     * the matching get method. The get methods take issuer before dataType, the reverse of
     * RequestContext's lookup methods. When forwarding between the two APIs, swap those two
     * arguments, or the lookup silently matches nothing.
     */
    public static final String IExternalFinder_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $"; //$NON-NLS-1$
    public static final String IExternalFinder_java_copyright = "Licensed Materials - Property of Acme"+"\n"+
    "5724-S24"+"\n"+
    "(C) Copyright Acme Corporation 2010. All Rights Reserved."+"\n"+
    "U.S. Government Users Restricted Rights - Use, duplication or disclosure"+"\n"+
    "restricted by GSA ADP Schedule Contract with Acme Corp."+"\n";//$NON-NLS-1$

    /**
     * Property names used in the configuration of an external finder.
     */
	public static final String  PROP_ID = "id";
	/**
	 * These strings are the literal keys expected in the configuration Properties. If a value is
	 * changed, configurations written with the old key stop matching.
	 */
	public static final String  PROP_RETURN_SECTION = "return.section";
	public static final String  PROP_RETURN_ATTRIBUTE_ID = "return.attributeId";
	
	/**
	 * An optional property that signals if an external plug-in
	 * is enabled or not.
	 */
	public static final String PROP_ENABLED = "enabled";
	
	/**
	 * A section of a XACML {@code Request} that the external finder will query for data.
	 * <ul>
	 *   <li>{@code Subject} represents a &lt;Subject&gt; section of the request</li>
	 *   <li>{@code Resource} represents a &lt;Resource&gt; section of the request</li>
	 *   <li>{@code Action} represents a &lt;Action&gt; section of the request</li>
	 *   <li>{@code Environment} represents a &lt;Environment&gt; section of the request</li>
	 * </ul>
	 * 
	 */
	public enum RequestSection {
		/**
		 * The constant names mirror the XACML element names. Renaming one changes its name()
		 * string, and reordering changes ordinal(), so code that parses or persists either form
		 * would break.
		 */
		Subject, Action, Environment, Resource
	}
	/**
	 * Initialize the external finder.
	 * @param configParameters the properties specified within the plug-in configuration
	 */
	public void init(Properties configParameters);
	
	/**
	 * Determines if this external finder can resolve attributes within the {@code <Subject>}
	 * element that matches the criteria input into the method.
	 * @param subjectCategory the {@code Category} value of the {@code <Subject>} element that the
     * user is looking for. 
	 * @param attributeId the ID of the requested attribute
	 * @param issuer the issuer of the requested attribute
	 * @param dataType the requested attribute's dataType.
	 * 
	 * @return {@code true} if the plug-in will be able to find the requested attribute, or {@code false}
     * otherwise
	 */
	public boolean hasSubjectAttributes(String subjectCategory,
			String attributeId, String issuer, String dataType);
	/**
	 * Returns any subject attributes that match the requested attributes
	 * @param context the {@code RequestContext} instance that represents the request
     * @param subjectCategory the {@code Category} value of the {@code <Subject>} element that the
     * user is looking for. 
	 * @param attributeId the ID of the requested attribute
	 * @param issuer the issuer of the requested attribute
	 * @param dataType the requested attribute's dataType.
	 *
	 * @return a list of attributes that matched the parameters
	 */
	public List<Attribute> getSubjectAttributes(RequestContext context, String subjectCategory, 
			String attributeId, String issuer, String dataType);
	/** Determines if this external finder can resolve attributes within the {@code <Resource>}
	 * element that matches the criteria input into the method.
	 *
	 * @param attributeId the ID of the requested attribute
	 * @param issuer the issuer of the requested attribute
	 * @param dataType the requested attribute's dataType.
	 *
	 * @return {@code true} if the plug-in will be able to find the requested attribute, or {@code false}
     * otherwise
	 */
	public boolean hasResourceAttributes(String attributeId, String issuer,
			String dataType);
	/**
	 * Returns any Resource attributes that match the requested attributes
	 *
	 * @param context the {@code RequestContext} instance that represents the request
	 * @param attributeId the ID of the requested attribute
	 * @param issuer the issuer of the requested attribute
	 * @param dataType the requested attribute's dataType.
	 *
	 * @return a list of attributes that matched the parameters
     */
	public List<Attribute> getResourceAttributes(RequestContext context, String attributeId,
			String issuer, String dataType);
	/** Determines if this external finder can resolve attributes within the {@code <Action>}
	 * element that matches the criteria input into the method.
	 *
	 * @param attributeId the ID of the requested attribute
	 * @param issuer the issuer of the requested attribute
	 * @param dataType the requested attribute's dataType.
	 *
	 * @return {@code true} if the plug-in will be able to find the requested attribute, or {@code false}
     * otherwise
	 */
	public boolean hasActionAttributes(String attributeId, String issuer,
			String dataType);
	/**
	 * Returns any Action attributes that match the requested attributes
	 *
	 * @param context the {@code RequestContext} instance that represents the request
	 * @param attributeId the ID of the requested attribute
	 * @param issuer the issuer of the requested attribute
	 * @param dataType the requested attribute's dataType.
	 *
	 * @return a list of attributes that matched the parameters
	 */
	public List<Attribute> getActionAttributes(RequestContext context, String attributeId,
			String issuer, String dataType);
	/**
	 * Determines if this external finder can resolve attributes within the {@code <Environment>}
	 * element that matches the criteria input into the method.
	 *
	 * @param attributeId the ID of the requested attribute
	 * @param issuer the issuer of the requested attribute
	 * @param dataType the requested attribute's dataType.
     *
	 * @return {@code true} if the plug-in will be able to find the requested attribute, or {@code false}
     * otherwise
	 */
	public boolean hasEnvironmentAttributes(String attributeId, String issuer,
			String dataType);

	/**
	 * Returns any Environment attributes that match the requested attributes
	 *
	 * @param context the {@code RequestContext} instance that represents the request
	 * @param attributeId the ID of the requested attribute
	 * @param issuer the issuer of the requested attribute
	 * @param dataType the requested attribute's dataType.
     *
	 * @return a list of attributes that matched the parameters
	 */
	public List<Attribute> getEnvironmentAttributes(RequestContext context, String attributeId,
			String issuer, String dataType);
}
