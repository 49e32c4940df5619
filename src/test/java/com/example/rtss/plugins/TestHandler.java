package com.example.rtss.plugins;

import com.ibm.tscc.rtss.authz.api.IObligationHandler;
import com.ibm.tscc.rtss.authz.api.ObligationHandlerException;
import com.ibm.tscc.rtss.authz.api.RequestContext;

import java.util.Map;
import java.util.Properties;

/**
 * Sets the assignment "urn:example:note" to "TAG:SUBJECT:NOTE" (TAG its startup property "tag", SUBJECT the request's
 * subject-id, NOTE the assignment's value) and handles the obligation; fails with the value of an assignment
 * "urn:example:fail".
 */
public class TestHandler implements IObligationHandler
{
   private String _tag;

   public void startup(Properties props)
   {
      _tag = props.getProperty("tag");
   }

   public void shutdown()
   {
   }

   public boolean handleObligation(String obligationId, Map<String, Object> attributes, RequestContext request,
      boolean permit) throws ObligationHandlerException
   {
      // Checked first, so the obligation fails whenever the assignment is present; String.valueOf
      // turns a null value into "null".
      if (attributes.containsKey("urn:example:fail"))
      {
         throw new ObligationHandlerException(String.valueOf(attributes.get("urn:example:fail")));
      }
      // The first string subject-id of the request, with no issuer given.
      Object subject = request.getSubjectAttributes("urn:oasis:names:tc:xacml:1.0:subject:subject-id",
         "http://www.w3.org/2001/XMLSchema#string", null).get(0).getValue();
      // Written into the passed map; tag t, subject alice and note hi give "t:alice:hi", and an
      // absent note gives "t:alice:null".
      attributes.put("urn:example:note", _tag + ":" + subject + ":" + attributes.get("urn:example:note"));
      return true;
   }
}
