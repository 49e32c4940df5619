// Stand-in for IBM's XACML engine: a subject of a request, with its category and attributes.
package com.ibm.sec.authz.xacml.provider;

import java.util.ArrayList;
import java.util.List;

public class Subject {
    private final String _category;
    private final List<Attribute> _attributes = new ArrayList<>();

    public Subject(String category) {
        _category = category;
    }

    public String getSubjectCategory() {
        return _category;
    }

    public List<Attribute> getAttributes() {
        return _attributes;
    }

    public void addAttribute(Attribute attribute) {
        _attributes.add(attribute);
    }
}
