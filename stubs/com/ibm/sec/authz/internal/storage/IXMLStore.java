// Stand-in for IBM's XACML engine: the XML document store that holds the policies of one context.
package com.ibm.sec.authz.internal.storage;

import java.util.Properties;
import java.util.Set;
import javax.xml.namespace.QName;
import org.w3c.dom.Element;

public interface IXMLStore {
    /** Told when the documents of the store have changed. */
    interface IXMLStoreNotificationListener {
        void notifyChanges();
    }

    void beginTransaction(boolean readOnly);

    void endTransaction(boolean rollback);

    void registerListener(IXMLStoreNotificationListener listener);

    void removeListener(IXMLStoreNotificationListener listener);

    boolean containsDocument(String identifier);

    boolean containsDocument(QName qname, String identifier);

    Element getDocument(String identifier);

    String getDocumentVersion(String identifier);

    @SuppressWarnings("rawtypes")
    Set getIdentifiers();

    void initialize(String context, Properties properties);

    boolean refresh();

    boolean removeDocument(String identifier);

    String storeDocument(Element document);
}
