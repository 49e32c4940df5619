// Stand-in for Eclipse Higgins IdAS: a value with a data type (XML Schema type URIs).
package org.eclipse.higgins.idas.api;

import java.net.URI;

public interface ITypedValue
{
   URI STRING_TYPE_URI = URI.create("http://www.w3.org/2001/XMLSchema#string");
   URI BASE64BINARY_TYPE_URI = URI.create("http://www.w3.org/2001/XMLSchema#base64Binary");

   /** The data type of the value. */
   URI getValueType();
}
