// Stand-in for Eclipse Higgins IdAS: the assertion on one attribute in a filter.
package org.eclipse.higgins.idas.api;

import java.net.URI;

public interface IFilterAttributeAssertion
{
   String COMP_ATTR_EQ = "urn:org.eclipse.higgins.idas.api.comparator.attribute.equality";
   /** Prefix match: the attribute has a value starting with the assertion value. */
   String COMP_ATTR_SUBSTR = "urn:org.eclipse.higgins.idas.api.comparator.attribute.substring";
   String COMP_ATTR_GE = "urn:org.eclipse.higgins.idas.api.comparator.attribute.greaterOrEqual";
   String COMP_ATTR_LE = "urn:org.eclipse.higgins.idas.api.comparator.attribute.lessOrEqual";
   String COMP_ATTR_PRESENT = "urn:org.eclipse.higgins.idas.api.comparator.attribute.present";

   void setComparator(String comparator);
   String getComparator();

   void setID(URI attrID);
   URI getID();

   void setAssertionValue(IAttributeValue value);
   IAttributeValue getAssertionValue();
}
