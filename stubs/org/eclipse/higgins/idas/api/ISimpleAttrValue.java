// Stand-in for Eclipse Higgins IdAS: a simple attribute value (one datum of a data type).
package org.eclipse.higgins.idas.api;

public interface ISimpleAttrValue extends IAttributeValue, ITypedValue
{
   /** The datum as a Java object (a String for string values, a byte[] for base64Binary ones). */
   Object getData();

   /** The lexical (XML Schema) form of the datum. */
   String getLexical();
}
