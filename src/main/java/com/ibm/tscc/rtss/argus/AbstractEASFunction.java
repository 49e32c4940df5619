/*
 * Acts as a boolean XACML function that hands the request to an external authorization service and
 * reports whether that service returned the decision a subclass asks for. The first argument
 * expression names the service. evaluateExpression evaluates that argument, looks the service up
 * through EASManager and compares the service's Decision with getDesiredResponse. A match gives
 * true and attaches an audit obligation to the request context, an indeterminate decision raises
 * XACMLProcessingException, and any other decision gives false.
 */
package com.ibm.tscc.rtss.argus;

import com.ibm.sec.authz.xacml.policy.Apply;
import com.ibm.sec.authz.xacml.policy.AttributeAssignment;
import com.ibm.sec.authz.xacml.policy.IExpression;
import com.ibm.sec.authz.xacml.policy.Obligation;
import com.ibm.sec.authz.xacml.provider.Decision;
import com.ibm.sec.authz.xacml.provider.IExternalAuthorizationService;
import com.ibm.sec.authz.xacml.provider.RequestContext;
import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;
import com.ibm.tscc.rtss.resources.MsgUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractEASFunction implements Apply 
{
    private static final String AbstractEASFunction_java_sourceCodeID = "$Id: %Z%%M%  %I%  %W%  %G%  %U% $";
    private static final String AbstractEASFunction_java_copyright =
            "Licensed Materials - Property of Acme\n" +
            "5724-S24\n" +
            "(C) Copyright Acme Corporation 2008. All Rights Reserved.\n" +
            "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" +
            "restricted by GSA ADP Schedule Contract with Acme Corp.\n";
        
    private static final Logger _logger = Logger.getLogger ( AbstractEASFunction.class.getName() );
    
    /**
     * Ordered argument list. Only index 0 is read, and it must hold a string-typed expression
     * naming the service.
     */
    private List<IExpression> _arguments = new ArrayList<IExpression>();
    
    public void addArgument ( IExpression expression )
    {
        _arguments.add( expression );
    }

    public List<IExpression> getArguments() 
    {
        return _arguments;
    }
    
    public boolean isOptimizable() 
    {
        return false;
    }

    public void resetArguments() 
    {
        _arguments.clear();
    }

    public void setArguments( List<IExpression> args ) 
    {
        // Replaces rather than appends, so any earlier arguments are dropped before the new ones
        // are copied in.
        _arguments.clear();
        _arguments.addAll( args );
    }

    public boolean validateArguments() 
    {
        boolean retVal = true;
        
        // Checks only the declared type of the first argument, so extra arguments are allowed and
        // ignored. evaluateExpression depends on both conditions, because it reads get(0) and
        // casts that argument's value to String.
        if ( _arguments.size() == 0 || !_arguments.get( 0 ).getDataType().equals( "http://www.w3.org/2001/XMLSchema#string" ) ) 
        {
            Object[] errorParams = { getFunctionURI(), "http://www.w3.org/2001/XMLSchema#string" };
            retVal = false;
            String error = MsgUtil.getString( "com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "EAS_FUNCTION_INVALID_ARGUMENTS", errorParams );
            _logger.log( Level.SEVERE, error );
        }
        
        return retVal;
    }

    public Object evaluateExpression( RequestContext request ) throws XACMLProcessingException 
    {
        Object retVal = Boolean.FALSE;

        // Precondition: at least one argument, and its value must evaluate to a String (see
        // validateArguments).
        String easIdentifier = (String) _arguments.get( 0 ).evaluateExpression( request );
        if ( _logger.isLoggable( Level.FINEST ) ) _logger.log( Level.FINEST, "Function '" + getFunctionURI() + "' has been invoked with reference to EAS service '" + easIdentifier + "'" );
        

        IExternalAuthorizationService easService = EASManager.getInstance().getExternalService( easIdentifier );
        Decision d = easService.evaluate( request );
                        
        // An indeterminate answer is treated as a failure of the service, not as a false result,
        // so the whole evaluation stops with an exception.
        if ( d.equals( Decision.INDETERMINATE ) ) 
        {
        	Object[] errorParams = { easIdentifier };
        	String error = MsgUtil.getString( "com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "EAS_FUNCTION_RETURNED_ERROR", errorParams );
			_logger.log( Level.SEVERE, error );
			throw new XACMLProcessingException ( error );
        }
        
        // Example: a subclass whose getDesiredResponse returns Decision.DENY gets true plus an
        // obligation when the service denies, and false with no obligation when it permits.
        if ( d.equals( getDesiredResponse() ) )
        {
            if ( _logger.isLoggable( Level.FINEST ) ) _logger.log( Level.FINEST, "Desired response of " + d + " was found, returning true." );
        	retVal = Boolean.TRUE;
        	
            // Create an audit obligation
        	addAuditObligation( request, d, easIdentifier );
        }

        return retVal;
    }

    /**
     * The Decision that makes this function evaluate to true; each subclass supplies it, for
     * example permit or deny.
     */
    public abstract Decision getDesiredResponse();

    public String getDataType() 
    {
        return "http://www.w3.org/2001/XMLSchema#boolean";
    }

    public boolean isConstant () 
    {
        return false;
    }

    public void close() {}

    public void prepare() {}

    private void addAuditObligation( RequestContext context, Decision decision, String name )
    {
    	// The obligation is fulfilled on Permit when the matched decision was Permit, and on Deny
    	// for any other decision, so it follows the outcome that triggered it. The service name is
    	// recorded as its only attribute assignment.
    	EASAuditObligation ob = new EASAuditObligation ( ( decision.equals( Decision.PERMIT ) ) );
    	AttributeAssignment attr = new AttributeAssignment ( "http://rtss.tscc.ibm.com/audit/obligation/ExternalRule/Name",
    			                                                                      "http://www.w3.org/2001/XMLSchema#string",
    			                                                                      name );
    	ob.addAttributeAssignment( attr );
    	context.addObligation( ob );
    }
    
    /**
     * Audit obligation built for one matched decision. It carries a fixed obligation ID plus the
     * assignments added to it.
     */
    private static class EASAuditObligation implements Obligation
    {
    	public static final String OBLIGATION_ID = "http://rtss.tscc.ibm.com/audit/obligation/ExternalRule";
    	
    	private boolean _fulfillOn = true;
    	private List<AttributeAssignment> _attrs = new ArrayList<AttributeAssignment>();
    	
    	public EASAuditObligation( boolean fulfillOnPermit )
    	{
    		_fulfillOn = fulfillOnPermit;
    	}
    	
    	public void addAttributeAssignment( AttributeAssignment assignment ) 
    	{
    		_attrs.add( assignment );
    	}

    	public Obligation copy() 
    	{
    		// The copy gets its own list but shares the same AttributeAssignment objects, so a
    		// change to an assignment shows in both.
    		EASAuditObligation retVal = new EASAuditObligation( _fulfillOn );
            for ( AttributeAssignment thisAttr : _attrs ) 
            {
                retVal.addAttributeAssignment ( thisAttr );
            }

            return retVal;
    	}

    	public List<AttributeAssignment> getAttributeAssignments() 
    	{
    		return _attrs;
    	}

    	public boolean getFulfillOn() 
    	{
    		return _fulfillOn;
    	}

    	public String getObligationId() 
    	{
    		return EASAuditObligation.OBLIGATION_ID;
    	}
    	
    	public String toString() 
    	{ 
            return "AuditObligation[ '" + OBLIGATION_ID + "' on " + ( _fulfillOn ? "Permit" : "Deny" ) + " ]"; 
        }
    }
}
