/*
 * Contract for handlers that unwrap an XACML request from an incoming protocol message element and
 * wrap an XACML response into a reply to that message.
 */
package com.ibm.tscc.rtss.authz.util.ws;

import org.w3c.dom.Element;

public interface ITokenHandler {

	public static final String ITokenHandler_java_sourceCodeID =
        "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
	
    public static final String ITokenHandler_java_copyright =
        "Licensed Materials - Property of IBM\n" +
        "5724-S24\n" +
        "(C) Copyright IBM Corporation 2008. All Rights Reserved.\n" +
        "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+ 
        "restricted by GSA ADP Schedule Contract with IBM Corp.\n";
    
	/**
	 * Extracts the XACML request carried by the incoming element.
	 */
	public Element extractRequest(Element incomingElement);	
	
	/**
	 * The incoming element is passed again so an implementation can copy data from it, such as its
	 * ID, into the reply.
	 */
	public Element buildResponse(Element xacmlResponse, Element incomingElement);
	
}
