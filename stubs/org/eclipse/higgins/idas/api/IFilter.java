// Stand-in for Eclipse Higgins IdAS: a search filter, an operator over sub-filters or one assertion.
package org.eclipse.higgins.idas.api;

import java.util.List;

public interface IFilter
{
   String OP_AND = "urn:eclipse.higgins.idas.OP_AND";
   String OP_OR = "urn:eclipse.higgins.idas.OP_OR";
   String OP_NOT = "urn:eclipse.higgins.idas.OP_NOT";

   void setOperator(String operator);
   String getOperator();

   void addFilter(IFilter filter);
   List<IFilter> getFilters();

   void setAssertion(IFilterAttributeAssertion assertion);
   IFilterAttributeAssertion getAssertion();
}
