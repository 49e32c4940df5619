// Stand-in for IBM's XACML engine: a resource of a request, with its attributes and ResourceContent.
package com.ibm.sec.authz.xacml.provider;

import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Node;

public class Resource {
    private final List<Attribute> _attributes = new ArrayList<>();
    private Node[] _contents = new Node[0];

    public List<Attribute> getAttributes() {
        return _attributes;
    }

    /** The element children of the ResourceContent. */
    public Node[] getResourceContents() {
        return _contents;
    }

    void setResourceContents(Node[] contents) {
        _contents = contents;
    }
}
