// Stand-in for the RTSS runtime: the storage service of versioned XML documents.
package com.ibm.tscc.rtss.spif.storage;

import com.ibm.tscc.rtss.spif.IRuntimeService;
import com.ibm.tscc.rtss.spif.authz.IAuthzRuntimeService;

import java.util.List;

import org.w3c.dom.Element;

public interface IStorageRuntimeService extends IRuntimeService
{
   /** The latest version of a document, or null. */
   Element getPolicy(String context, String dialect, String identifier);

   /** The versions of a document, oldest first; empty when there is none. */
   List<String> getVersions(String context, String dialect, String identifier);

   /** The identifiers of the documents of a dialect in a context. */
   List<String> getIdentifiers(String context, String dialect);

   /** Adds a new version of a document, then calls the dialect's listener. */
   void addPolicy(String context, String dialect, String identifier, Element document);

   /** Removes every version of a document, then calls the dialect's listener. */
   void removePolicy(String context, String dialect, String identifier);

   /** The service refreshed whenever a document of the dialect changes. */
   void setDialectListener(String dialect, IAuthzRuntimeService listener);
}
