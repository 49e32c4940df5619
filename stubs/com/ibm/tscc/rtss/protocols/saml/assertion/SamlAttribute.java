// Stand-in for the RTSS runtime: an Attribute of a SAML 1.1 or 2.0 AttributeStatement.
package com.ibm.tscc.rtss.protocols.saml.assertion;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SamlAttribute
{
   private final String _name;
   private final List<String> _values;

   SamlAttribute(String name, List<String> values)
   {
      _name = name;
      _values = Collections.unmodifiableList(values);
   }

   /** AttributeName (SAML 1.1) or Name (SAML 2.0). */
   public String getAttributeName() { return _name; }

   /** The text of each AttributeValue, in document order. */
   public Iterator<String> getAttributeValues() { return _values.iterator(); }

   public String toString() { return _name + "=" + _values; }
}
