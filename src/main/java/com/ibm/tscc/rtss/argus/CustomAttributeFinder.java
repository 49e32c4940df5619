/*
 * Adapts an external attribute finder to the XACML engine's attribute-finder interface. Each get
 * method wraps the engine's request context in a new RequestContextImpl labelled with this
 * finder's name, asks the external finder, and copies the returned attributes into engine
 * Attribute objects through convertRTSSAttrToXACMLAttr. Each has method forwards the question
 * directly and logs the answer at FINEST. Nothing is cached, so every lookup reaches the external
 * finder.
 */
package com.ibm.tscc.rtss.argus;

import com.ibm.sec.authz.xacml.provider.Attribute;
import com.ibm.sec.authz.xacml.provider.IAttributeFinder;
import com.ibm.sec.authz.xacml.provider.RequestContext;
import com.ibm.tscc.rtss.authz.api.IExternalFinder;
import com.ibm.tscc.rtss.authz.api.RequestContextImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomAttributeFinder implements IAttributeFinder
{
	public static final String CustomAttributeFinder_java_sourceCodeID = "$Id: %Z%%M% %I% %W% %G% %U% $";

	/**
	 * Label passed into every wrapped request context and used in log messages to tell finders
	 * apart.
	 */
	private String name;
	/**
	 * External finder that answers every lookup; it is called again on each request.
	 */
	private IExternalFinder finder;
	private static final Logger logger = Logger.getLogger(CustomAttributeFinder.class.getName());

	public CustomAttributeFinder(String name, IExternalFinder finder) {
		this.name   = name;
		this.finder = finder;
	}

	public List<Attribute> getActionAttributes(RequestContext context, String attributeId, String dataType, String issuer)
	{
	    // A fresh wrapper is built per call, so no wrapper object is reused between requests.
	    com.ibm.tscc.rtss.authz.api.RequestContext rtssContext = new RequestContextImpl(name, context);
	    if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, "Getting action attributes from Custom Attribute Finder named '" + name + "'");
		// Arguments go to the external finder as attributeId, issuer, dataType, which reverses the
		// order of the last two compared with this method's own parameters; every lookup below
		// keeps this swap.
		List<com.ibm.tscc.rtss.authz.api.Attribute> rtssAttributes = finder.getActionAttributes(rtssContext, attributeId, issuer, dataType);
		if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, "Custom Attribute Finder '" + name + "' returned attributes: " + rtssAttributes);
	    return convertRTSSAttrToXACMLAttr(rtssAttributes);
	}

	public List<Attribute> getEnvironmentAttributes(RequestContext context, String attributeId, String dataType, String issuer)
	{
        com.ibm.tscc.rtss.authz.api.RequestContext rtssContext = new RequestContextImpl(name, context);
        if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, "Getting environment attributes from Custom Attribute Finder named '" + name + "'");
        List<com.ibm.tscc.rtss.authz.api.Attribute> rtssAttributes = finder.getEnvironmentAttributes(rtssContext, attributeId, issuer, dataType);
        if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, "Custom Attribute Finder '" + name + "' returned attributes: " + rtssAttributes);
        return convertRTSSAttrToXACMLAttr(rtssAttributes);
	}

	public List<Attribute> getResourceAttributes(RequestContext context, String attributeId, String dataType, String issuer)
	{
        com.ibm.tscc.rtss.authz.api.RequestContext rtssContext = new RequestContextImpl(name, context);
        if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, "Getting resource attributes from Custom Attribute Finder named '" + name + "'");
        List<com.ibm.tscc.rtss.authz.api.Attribute> rtssAttributes = finder.getResourceAttributes(rtssContext, attributeId, issuer, dataType);
        if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, "Custom Attribute Finder '" + name + "' returned attributes: " + rtssAttributes);
        return convertRTSSAttrToXACMLAttr(rtssAttributes);
	}

	/**
	 * Subject lookups carry an extra subjectCategory that the other categories lack, and it is
	 * passed on to the external finder.
	 */
	public List<Attribute> getSubjectAttributes(RequestContext context, String attributeId, String dataType, String issuer, String subjectCategory)
	{
        com.ibm.tscc.rtss.authz.api.RequestContext rtssContext = new RequestContextImpl(name, context);
        if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, "Getting subject attributes from Custom Attribute Finder named '" + name + "'");
		// For subjects the category comes first, ahead of the attribute ID.
		List<com.ibm.tscc.rtss.authz.api.Attribute> rtssAttributes = finder.getSubjectAttributes(rtssContext, subjectCategory, attributeId, issuer, dataType);
        if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, "Custom Attribute Finder '" + name + "' returned attributes: " + rtssAttributes);
		return convertRTSSAttrToXACMLAttr(rtssAttributes);
	}

	/**
	 * Null from the external finder becomes an empty list, so callers always get a list. For
	 * example, two external attributes give a list of two engine attributes in the same order.
	 */
	private List<Attribute> convertRTSSAttrToXACMLAttr(List<com.ibm.tscc.rtss.authz.api.Attribute> rtssAttributes) {
	    if (rtssAttributes != null) {
	        // Sized to the input so the list does not have to grow while copying.
	        List<Attribute> ret = new ArrayList<Attribute>(rtssAttributes.size());
	        for (com.ibm.tscc.rtss.authz.api.Attribute rtssAttribute : rtssAttributes) {
	            Attribute xacmlAttribute = new Attribute(rtssAttribute.getAttributeId(), rtssAttribute.getDataType(), rtssAttribute.getValue());
	            // Issuer is set separately because the constructor takes only ID, datatype and
	            // value.
	            xacmlAttribute.setIssuer(rtssAttribute.getIssuer());
	            ret.add(xacmlAttribute);
	        }
	        return ret;
	    }
	    return new ArrayList<Attribute>();
	}

	public boolean hasActionAttributes(String attributeId, String dataType, String issuer)
	{
	    // Unlike the get methods, no request context is built here, so the external finder answers
	    // from the attribute ID, issuer and datatype alone.
	    boolean ret = finder.hasActionAttributes(attributeId, issuer, dataType);
        // The five log calls sit under one level check, so none of the strings are built unless
        // FINEST is enabled.
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Custom Attribute Finder '" + name + "' has action attribute?");
            logger.log(Level.FINEST, "         attribute id: " + attributeId);
            logger.log(Level.FINEST, "             dataType: " + dataType);
            logger.log(Level.FINEST, "               issuer: " + issuer);
            logger.log(Level.FINEST, "                 ====> " + ret);
        }
	    return ret;
	}

	public boolean hasEnvironmentAttributes(String attributeId, String dataType, String issuer)
	{
        boolean ret = finder.hasEnvironmentAttributes(attributeId, issuer, dataType);
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Custom Attribute Finder '" + name + "' has environment attribute?");
            logger.log(Level.FINEST, "         attribute id: " + attributeId);
            logger.log(Level.FINEST, "             dataType: " + dataType);
            logger.log(Level.FINEST, "               issuer: " + issuer);
            logger.log(Level.FINEST, "                 ====> " + ret);
        }
	    return ret;
	}

	public boolean hasResourceAttributes(String attributeId, String dataType, String issuer)
	{
        boolean ret = finder.hasResourceAttributes(attributeId, issuer, dataType);
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Custom Attribute Finder '" + name + "' has resource attribute?");
            logger.log(Level.FINEST, "         attribute id: " + attributeId);
            logger.log(Level.FINEST, "             dataType: " + dataType);
            logger.log(Level.FINEST, "               issuer: " + issuer);
            logger.log(Level.FINEST, "                 ====> " + ret);
        }
        return ret;
	}

	public boolean hasSubjectAttributes(String attributeId, String dataType, String issuer, String subjectCategory)
	{
        // Subject category goes first here, matching the order used in getSubjectAttributes.
        boolean ret = finder.hasSubjectAttributes(subjectCategory, attributeId, issuer, dataType);
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Custom Attribute Finder '" + name + "' has subject attribute?");
            logger.log(Level.FINEST, "         attribute id: " + attributeId);
            logger.log(Level.FINEST, "             dataType: " + dataType);
            logger.log(Level.FINEST, "               issuer: " + issuer);
            logger.log(Level.FINEST, "     subject category: " + subjectCategory);
            logger.log(Level.FINEST, "                 ====> " + ret);
        }
        return ret;
	}
}
