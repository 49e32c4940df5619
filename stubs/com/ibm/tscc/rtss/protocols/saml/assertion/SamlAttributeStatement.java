// Stand-in for the RTSS runtime: an AttributeStatement of a SAML 1.1 or 2.0 assertion.
package com.ibm.tscc.rtss.protocols.saml.assertion;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SamlAttributeStatement
{
   private final List<SamlAttribute> _attributes;

   SamlAttributeStatement(List<SamlAttribute> attributes)
   {
      _attributes = Collections.unmodifiableList(attributes);
   }

   public Iterator<SamlAttribute> getAttributes() { return _attributes.iterator(); }

   public String toString() { return _attributes.toString(); }
}
