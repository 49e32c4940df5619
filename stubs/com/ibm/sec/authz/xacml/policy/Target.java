// Stand-in for IBM's XACML engine: the target of a rule, policy or policy set.
package com.ibm.sec.authz.xacml.policy;

import com.ibm.sec.authz.xacml.provider.RequestContext;
import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Target {
    /** The target that matches every request. */
    public static final Target EMPTY = new Target(Collections.emptyList());

    /** Sections (Subjects, Resources, ...): alternatives (Subject, ...): matches that must all hold. */
    private final List<List<List<Match>>> _sections;

    public Target(List<List<List<Match>>> sections) {
        _sections = sections;
    }

    private interface Test<T> {
        boolean test(T t) throws XACMLProcessingException;
    }

    /**
     * Every section matches when one of its alternatives has all its matches; an error decides only when
     * no other element gives the answer.
     */
    public boolean matches(RequestContext ctx) throws XACMLProcessingException {
        return all(_sections, section -> section.isEmpty() || any(section, alt -> all(alt, m -> m.matches(ctx))));
    }

    private static <T> boolean all(List<T> items, Test<T> test) throws XACMLProcessingException {
        XACMLProcessingException error = null;
        for (T item : items) {
            try {
                if (!test.test(item)) {
                    return false;
                }
            } catch (XACMLProcessingException e) {
                error = error == null ? e : error;
            }
        }
        if (error != null) {
            throw error;
        }
        return true;
    }

    private static <T> boolean any(List<T> items, Test<T> test) throws XACMLProcessingException {
        XACMLProcessingException error = null;
        for (T item : items) {
            try {
                if (test.test(item)) {
                    return true;
                }
            } catch (XACMLProcessingException e) {
                error = error == null ? e : error;
            }
        }
        if (error != null) {
            throw error;
        }
        return false;
    }

    /** All the matches of the target. */
    public List<Match> getMatches() {
        List<Match> ret = new ArrayList<>();
        for (List<List<Match>> section : _sections) {
            for (List<Match> alt : section) {
                ret.addAll(alt);
            }
        }
        return ret;
    }
}
