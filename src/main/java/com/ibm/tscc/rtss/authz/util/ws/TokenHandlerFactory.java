/*
 * Maps a message namespace to the token handler for it. The map is filled once at class
 * initialization with a separate SAMLTokenHandler under each of two namespaces, and every lookup
 * returns that same shared instance.
 */
package com.ibm.tscc.rtss.authz.util.ws;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class TokenHandlerFactory {

	final private String TokenHandlerFactory_java_sourceCodeID = "$Id: %Z%%M%  %I% %W% %E% %U% %Z% $";

	public static final String TokenHandlerFactory_java_copyright = "Licensed Materials - Property of IBM\n"
			+ "5724-S24\n"
			+ "(C) Copyright IBM Corporation 2008. All Rights Reserved.\n"
			+ "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"
			+ "restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	public static final Logger _logger = Logger
			.getLogger(TokenHandlerFactory.class.getName());
	
	private static final Map<String, ITokenHandler> handlers;
	
	static {
		handlers = new HashMap<String, ITokenHandler>();
		// If a SAMLTokenHandler constructor throws here, class initialization of the factory
		// fails.
		handlers.put(SAMLTokenHandler.XACML_SAML_PROTO_NS, new SAMLTokenHandler());
		handlers.put(SAMLTokenHandler.SAML_PROTOCOL_NS, new SAMLTokenHandler());
	}

	public static ITokenHandler getHandler(String namespace) {
		// An unknown or null namespace yields null.
		ITokenHandler retVal = handlers.get(namespace);
		return retVal;
	}

}
