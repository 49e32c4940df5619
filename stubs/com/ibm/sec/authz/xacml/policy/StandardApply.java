// Stand-in for IBM's XACML engine: the built-in XACML functions (equal, one-and-only, bag-size, is-in, and, or, not, comparisons, regexp-match).
package com.ibm.sec.authz.xacml.policy;

import com.ibm.sec.authz.xacml.internal.runtime.DataTypes;
import com.ibm.sec.authz.xacml.provider.RequestContext;
import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This stub builds only the and, or and not functions and the TYPE-operation functions whose
 * operation is listed in OPERATIONS and whose type DataTypes knows. The XACML standard defines
 * many more functions, such as string-concatenate, the type-bag constructors and the higher-order
 * any-of. Here any other id fails with IllegalArgumentException, and isKnown gives false for it.
 */
public class StandardApply implements Apply {
    private static final String[] PREFIXES = {
        "urn:oasis:names:tc:xacml:1.0:function:", "urn:oasis:names:tc:xacml:2.0:function:" };
    /** Operation of a TYPE-operation function -> its number of arguments. */
    private static final Map<String, Integer> OPERATIONS = Map.of("equal", 2, "one-and-only", 1, "bag-size", 1,
        "is-in", 2, "greater-than", 2, "greater-than-or-equal", 2, "less-than", 2, "less-than-or-equal", 2,
        "regexp-match", 2);

    private final String _functionId;
    /** "and", "or", "not" or the operation of a TYPE-operation function. */
    private final String _operation;
    /** The data type URI of a TYPE-operation function, null for and/or/not. */
    private final String _type;
    private final List<IExpression> _arguments = new ArrayList<>();

    /** @throws IllegalArgumentException for a function that is not built in */
    public StandardApply(String functionId) {
        String[] parts = split(functionId);
        if (parts == null) {
            throw new IllegalArgumentException("Unknown function " + functionId);
        }
        _functionId = functionId;
        _type = parts[0];
        _operation = parts[1];
    }

    public static boolean isKnown(String functionId) {
        return split(functionId) != null;
    }

    /** {type URI or null, operation}, or null when unknown. */
    private static String[] split(String functionId) {
        for (String prefix : PREFIXES) {
            if (functionId != null && functionId.startsWith(prefix)) {
                String name = functionId.substring(prefix.length());
                if (name.equals("and") || name.equals("or") || name.equals("not")) {
                    return new String[] { null, name };
                }
                int dash = name.indexOf('-');
                String type = dash < 0 ? null : DataTypes.fromShortName(name.substring(0, dash));
                String op = dash < 0 ? null : name.substring(dash + 1);
                return type != null && OPERATIONS.containsKey(op) ? new String[] { type, op } : null;
            }
        }
        return null;
    }

    public String getDataType() {
        if (_operation.equals("one-and-only")) {
            return _type;
        }
        return _operation.equals("bag-size") ? DataTypes.INTEGER : DataTypes.BOOLEAN;
    }

    public Object evaluateExpression(RequestContext ctx) throws XACMLProcessingException {
        switch (_operation) {
        case "and":
        case "or":
            boolean isOr = _operation.equals("or");
            for (IExpression arg : _arguments) {
                if (bool(arg.evaluateExpression(ctx)) == isOr) {
                    return isOr;
                }
            }
            return !isOr;
        case "not":
            return !bool(_arguments.get(0).evaluateExpression(ctx));
        default:
            Object a = _arguments.get(0).evaluateExpression(ctx);
            return apply(a, _arguments.size() > 1 ? _arguments.get(1).evaluateExpression(ctx) : null);
        }
    }

    /** Applies a TYPE-operation function to evaluated arguments (b is null for one-argument functions). */
    public Object apply(Object a, Object b) throws XACMLProcessingException {
        switch (_operation) {
        case "one-and-only":
            List<?> bag = bag(a);
            if (bag.size() != 1) {
                throw new XACMLProcessingException(_functionId + " expects a bag of one value, not of " + bag.size());
            }
            return bag.get(0);
        case "bag-size":
            return bag(a).size();
        case "is-in":
            Object v = single(a);
            for (Object x : bag(b)) {
                if (same(v, x)) {
                    return true;
                }
            }
            return false;
        case "equal":
            return same(single(a), single(b));
        case "regexp-match":
            return Pattern.compile(String.valueOf(single(a))).matcher(String.valueOf(single(b))).find();
        default:
            int c = compare(single(a), single(b));
            switch (_operation) {
            case "greater-than":
                return c > 0;
            case "greater-than-or-equal":
                return c >= 0;
            case "less-than":
                return c < 0;
            default:
                return c <= 0;
            }
        }
    }

    private Object single(Object v) throws XACMLProcessingException {
        if (v instanceof List) {
            throw new XACMLProcessingException(_functionId + " expects a single value, not a bag");
        }
        return v;
    }

    private List<?> bag(Object v) throws XACMLProcessingException {
        if (!(v instanceof List)) {
            throw new XACMLProcessingException(_functionId + " expects a bag, not " + v);
        }
        return (List<?>) v;
    }

    private boolean bool(Object v) throws XACMLProcessingException {
        if (!(single(v) instanceof Boolean)) {
            throw new XACMLProcessingException(_functionId + " expects a boolean, not " + v);
        }
        return (Boolean) v;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers((Number) a, (Number) b) == 0;
        }
        return a != null && a.equals(b);
    }

    private static int compareNumbers(Number a, Number b) {
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            return Double.compare(a.doubleValue(), b.doubleValue());
        }
        return new BigInteger(a.toString()).compareTo(new BigInteger(b.toString()));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private int compare(Object a, Object b) throws XACMLProcessingException {
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers((Number) a, (Number) b);
        }
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        throw new XACMLProcessingException(_functionId + " cannot compare " + a + " and " + b);
    }

    public void addArgument(IExpression argument) {
        _arguments.add(argument);
    }

    public List<IExpression> getArguments() {
        return _arguments;
    }

    public boolean isOptimizable() {
        return isConstant();
    }

    public void resetArguments() {
        _arguments.clear();
    }

    public void setArguments(List<IExpression> arguments) {
        _arguments.clear();
        _arguments.addAll(arguments);
    }

    public boolean validateArguments() {
        Integer n = _operation.equals("not") ? Integer.valueOf(1) : OPERATIONS.get(_operation);
        return n == null || _arguments.size() == n;
    }

    /** True when every argument is a constant. */
    public boolean isConstant() {
        for (IExpression arg : _arguments) {
            if (!(arg instanceof AttributeValue || arg instanceof Apply && ((Apply) arg).isConstant())) {
                return false;
            }
        }
        return true;
    }

    public void close() {
        // nothing is held between evaluations
    }

    public void prepare() {
        // nothing to prepare: the function is chosen at construction
    }

    public Apply copy() {
        StandardApply ret = new StandardApply(_functionId);
        for (IExpression arg : _arguments) {
            ret.addArgument(arg.copy());
        }
        return ret;
    }

    public String getFunctionURI() {
        return _functionId;
    }

    public String toString() {
        return _functionId + _arguments;
    }
}
