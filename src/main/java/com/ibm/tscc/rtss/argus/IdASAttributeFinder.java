/*
 * Supplies the abstract IdAS attribute finder with its property key names and the IdAS-specific
 * setup steps. The constructor passes the properties to the inherited setup. doSetup reads an
 * optional identity attribute URI. setupContextProvider requires a context provider id that the
 * IdAS registry is configured with. When the identity attribute is set, useFilter reports true,
 * and getFilter builds an equality filter that matches that attribute against a key string.
 */
package com.ibm.tscc.rtss.argus;

import com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages;
import com.ibm.tscc.rtss.resources.MsgUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.higgins.idas.api.IAttributeValue;
import org.eclipse.higgins.idas.api.IContext;
import org.eclipse.higgins.idas.api.IFilter;
import org.eclipse.higgins.idas.api.IFilterAttributeAssertion;
import org.eclipse.higgins.idas.api.ITypedValue;
import org.eclipse.higgins.idas.api.IdASException;
import org.eclipse.higgins.idas.registry.IdASRegistry;

public class IdASAttributeFinder extends AbstractIdASAttributeFinder {
	
    public static enum RequestSection { Subject, Resource, Environment, Action };

    private static final Logger _logger = Logger.getLogger(IdASAttributeFinder.class.getName());
	
	// property names for setup parameters
	public static final String PROP_IDAS_CONTEXT_PROVIDER = "idas.context.provider";
	/**
	 * These keys reach the base class through the getPropName overrides below, so it reads its
	 * search and return settings under these names.
	 */
	public static final String PROP_SEARCH_IDENTITY_ATTRIBUTE = "idassearch.identity.attribute";
	public static final String PROP_SEARCH_ATTRIBUTE_ID = "idassearch.attributeId";
	public static final String PROP_SEARCH_ATTRIBUTE_DATATYPE = "idassearch.dataType";
	public static final String PROP_SEARCH_SUBJECT_CATEGORY = "idassearch.subjectCategory";
	public static final String PROP_SEARCH_ISSUER = "idassearch.issuer";
	public static final String PROP_SEARCH_SECTION = "idassearch.section";
	public static final String PROP_RETURN_IDAS_ATTRIBUTE = "idassearch.return.idasAttribute";
	public static final String PROP_RETURN_ATTRIBUTE_ID = "idassearch.return.attributeId";
	public static final String PROP_RETURN_ISSUER = "idassearch.return.issuer";
	public static final String PROP_RETURN_SUBJECT_CATEGORY = "idassearch.return.subjectCategory";
	public static final String PROP_RETURN_SECTION = "idassearch.return.section";
	
	@Override
	protected String getPropNameSearchAttributeID() {
		return PROP_SEARCH_ATTRIBUTE_ID;
	}

	@Override
	protected String getPropNameSearchAttributeDatatype() {
		return PROP_SEARCH_ATTRIBUTE_DATATYPE;
	}

	@Override
	protected String getPropNameSearchSubjectCategory() {
		return PROP_SEARCH_SUBJECT_CATEGORY;
	}

	@Override
	protected String getPropNameSearchIssuer() {
		return PROP_SEARCH_ISSUER;
	}

	@Override
	protected String getPropNameSearchSection() {
		return PROP_SEARCH_SECTION;
	}

	@Override
	protected String getPropNameReturnIdasAttribute() {
		return PROP_RETURN_IDAS_ATTRIBUTE;
	}

	@Override
	protected String getPropNameReturnAttributeID() {
		return PROP_RETURN_ATTRIBUTE_ID;
	}

	@Override
	protected String getPropNameReturnIssuer() {
		return PROP_RETURN_ISSUER;
	}

	@Override
	protected String getPropNameReturnSubjectCategory() {
		return PROP_RETURN_SUBJECT_CATEGORY;
	}

	@Override
	protected String getPropNameReturnSection() {
		return PROP_RETURN_SECTION;
	}
	
	/**
	 * Stays null when the identity attribute property is absent; in that case useFilter reports
	 * false.
	 */
	private URI idasSearchIdentityAttribute;
	
	
	public IdASAttributeFinder(Properties props) {
		super.setup(props);
	}

	@Override
	protected void doSetup(Properties props) {
		// A missing property is allowed here, unlike the context provider, which is checked for
		// null.
		String idasSearchIdentityAttributeString = getProperty(props, PROP_SEARCH_IDENTITY_ATTRIBUTE);

		if (idasSearchIdentityAttributeString == null) {
			idasSearchIdentityAttribute = null;
		} else {
			try {
				// A malformed value fails setup with a logged, localized RuntimeException naming
				// the property, so no finder is built with a bad identity attribute.
				idasSearchIdentityAttribute = new URI(idasSearchIdentityAttributeString);
			} catch (URISyntaxException e) {
				String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_INVALID_URI_VALUE", new Object[] {PROP_SEARCH_IDENTITY_ATTRIBUTE} );
				_logger.log(Level.SEVERE, error, e);
				throw new RuntimeException(error, e);
			}
		}

	}
	
	
	@Override
	protected String setupContextProvider(Properties props) {
		String idasContextProviderValue = getProperty(props, PROP_IDAS_CONTEXT_PROVIDER);
		checkForNullProperty(idasContextProviderValue, PROP_IDAS_CONTEXT_PROVIDER, "IdASAttributeFinder");
		
		//assert IdAS registry is configured
		if (!getIdASRegistryConfigured()) {
			String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_IDAS_REGISTRY_NOT_CONFIGURED", new Object[] {idasContextProviderValue} );
            _logger.log(Level.SEVERE, error);
            throw new RuntimeException(error);
		}
		
		//assert context provider id is configured in IdAS Registry
		if (IdASRegistry.getInstance().getContextIdConfiguration(idasContextProviderValue) == null) {
            String error = MsgUtil.getString(SecurityAuthzMessages.class.getName(), "AUTHZ_IDAS_CONTEXT_PROVIDER_MISSING", new Object[] {PROP_IDAS_CONTEXT_PROVIDER, idasContextProviderValue} );
            _logger.log(Level.SEVERE, error);
            throw new RuntimeException(error);
		}
		
		// Only a provider id that passed both checks is returned.
		return idasContextProviderValue;
	}
	
	
	
	@Override
	protected boolean useFilter() {
		if (idasSearchIdentityAttribute != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Relies on idasSearchIdentityAttribute being non-null, which is exactly the case where
	 * useFilter returns true.
	 */
	@Override
	protected IFilter getFilter(IContext context, String keyValueString) throws IdASException {
		IFilter filter = context.buildFilter();
		IFilterAttributeAssertion filterAttributeAssertion = context.buildAttributeAssertion();
		// The assertion is an equality test. With key "user1", it matches entities whose identity
		// attribute equals the string "user1".
		filterAttributeAssertion.setComparator(IFilterAttributeAssertion.COMP_ATTR_EQ);
		filterAttributeAssertion.setID(idasSearchIdentityAttribute);
		// The key is wrapped as a string-typed simple value regardless of the attribute's real
		// type, so the comparison is made on string values.
		IAttributeValue assertionValue = context.buildSimpleAttrValue(ITypedValue.STRING_TYPE_URI, keyValueString);
		filterAttributeAssertion.setAssertionValue(assertionValue);
		filter.setAssertion(filterAttributeAssertion);
		return filter;
	}

}
