// Stand-in for IBM's XACML engine: a XACML request (subjects, resources, action, environment).
package com.ibm.sec.authz.xacml.provider;

import java.util.ArrayList;
import java.util.List;

public class Request {
    public static final String ACCESS_SUBJECT = "urn:oasis:names:tc:xacml:1.0:subject-category:access-subject";

    private final List<Subject> _subjects = new ArrayList<>();
    private final List<Resource> _resources = new ArrayList<>();
    private final List<Attribute> _action = new ArrayList<>();
    private final List<Attribute> _environment = new ArrayList<>();

    public List<Subject> getSubjects() {
        return _subjects;
    }

    public void addSubject(Subject subject) {
        _subjects.add(subject);
    }

    public List<Resource> getResources() {
        return _resources;
    }

    public List<Attribute> getActionAttributes() {
        return _action;
    }

    public List<Attribute> getEnvironmentAttributes() {
        return _environment;
    }

    /** The request's own subject attributes; a null category means access-subject. */
    public List<Attribute> getSubjectAttributes(String category, String attributeId, String dataType, String issuer) {
        String cat = category == null ? ACCESS_SUBJECT : category;
        List<Attribute> ret = new ArrayList<>();
        for (Subject s : _subjects) {
            if (cat.equals(s.getSubjectCategory())) {
                select(s.getAttributes(), attributeId, dataType, issuer, ret);
            }
        }
        return ret;
    }

    public List<Attribute> getResourceAttributes(String attributeId, String dataType, String issuer) {
        List<Attribute> ret = new ArrayList<>();
        for (Resource r : _resources) {
            select(r.getAttributes(), attributeId, dataType, issuer, ret);
        }
        return ret;
    }

    public List<Attribute> getActionAttributes(String attributeId, String dataType, String issuer) {
        return select(_action, attributeId, dataType, issuer, new ArrayList<>());
    }

    public List<Attribute> getEnvironmentAttributes(String attributeId, String dataType, String issuer) {
        return select(_environment, attributeId, dataType, issuer, new ArrayList<>());
    }

    private static List<Attribute> select(List<Attribute> from, String id, String dataType, String issuer, List<Attribute> to) {
        for (Attribute a : from) {
            if (a.matches(id, dataType, issuer)) {
                to.add(a);
            }
        }
        return to;
    }
}
