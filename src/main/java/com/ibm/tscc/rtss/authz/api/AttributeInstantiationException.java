/*
 * Checked exception raised when an Attribute cannot be built. Each constructor passes its message
 * and cause straight to Exception, so getMessage and getCause behave as the standard library
 * defines them.
 */
package com.ibm.tscc.rtss.authz.api;

/** An exception that arises from problems instantiating an {@link Attribute}.
 * 
 */
public class AttributeInstantiationException extends Exception {
    /**
     * Fixed serialization identity; changing it makes instances serialized with the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = -1923691893184991796L;
    private static final String AttributeInstantiationException_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $"; //$NON-NLS-1$
    private static final String AttributeInstantiationException_java_copyright = "Licensed Materials - Property of Acme"+"\n"+
    "5724-S24"+"\n"+
    "(C) Copyright Acme Corporation 2010. All Rights Reserved."+"\n"+
    "U.S. Government Users Restricted Rights - Use, duplication or disclosure"+"\n"+
    "restricted by GSA ADP Schedule Contract with Acme Corp."+"\n";//$NON-NLS-1$

	public AttributeInstantiationException() {
        super();
    }

    /**
     * The cause is typed Exception, so an Error cannot be wrapped as the cause through these
     * constructors.
     */
    public AttributeInstantiationException(Exception cause) {
        super(cause);
    }

    public AttributeInstantiationException(String message) {
        super(message);
    }

    public AttributeInstantiationException(String message, Exception cause) {
        super(message, cause);
    }
}
