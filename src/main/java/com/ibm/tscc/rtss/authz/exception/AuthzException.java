/*
 * Exception type for authorization failures. Every constructor hands its arguments unchanged to
 * RTSSException, including the forms that take a bundle name, a message key and substitution
 * objects, which that superclass resolves.
 */
package com.ibm.tscc.rtss.authz.exception;

import com.ibm.tscc.rtss.exception.RTSSException;

import java.util.logging.Logger;

public class AuthzException extends RTSSException {
    private static final long serialVersionUID = 5144038266935009483L;
    /**
     * Declared without static, so each instance holds its own reference to this string and it is
     * part of the serialized state.
     */
    final String AuthzException_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $"; //$NON-NLS-1$
    public static final String AuthzException_java_copyright =
    	         "Licensed Materials - Property of Acme" + "\n" +
                 "5724-S24" + "\n" +
                 "(C) Copyright Acme Corporation 2008. All Rights Reserved." + "\n" +
                 "U.S. Government Users Restricted Rights - Use, duplication or disclosure" + "\n" +
                 "restricted by GSA ADP Schedule Contract with Acme Corp." + "\n";//$NON-NLS-1$    
    
    /**
     * Public and static, so one logger named after this class is shared by all instances and can
     * be reached from other classes.
     */
    public static final Logger _logger = Logger.getLogger(AuthzException.class.getName());

    public AuthzException() {
        super();
    }

    public AuthzException(final Exception cause) {
        super(cause);
    }

    public AuthzException(final String message) {
        super(message);
    }

    public AuthzException(final String message, final Exception cause) {
        super(message, cause);
    }
    
    public AuthzException(final String bundle, final String mkey,
            final Object[] objects) {
        super(bundle, mkey, objects);
    }

    public AuthzException(final String bundle, final String mkey,
            final Object[] objects, final Exception cause) {
        super(bundle, mkey, objects, cause);
    }
    
}
