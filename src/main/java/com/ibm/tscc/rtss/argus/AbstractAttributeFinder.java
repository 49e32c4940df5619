/*
 * Turns attribute values held as text into typed values for the XACML engine, picking the type
 * from the datatype URI that comes with them. createAttribute is the entry point for subclasses:
 * it calls createReturnObject to convert the text, then wraps the result in an Attribute, or gives
 * null when the datatype is not one of the recognised URIs. Conversion errors are not caught here
 * and reach the caller as exceptions.
 */
package com.ibm.tscc.rtss.argus;

import com.ibm.sec.authz.xacml.datatypes.RFC822Name;
import com.ibm.sec.authz.xacml.datatypes.X500Name;
import com.ibm.sec.authz.xacml.datatypes.XACMLDNSName;
import com.ibm.sec.authz.xacml.datatypes.XACMLIPAddress;
import com.ibm.sec.authz.xacml.datatypes.XMLBase64Binary;
import com.ibm.sec.authz.xacml.datatypes.XMLDate;
import com.ibm.sec.authz.xacml.datatypes.XMLDateTime;
import com.ibm.sec.authz.xacml.datatypes.XMLDayTimeDuration;
import com.ibm.sec.authz.xacml.datatypes.XMLHexBinary;
import com.ibm.sec.authz.xacml.datatypes.XMLTime;
import com.ibm.sec.authz.xacml.datatypes.XMLYearMonthDuration;
import com.ibm.sec.authz.xacml.provider.Attribute;
import com.ibm.sec.authz.xacml.provider.IAttributeFinder;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractAttributeFinder implements IAttributeFinder
{
	public static final String AbstractAttributeFinder_java_sourceCodeID = "$Id: %Z%%M% %I% %W% %G% %U% $";
	public static final String AbstractAttributeFinder_java_copyright =
			"Licensed Materials - Property of Acme\n" +
			"5724-S24\n" +
			"(C) Copyright Acme Corporation 2009. All Rights Reserved.\n" +
			"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Acme Corp.\n";

	private static final Logger _logger = Logger.getLogger( AbstractAttributeFinder.class.getName() );

	// Generate an attribute of a specific datatype, depending on the identifier passed in
	protected Object createReturnObject( String value, String dataType, URI valType )
	  throws Exception
	{
		// Stays null when no branch matches, which is how callers learn that the datatype was not
		// recognised.
		Object retVal = null;

		// Matching is exact and case-sensitive against the whole URI, and a null dataType throws
		// NullPointerException here. Parse failures pass up unchanged:
		// Integer.valueOf("3000000000") is beyond the int range and throws NumberFormatException.
		// Boolean.valueOf never throws and gives false for anything other than "true" in any
		// letter case, so "yes" becomes false.
		if ( dataType.equals( "http://www.w3.org/2001/XMLSchema#string" ) )
		    retVal = value;
		else if ( dataType.equals( "http://www.w3.org/2001/XMLSchema#boolean" ) ) 
		    retVal = Boolean.valueOf( value );
		else if ( dataType.equals( "http://www.w3.org/2001/XMLSchema#integer" ) ) 
		    retVal = Integer.valueOf( value );
		else if ( dataType.equals( "http://www.w3.org/2001/XMLSchema#double" ) ) 
		    retVal = Double.valueOf( value );
		else if ( dataType.equals( "http://www.w3.org/2001/XMLSchema#dateTime" ) ) 
		    retVal = new XMLDateTime( value );
		else if ( dataType.equals( "http://www.w3.org/2001/XMLSchema#date" ) ) 
		    retVal = new XMLDate( value );
		else if ( dataType.equals( "http://www.w3.org/2001/XMLSchema#time" ) ) 
		    retVal = new XMLTime( value );
		else if ( dataType.equals( "http://www.w3.org/2001/XMLSchema#hexBinary" ) ) 
		    retVal = new XMLHexBinary( value );
		else if ( dataType.equals( "http://www.w3.org/2001/XMLSchema#base64Binary" ) ) 
		    retVal = new XMLBase64Binary( value );
		else if ( dataType.equals( "http://www.w3.org/2001/XMLSchema#anyURI" ) ) 
		    retVal = new URI(  value );
		else if ( dataType.equals( "http://www.w3.org/TR/2002/WD-xquery-operators-20020816#yearMonthDuration" ) ) 
	            retVal = new XMLYearMonthDuration( value );
	    else if ( dataType.equals( "http://www.w3.org/TR/2002/WD-xquery-operators-20020816#dayTimeDuration" ) )
	            retVal = new XMLDayTimeDuration( value );
	    else if ( dataType.equals( "urn:oasis:names:tc:xacml:1.0:data-type:x500Name" ) ) 
		    retVal = new X500Name( value );
		else if ( dataType.equals( "urn:oasis:names:tc:xacml:1.0:data-type:rfc822Name" ) ) 
		    retVal = new RFC822Name( value );
		else if ( dataType.equals( "urn:oasis:names:tc:xacml:2.0:data-type:ipAddress" ) ) 
		    retVal = new XACMLIPAddress( value );
		else if ( dataType.equals( "urn:oasis:names:tc:xacml:2.0:data-type:dnsName" ) ) 
		    retVal = new XACMLDNSName( value );
		else _logger.log( Level.FINEST, "The DataType '" + dataType + "' is unknown." );

		return retVal;
	}

	// Perform a best guess creation of an attribute's value
	protected Attribute createAttribute( String attributeId,
			                               String dataType,
			                               String representation,
			                               URI    valType )
	  throws Exception
	{
	    // Null is returned only when createReturnObject found no matching datatype; a conversion
	    // that throws never reaches the null check.
	    Attribute retVal = null;
		Object converted = createReturnObject( representation, dataType, valType );
		if ( converted != null )
		{
			// The Attribute carries the same dataType URI that chose the conversion, so its
			// declared type and the Java type of its value agree.
			retVal = new Attribute( attributeId, dataType, converted );
		}

		return retVal;
	}
}
