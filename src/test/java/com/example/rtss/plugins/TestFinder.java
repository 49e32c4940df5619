/*
 * Provides one fixed string attribute for the access-subject category and nothing for resource,
 * action or environment attributes. init reads the attribute id and value from its properties and
 * refuses an empty value. Each subject query is checked by hasSubjectAttributes first, so only a
 * matching category, id and data type yields the single value.
 */
package com.example.rtss.plugins;

import com.ibm.tscc.rtss.authz.api.Attribute;
import com.ibm.tscc.rtss.authz.api.AttributeFactory;
import com.ibm.tscc.rtss.authz.api.AttributeInstantiationException;
import com.ibm.tscc.rtss.authz.api.IExternalFinder;
import com.ibm.tscc.rtss.authz.api.RequestContext;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Supplies the access subject's string attribute "attributeId" with the value "value" (its startup properties),
 * written to the argument order that IExternalFinder documents; a blank value fails its init.
 */
public class TestFinder implements IExternalFinder
{
   /**
    * The only subject category this finder answers.
    */
   private static final String ACCESS_SUBJECT = "urn:oasis:names:tc:xacml:1.0:subject-category:access-subject";
   private static final String STRING = "http://www.w3.org/2001/XMLSchema#string";
   private String _attributeId;
   private String _value;

   public void init(Properties props)
   {
      _attributeId = props.getProperty("attributeId");
      _value = props.getProperty("value");
      // Runs after both properties are read, so an empty value stops init before the finder is
      // used.
      if (_value.isEmpty())
      {
         throw new IllegalArgumentException("the value is blank");
      }
   }

   public boolean hasSubjectAttributes(String subjectCategory, String attributeId, String issuer, String dataType)
   {
      // The issuer is not checked, so a query with any issuer or none matches.
      return ACCESS_SUBJECT.equals(subjectCategory) && _attributeId.equals(attributeId) && STRING.equals(dataType);
   }

   public List<Attribute> getSubjectAttributes(RequestContext context, String subjectCategory, String attributeId,
      String issuer, String dataType)
   {
      if (!hasSubjectAttributes(subjectCategory, attributeId, issuer, dataType))
      {
         // A query for another id, category or type gets an empty list, not an error.
         return Collections.emptyList();
      }
      try
      {
         // AttributeFactory picks the data type from the Java type, so a String value gives a
         // string attribute.
         return Collections.singletonList(AttributeFactory.createAttribute(attributeId, _value));
      }
      catch (AttributeInstantiationException e)
      {
         // Wrapped unchecked because this method declares no checked exception.
         throw new IllegalStateException(e);
      }
   }

   public boolean hasResourceAttributes(String attributeId, String issuer, String dataType)
   {
      // This finder never supplies resource, action or environment attributes.
      return false;
   }

   public List<Attribute> getResourceAttributes(RequestContext context, String attributeId, String issuer, String dataType)
   {
      return Collections.emptyList();
   }

   public boolean hasActionAttributes(String attributeId, String issuer, String dataType)
   {
      return false;
   }

   public List<Attribute> getActionAttributes(RequestContext context, String attributeId, String issuer, String dataType)
   {
      return Collections.emptyList();
   }

   public boolean hasEnvironmentAttributes(String attributeId, String issuer, String dataType)
   {
      return false;
   }

   public List<Attribute> getEnvironmentAttributes(RequestContext context, String attributeId, String issuer, String dataType)
   {
      return Collections.emptyList();
   }
}
