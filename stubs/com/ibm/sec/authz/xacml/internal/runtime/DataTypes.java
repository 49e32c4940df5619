// Stand-in for IBM's XACML engine: the XACML data types (URIs, parsing of lexical values, type of a Java value).
package com.ibm.sec.authz.xacml.internal.runtime;

import com.ibm.sec.authz.xacml.datatypes.RFC822Name;
import com.ibm.sec.authz.xacml.datatypes.X500Name;
import com.ibm.sec.authz.xacml.datatypes.XACMLDNSName;
import com.ibm.sec.authz.xacml.datatypes.XACMLIPAddress;
import com.ibm.sec.authz.xacml.datatypes.XMLBase64Binary;
import com.ibm.sec.authz.xacml.datatypes.XMLDate;
import com.ibm.sec.authz.xacml.datatypes.XMLDateTime;
import com.ibm.sec.authz.xacml.datatypes.XMLDayTimeDuration;
import com.ibm.sec.authz.xacml.datatypes.XMLHexBinary;
import com.ibm.sec.authz.xacml.datatypes.XMLTime;
import com.ibm.sec.authz.xacml.datatypes.XMLYearMonthDuration;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class DataTypes {
    private static final String XS = "http://www.w3.org/2001/XMLSchema#";
    private static final String XQ = "http://www.w3.org/TR/2002/WD-xquery-operators-20020816#";
    public static final String STRING = XS + "string";
    public static final String BOOLEAN = XS + "boolean";
    public static final String INTEGER = XS + "integer";
    public static final String DOUBLE = XS + "double";
    public static final String ANY_URI = XS + "anyURI";

    /** Data type URI -> the Java class of its values. */
    private static final Map<String, Class<?>> CLASSES = new LinkedHashMap<>();
    /** Data type URI -> parser of a lexical value. */
    private static final Map<String, Function<String, Object>> PARSERS = new LinkedHashMap<>();
    /** Short name used in function ids (string-equal ...) -> data type URI. */
    private static final Map<String, String> SHORT_NAMES = new LinkedHashMap<>();

    static {
        add(STRING, String.class, s -> s);
        add(BOOLEAN, Boolean.class, DataTypes::parseBoolean);
        add(INTEGER, Integer.class, DataTypes::parseInteger);
        add(DOUBLE, Double.class, s -> Double.valueOf(s.trim()));
        add(ANY_URI, URI.class, DataTypes::parseURI);
        add(XS + "dateTime", XMLDateTime.class, s -> new XMLDateTime(s.trim()));
        add(XS + "date", XMLDate.class, s -> new XMLDate(s.trim()));
        add(XS + "time", XMLTime.class, s -> new XMLTime(s.trim()));
        add(XS + "hexBinary", XMLHexBinary.class, s -> new XMLHexBinary(s.trim()));
        add(XS + "base64Binary", XMLBase64Binary.class, s -> new XMLBase64Binary(s.trim()));
        add(XQ + "yearMonthDuration", XMLYearMonthDuration.class, s -> new XMLYearMonthDuration(s.trim()));
        add(XQ + "dayTimeDuration", XMLDayTimeDuration.class, s -> new XMLDayTimeDuration(s.trim()));
        add("urn:oasis:names:tc:xacml:1.0:data-type:x500Name", X500Name.class, s -> new X500Name(s.trim()));
        add("urn:oasis:names:tc:xacml:1.0:data-type:rfc822Name", RFC822Name.class, s -> new RFC822Name(s.trim()));
        add("urn:oasis:names:tc:xacml:2.0:data-type:ipAddress", XACMLIPAddress.class, s -> new XACMLIPAddress(s.trim()));
        add("urn:oasis:names:tc:xacml:2.0:data-type:dnsName", XACMLDNSName.class, s -> new XACMLDNSName(s.trim()));
    }

    private DataTypes() {
    }

    private static void add(String uri, Class<?> cls, Function<String, Object> parser) {
        CLASSES.put(uri, cls);
        PARSERS.put(uri, parser);
        SHORT_NAMES.put(uri.substring(Math.max(uri.lastIndexOf('#'), uri.lastIndexOf(':')) + 1), uri);
    }

    public static boolean isKnown(String dataType) {
        return dataType != null && PARSERS.containsKey(dataType);
    }

    /** The data type URI of a short name such as "string" or "dayTimeDuration", or null. */
    public static String fromShortName(String shortName) {
        return SHORT_NAMES.get(shortName);
    }

    /**
     * The typed value of a lexical value; null for an unknown data type.
     * @throws IllegalArgumentException when the text is not a valid value of the type
     */
    public static Object parse(String dataType, String text) {
        Function<String, Object> p = dataType == null ? null : PARSERS.get(dataType);
        if (p == null) {
            return null;
        }
        try {
            return p.apply(text);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("'" + text + "' is not a valid " + dataType
                + (e.getMessage() == null ? "" : ": " + e.getMessage()), e);
        }
    }

    /** The data type URI of a Java value (Integer, Long and BigInteger are integers), or null. */
    public static String typeOf(Object value) {
        if (value instanceof Long || value instanceof BigInteger) {
            return INTEGER;
        }
        for (Map.Entry<String, Class<?>> e : CLASSES.entrySet()) {
            if (e.getValue().isInstance(value)) {
                return e.getKey();
            }
        }
        return null;
    }

    private static Boolean parseBoolean(String s) {
        String t = s.trim();
        if (t.equals("true") || t.equals("1")) {
            return Boolean.TRUE;
        }
        if (t.equals("false") || t.equals("0")) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean");
    }

    /** An Integer when it fits, else a Long or a BigInteger. */
    private static Object parseInteger(String s) {
        String t = s.trim();
        BigInteger b = new BigInteger(t.startsWith("+") ? t.substring(1) : t);
        if (b.bitLength() < 32) {
            return b.intValue();
        }
        return b.bitLength() < 64 ? (Object) b.longValue() : b;
    }

    private static URI parseURI(String s) {
        try {
            return new URI(s.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
