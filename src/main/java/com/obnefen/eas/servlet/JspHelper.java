/*
 * Evaluates expression-language values for JSP pages: it resolves properties, converts values
 * between types, and applies arithmetic, equality and comparison with type promotion. getAccessor
 * produces Java source text that reads a key from a Map, List, array or bean getter, while resolv
 * performs the same lookup on live objects through reflection. The coerceTo overloads turn Object,
 * String, Number, Character, Boolean and primitive values into each target type, mapping null and
 * empty strings to zero, false or the empty string. The arithmetic, equals and compare methods
 * choose a result type from their operands and then call those coercions. Class objects used in
 * the type tests are cached lazily in static fields that all of these methods share. Query-string
 * and cookie helpers work on a servlet request's parameters and cookies.
 */
package com.obnefen.eas.servlet;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.el.ELException;

/**
 * A helper class for JSPs. It's both a namespace for various JSP related
 * static functions as well as a library of functions. It could be declared
 * as <tt>&lt;%! JspHelper jsp = new JspHelper(); %&gt;</tt> in a JSP.
 */
public class JspHelper {

    /**
     * Shared boxed zero. divide and remainder return it when both operands are null, and negate
     * returns it for a null operand, so every such call returns this same instance.
     */
    static final Long LONG_0 = new Long(0L);


    // Accessors

    public static class Accessor {

        /**
         * Text placed before the subject expression. It is empty for Map, List and getter access,
         * and "Array.get(" for arrays, so that the subject becomes the first argument.
         */
        String preSnippet;
        /**
         * Text placed after the subject, holding the call that reads the key, such as ".getName()"
         * or ".get(key)".
         */
        String postSnippet;
        /**
         * Declared type of the value read, taken from the getter's return type or the array's
         * component type. It is null for Map and List, whose element type is not known here.
         */
        Class returnType;

        /**
         * The constructor is package-private, so instances come from getAccessor or from other
         * code in this package.
         */
        Accessor(String pre, String post, Class ret) {
            preSnippet = pre;
            postSnippet = post;
            returnType = ret;
        }

        /**
         * Wraps a Java source expression in the two snippets. For a bean with getName,
         * write("user") returns "user.getName()". For an array, write("arr") returns
         * "Array.get(arr, JspHelper.toInt(key))", where key is the text given to getAccessor.
         */
        public String write(String subject) {
            return preSnippet + subject + postSnippet;
        }

        /**
         * Null means the result type is not known statically, as for Map and List access.
         */
        public Class getReturnType() {
            return returnType;
        }

    }

    /**
     * Class objects for Map and List, filled on first use by getAccessor and then reused. Two
     * threads racing on the first use both store the same Class object.
     */
    static Class mapClass;
    static Class listClass;

    /**
     * Builds source text, not a value. key is pasted verbatim into the generated call, so it must
     * already be a Java expression, such as a quoted string literal or a variable name. Map is
     * tested before List and arrays, then a public no-argument get-prefixed getter is looked up.
     * Unlike resolv, no is-prefixed getter is tried, and null is returned when no getter is found.
     */
    public static Accessor getAccessor(final String key, final Class target) {

        Class clazz;

        // The lazy fill runs before the first isAssignableFrom test. ClassNotFoundException is
        // rethrown as an unchecked error, so the method declares no checked exception.
        if (mapClass == null) {
            try {
                clazz = Class.forName("java.util.Map");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            mapClass = clazz;
        }

        // Map itself or any implementation of it matches. key is passed to get unchanged, so at
        // run time its type must match the map's keys.
        if (mapClass.isAssignableFrom(target)) {
            return new Accessor("",  ".get(" + key + ")", null);
        }

        if (listClass == null) {
            try {
                clazz = Class.forName("java.util.List");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            listClass = clazz;
        }

        if (listClass.isAssignableFrom(target)) {
            // For a List the generated code routes the key through toInt, so a String or Number
            // key works at run time. For example, key "i" yields ".get(JspHelper.toInt(i))".
            return new Accessor("", ".get(JspHelper.toInt(" + key + "))", null);
        }

        // Arrays of any component type, primitive included, use reflective Array.get, which boxes
        // primitive elements. The component type becomes the accessor's return type.
        if (target.isArray()) {
            return new Accessor("Array.get(", ", JspHelper.toInt(" + key + "))", target.getComponentType());
        }

        // An empty key cannot name a bean property. The check comes only after the Map, List and
        // array cases, which still accept an empty key.
        if (key.length() == 0) {
            throw new IllegalArgumentException("Not a valid bean property name: \"" + key + "\"");
        }

        char c = key.charAt(0);
        String getter;

        // Only a lowercase first letter is capitalized: "name" gives getName, "URL" gives getURL,
        // and "_x" gives get_x.
        if (Character.isLowerCase(c)) {
            getter = new StringBuffer("get")
                    .append(Character.toUpperCase(c))
                    .append(key.substring(1))
                    .toString();
        } else {
            getter = new StringBuffer("get")
                    .append(key)
                    .toString();
        }

        try {
            // getMethod finds only public methods, declared or inherited. Any failure, such as
            // NoSuchMethodException, falls through to the null return below.
            Method m = target.getMethod(getter, null);
            return new Accessor("", "." + getter + "()", m.getReturnType());
        } catch (Exception e) {
            // no such getter
        }
        // Null tells the caller that key is not a readable property of target.
        return null;
    }


    /**
     * The one-argument URLEncoder.encode uses the platform default charset and turns spaces into
     * '+', so "a b" becomes "a+b". Name and value are encoded separately and joined by '='.
     */
    private static void addParameter(StringBuffer qs, String name, String value) {
        qs.append(URLEncoder.encode(name)).append("=").append(URLEncoder.encode(value));
    }

    /**
     * Builds a query string from imported parameters plus the current ones. Each import_ row is a
     * name followed by zero or more values. The row's values are written first, then any current
     * values for that name. Names in current that appear in no row follow, in the map's key order.
     * Values in current must be String or String[], as in a request's parameter map. Example:
     * current {a=[1], b=2} and import_ {{a, x}} give "a=x&a=1&b=2".
     */
    public static String mergeQueryString(Map current, final String[][] import_) {

        // Names that appeared in any row. The second loop skips them, so their current values are
        // written only next to the row.
        HashSet seen = new HashSet();

        // Tracks whether anything has been written yet, so '&' goes only between parameters and
        // the result never starts with a separator.
        boolean first = true;
        StringBuffer qs = new StringBuffer();

        for (int i = 0; i < import_.length; i++) {

            final String name = import_[i][0];

            // A row holding only a name writes no imported value, but it still marks the name seen
            // and still carries over the name's current values. If a name appears in two rows, its
            // current values are written after each of them.
            seen.add(name);

            for (int j = 1; j < import_[i].length; ++ j) {
                if (first) {
                    first = false;
                } else {
                    qs.append('&');
                }
                addParameter(qs, name, import_[i][j]);
            }

            // Current values for the name are appended after the imported ones, so both sets
            // survive.
            Object orig = current.get(name);

            if (orig == null) continue;

            if (orig instanceof String) {
                if (first) first = false; else qs.append('&');
                addParameter(qs, name, (String) orig);
            } else {
                // Any value that is neither String nor null is cast to String[]; another type
                // throws ClassCastException.
                final String[] values = (String[]) orig;
                for (int j = 0; j < values.length; ++j) {
                    if (first) first = false; else qs.append('&');
                    addParameter(qs, name, values[j]);
                }
            }
        }

        // Second pass over the names not covered by import_, in whatever order the map's key set
        // yields them.
        for (Iterator itor = current.keySet().iterator(); itor.hasNext(); ) {

            final String name = (String) itor.next();
            if (seen.contains(name)) continue;

            String[] values = null;

            Object obj = current.get(name);
            // A single String is wrapped in a one-element array so that both value shapes share
            // one loop.
            if (obj instanceof String) {
                values = new String[1];
                values[0] = (String) obj;
            } else {
                values = (String[]) current.get(name);
            }

            for (int i = 0; i < values.length; ++i) {
                if (first) {
                    first = false;
                } else {
                    qs.append('&');
                }
                addParameter(qs, name, values[i]);
            }
        }

        return qs.toString();
    }

    /**
     * Boxes the index as Integer, so a Map lookup matches only Integer keys. List and array access
     * go through toInt and work with either box.
     */
    public static Object resolv(int index, Object bean) {
        return resolv(new Integer(index), bean);
    }

    public static Object resolv(long index, Object bean) {
        // The index is boxed as Long, so a Map compares it as a Long key, and toInt takes its
        // intValue for List or array access.
        return resolv(new Long(index), bean);
    }

    /**
     * Reads index from bean at run time, mirroring getAccessor. A null bean or index yields null.
     * A Map gets index as its key unchanged, and a List or array reads the position from toInt.
     * Any other bean has index turned into a property name whose public getter is invoked. Checked
     * failures come back as IllegalArgumentException with the cause attached.
     */
    public static Object resolv(Object index, Object bean) {

        if (bean == null || index == null) {
            return null;
        }

        // The Map lookup uses the index object itself, so Integer 1 and Long 1 are different keys.
        // A missing key gives null.
        if (bean instanceof Map) {
            return ((Map) bean).get(index);
        }

        if (bean instanceof List) {
            // toInt accepts String and Number. An out-of-range position, including a negative one,
            // yields null rather than an exception.
            int idx = toInt(index);
            try {
                return ((List) bean).get(idx);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }

        // Array.get boxes primitive elements, so an int[] yields Integer values. An index outside
        // the array gives null through the catch below.
        if (bean.getClass().isArray()) {
            int idx = toInt(index);
            try {
                return Array.get(bean, idx);
            } catch (ArrayIndexOutOfBoundsException e) {
                return null;
            }
        }

        // Any other bean is read through a getter named after the index's toString form; for
        // example, index "active" looks up getActive.
        String name = index.toString();

        if (name.length() == 0) {
            throw new IllegalArgumentException("Not a valid bean property name: \"" + name + "\"");
        }

        // Capitalization follows the same rule as in getAccessor, so only a lowercase first letter
        // changes.
        char c = name.charAt(0);
        String getter;

        if (Character.isLowerCase(c)) {
            getter =
                    new StringBuffer("get")
                            .append(Character.toUpperCase(c))
                            .append(name.substring(1))
                            .toString();
        } else {
            getter = new StringBuffer("get").append(name).toString();
        }

        try {

            Method getterMethod;

            try {
                // getMethod matches public methods only, including inherited ones.
                // NoSuchMethodException leads to the is-prefixed fallback.
                getterMethod = bean.getClass().getMethod(getter, null);
            } catch (NoSuchMethodException e1) {
                // fall back to an "is" getter returning a boolean
                String getter2 = new StringBuffer("is").append(getter.substring(3)).toString();
                // substring(3) strips the "get" prefix, so "getActive" becomes "isActive". If
                // isActive is missing too, its NoSuchMethodException reaches the outer catch and
                // becomes an IllegalArgumentException.
                getterMethod = bean.getClass().getMethod(getter2, null);
                Class retType = getterMethod.getReturnType();
                // The is-getter counts only when it returns boolean or Boolean. Otherwise the
                // original NoSuchMethodException for the get-getter is thrown.
                if (retType != Boolean.TYPE) {
                    Class clazz;
                    // Shares the lazily filled Boolean class with the equals methods.
                    if (booleanClass == null) {
                        try {
                            clazz = Class.forName("java.lang.Boolean");
                        } catch (ClassNotFoundException e) {
                            throw new NoClassDefFoundError(e.getMessage());
                        }
                        booleanClass = clazz;
                    }
                    if (retType != booleanClass)
                        throw e1;
                }
            }

            // Final copies, so that the anonymous action below can capture them.
            final Method m = getterMethod;
            final Object obj = bean;

            // The reflective call runs inside doPrivileged. Under a security manager, the
            // permission for setAccessible is then checked against this class's protection domain
            // rather than against every caller on the stack.
            return AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                        public Object run() {
                            try {
                                // setAccessible(true) lets the call succeed when the getter is
                                // public but its declaring class is not, a method getMethod can
                                // still return.
                                m.setAccessible(true);
                                // A null argument array means no arguments. A primitive result
                                // comes back boxed, so a boolean getter yields a Boolean.
                                return m.invoke(obj, null);
                            } catch (IllegalAccessException e2) {
                                IllegalArgumentException iaex =
                                        new IllegalArgumentException(
                                                new StringBuffer()
                                                        .append("Could not invoke ")
                                                        .append(m.getName())
                                                        .append(" on ")
                                                        .append(obj.getClass())
                                                        .toString());
                                iaex.initCause(e2);
                                throw iaex;
                            } catch (InvocationTargetException e2) {
                                // Runtime exceptions thrown by the getter reach the caller
                                // unchanged; checked ones are wrapped in RuntimeException.
                                if (e2.getTargetException() instanceof RuntimeException)
                                    throw (RuntimeException) e2.getTargetException();
                                else
                                    throw new RuntimeException(e2.getTargetException());
                            }
                        }
                    });

        } catch (RuntimeException e1) {
            // Runtime exceptions, including the IllegalArgumentException built inside run, are
            // rethrown untouched, so only checked exceptions reach the wrapping below.
            throw e1;
        } catch (Exception e1) {

            // Checked failures become IllegalArgumentException with the original as cause. These
            // are NoSuchMethodException from the lookup or the PrivilegedActionException that
            // doPrivileged declares.
            IllegalArgumentException iaex =
                    new IllegalArgumentException(
                            new StringBuffer()
                                    .append("Could not invoke ")
                                    .append(getter)
                                    .append(" on ")
                                    .append(bean.getClass())
                                    .toString());

            iaex.initCause(e1);
            throw iaex;
        }
    }


    // Utility functions

    public static int toInt(Object index) {
        // Accepts String and Number. A String is parsed with Integer.parseInt, so "1.0" or " 1"
        // throw NumberFormatException. A Number, such as the Long of an EL integer literal, gives
        // its intValue. Every other type throws IllegalArgumentException.
        if (index == null) {
            // A null index throws NullPointerException. resolv never passes null here, because it
            // returns early for a null index.
            throw new NullPointerException("null key");
        }
        if (index instanceof String) {
            return Integer.parseInt((String) index);
        }
        if (index instanceof Number) {
            return ((Number) index).intValue();
        }
        throw new IllegalArgumentException("Not a valid index: " + index);
    }

    /**
     * Drains the enumeration into a String array in enumeration order. An empty enumeration gives
     * a zero-length array. Any element that is not a String makes toArray throw
     * ArrayStoreException.
     */
    public static String[] toStringArray(Enumeration en) {

        ArrayList l = new ArrayList();

        while (en.hasMoreElements()) {
            l.add(en.nextElement());
        }

        String[] result = new String[l.size()];
        l.toArray(result);
        return result;
    }


    /**
     * Class objects for the type tests below, each filled by Class.forName on first use and shared
     * by all methods. Every method fills the fields it needs before comparing, because an unfilled
     * null field would compare equal to the null class a null operand produces.
     */
    static Class numberClass;
    static Class characterClass;

    static Class comparableClass;

    static Class booleanClass;
    static Class bigDecimalClass;
    static Class floatClass;
    static Class doubleClass;
    static Class stringClass;
    static Class bigIntegerClass;
    static Class longClass;
    static Class integerClass;
    static Class shortClass;
    static Class byteClass;

    /**
     * Returns expr unchanged when it is null or already an instance of targetClass. Otherwise only
     * a String can be converted, through the PropertyEditor registered for targetClass, whose
     * setAsText parses it. Any other combination gives null. setAsText may throw
     * IllegalArgumentException for text the editor rejects.
     */
    public static Object coerceToOther(Object expr, Class targetClass) {

        if (expr == null || targetClass.isAssignableFrom(expr.getClass())) {
            return expr;
        }

        PropertyEditor editor = PropertyEditorManager.findEditor(targetClass);

        if (editor != null && expr instanceof String) {
            editor.setAsText((String) expr);
            return editor.getValue();
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////
    //
    // Coercion from Object
    //
    //////////////////////////////////////////////////////////////////

    public static Object coerceToObject(Object expr) {
        // Identity: every value, null included, is already an Object.
        return expr;
    }

    /**
     * Null becomes "" rather than "null"; any other value uses its own toString.
     */
    public static String coerceToString(Object expr) {
        if (expr == null) {
            return "";
        } else {
            return expr.toString();
        }
    }

    /**
     * Null gives the zero character. A Number is narrowed through its short value, and a String
     * yields its first character, through the overloads below. Any other type, Boolean included,
     * throws ELException.
     */
    public static Character coerceToCharacter(Object expr)
            throws ELException {

        if (expr == null) {
            return new Character((char) 0);
        }
        if (expr instanceof Character) {
            return (Character) expr;
        }
        if (expr instanceof Number) {
            return coerceToCharacter((Number) expr);
        }
        if (expr instanceof String) {
            return coerceToCharacter((String) expr);
        }
        throw new ELException(
                "Cannot coerce expression of type "
                        + expr.getClass().getName()
                        + " into type java.lang.Character");
    }

    /**
     * Same dispatch as coerceToCharacter(Object), but the result is primitive; the Character case
     * is unboxed by the return.
     */
    public static char coerceTochar(Object expr) throws ELException {
        if (expr == null) {
            return (char) 0;
        }
        if (expr instanceof Character) {
            return (Character) expr;
        }
        if (expr instanceof Number) {
            return coerceTochar((Number) expr);
        }
        if (expr instanceof String) {
            return coerceTochar((String) expr);
        }
        throw new ELException(
                "Cannot coerce expression of type "
                        + expr.getClass().getName()
                        + " into type char");
    }

    /**
     * Picks a construction per type. BigDecimal is returned as is, and BigInteger converts
     * exactly. Other Numbers go through doubleValue, so Float 0.5f gives 0.5. A Character uses its
     * code, so 'A' gives 65, and a String is parsed. BigInteger is tested before Number because it
     * is also a Number, and doubleValue would lose its digits.
     */
    public static BigDecimal coerceToBigDecimal(Object expr)
            throws ELException {

        if (expr == null)
            return BigDecimal.valueOf(0L);

        if (expr instanceof BigDecimal)
            return (BigDecimal) expr;

        if (expr instanceof BigInteger)
            return new BigDecimal((BigInteger) expr);

        if (expr instanceof Number)
            return new BigDecimal(((Number) expr).doubleValue());

        if (expr instanceof Character)
            return new BigDecimal(((Character) expr).charValue());

        if (expr instanceof String)
            return coerceToBigDecimal((String) expr);

        throw new ELException(
                "Cannot coerce expression \""
                        + expr
                        + "\" of type "
                        + expr.getClass()
                        + " to BigDecimal");
    }

    /**
     * BigDecimal is tested before the generic Number case so that toBigInteger drops the fraction
     * exactly, 2.9 giving 2. Other Numbers go through longValue, which also truncates toward zero,
     * so Double -2.7 gives -2.
     */
    public static BigInteger coerceToBigInteger(Object expr)
            throws ELException {

        if (expr == null)
            return BigInteger.valueOf(0L);

        if (expr instanceof BigInteger)
            return (BigInteger) expr;

        if (expr instanceof BigDecimal)
            return ((BigDecimal) expr).toBigInteger();

        if (expr instanceof Number)
            return BigInteger.valueOf(((Number) expr).longValue());

        if (expr instanceof Character)
            return BigInteger.valueOf(((Character) expr).charValue());

        if (expr instanceof String)
            return coerceToBigInteger((String) expr);

        throw new ELException(
                "Cannot coerce expression \""
                        + expr
                        + "\" of type "
                        + expr.getClass()
                        + " to BigInteger");
    }

    /**
     * A Byte is returned unchanged. Every other input goes through coerceTobyte, so its rules and
     * exceptions apply.
     */
    public static Byte coerceToByte(Object expr)
            throws ELException {

        if (expr == null)
            return new Byte((byte) 0);

        if (expr instanceof Byte)
            return (Byte) expr;

        return new Byte(coerceTobyte(expr));
    }

    /**
     * For integral Numbers, byteValue keeps only the low eight bits, so Integer 300 gives 44. A
     * Character is cast the same way, 'A' giving 65. Strings are parsed with a range check
     * instead, so "300" throws ELException.
     */
    public static byte coerceTobyte(Object expr)
            throws ELException {

        if (expr == null)
            return (byte) 0;

        if (expr instanceof Number)
            return ((Number) expr).byteValue();

        if (expr instanceof Character)
            return (byte) ((Character) expr).charValue();

        if (expr instanceof String)
            return coerceTobyte((String) expr);

        throw new ELException(
                "Cannot coerce expression \""
                        + expr
                        + "\" of type "
                        + expr.getClass()
                        + " to byte");
    }

    /**
     * A Short is returned unchanged; every other input goes through coerceToshort.
     */
    public static Short coerceToShort(Object expr)
            throws ELException {

        if (expr == null)
            return new Short((short) 0);

        if (expr instanceof Short)
            return (Short) expr;

        return new Short(coerceToshort(expr));
    }

    /**
     * shortValue keeps the low 16 bits, so Integer 70000 gives 4464. A String outside
     * -32768..32767 throws ELException from Short.parseShort.
     */
    public static short coerceToshort(Object expr)
            throws ELException {

        if (expr == null)
            return (short) 0;

        if (expr instanceof Number)
            return ((Number) expr).shortValue();

        if (expr instanceof Character)
            return (short) ((Character) expr).charValue();

        if (expr instanceof String)
            return coerceToshort((String) expr);

        throw new ELException(
                "Cannot coerce expression \""
                        + expr
                        + "\" of type "
                        + expr.getClass()
                        + " to short");
    }

    /**
     * An Integer is returned unchanged; every other input goes through coerceToint.
     */
    public static Integer coerceToInteger(Object expr)
            throws ELException {

        if (expr == null)
            return new Integer(0);

        if (expr instanceof Integer)
            return (Integer) expr;

        return new Integer(coerceToint(expr));
    }

    /**
     * A Number uses intValue, which truncates a fraction (Double 2.9 gives 2) and wraps a long
     * (Long 4294967297 gives 1). A Character gives its code, so 'A' is 65. Boolean and other types
     * throw ELException.
     */
    public static int coerceToint(Object expr)
            throws ELException {

        if (expr == null)
            return 0;

        if (expr instanceof Number)
            return ((Number) expr).intValue();

        if (expr instanceof Character)
            return ((Character) expr).charValue();

        if (expr instanceof String)
            return coerceToint((String) expr);

        throw new ELException(
                "Cannot coerce expression \""
                        + expr.toString()
                        + "\" of type "
                        + expr.getClass()
                        + " to int");
    }


    /**
     * A Long is returned unchanged; every other input goes through coerceTolong.
     */
    public static Long coerceToLong(Object expr)
            throws ELException {

        if (expr == null)
            return new Long(0L);

        if (expr instanceof Long)
            return (Long) expr;

        return new Long(coerceTolong(expr));
    }

    /**
     * Any Number goes through longValue and a Character through its code. A Boolean is rejected
     * with ELException, so true never becomes 1.
     */
    public static long coerceTolong(Object expr)
            throws ELException {

        if (expr == null)
            return 0L;

        if (expr instanceof Number)
            return ((Number) expr).longValue();

        if (expr instanceof Character)
            return ((Character) expr).charValue();

        if (expr instanceof String)
            return coerceTolong((String) expr);

        throw new ELException(
                "Cannot coerce expression \""
                        + expr
                        + "\" of type "
                        + expr.getClass()
                        + " to int");
    }


    /**
     * A Float is returned unchanged; every other input goes through coerceTofloat.
     */
    public static Float coerceToFloat(Object expr)
            throws ELException {

        if (expr == null)
            return new Float(0.0f);

        if (expr instanceof Float)
            return (Float) expr;

        return new Float(coerceTofloat(expr));
    }

    /**
     * floatValue of a Double rounds to the nearest float and overflows to infinity, so Double 1e39
     * gives Float infinity.
     */
    public static float coerceTofloat(Object expr)
            throws ELException {

        if (expr == null)
            return 0.0f;

        if (expr instanceof Number)
            return ((Number) expr).floatValue();

        if (expr instanceof Character)
            return ((Character) expr).charValue();

        if (expr instanceof String)
            return coerceTofloat((String) expr);

        throw new ELException(
                "Cannot coerce expression \""
                        + expr
                        + "\" of type "
                        + expr.getClass()
                        + " to float");
    }


    /**
     * A Double is returned unchanged; every other input goes through coerceTodouble.
     */
    public static Double coerceToDouble(Object expr)
            throws ELException {

        if (expr == null)
            return new Double(0.0);

        if (expr instanceof Double)
            return (Double) expr;

        return new Double(coerceTodouble(expr));
    }

    /**
     * Every Number converts through doubleValue, so a BigInteger or BigDecimal too large for a
     * double gives infinity. A Character gives its code as a double.
     */
    public static double coerceTodouble(Object expr)
            throws ELException {

        if (expr == null)
            return 0.0;

        if (expr instanceof Number)
            return ((Number) expr).doubleValue();

        if (expr instanceof Character)
            return ((Character) expr).charValue();

        if (expr instanceof String)
            return coerceTodouble((String) expr);

        throw new ELException(
                "Cannot coerce expression \""
                        + expr
                        + "\" of type "
                        + expr.getClass()
                        + " to double");
    }

    /**
     * A Boolean is returned as is. Anything else is wrapped from coerceToboolean, so a String maps
     * to TRUE only when it equals "true" ignoring case.
     */
    public static Boolean coerceToBoolean(Object expr)
            throws ELException {

        if (expr == null)
            return new Boolean(false);

        if (expr instanceof Boolean)
            return (Boolean) expr;

        return new Boolean(coerceToboolean(expr));
    }

    /**
     * Only Boolean and String are accepted. "TRUE" gives true, "yes" or "1" gives false, and a
     * Number such as Integer 1 throws ELException.
     */
    public static boolean coerceToboolean(Object expr)
            throws ELException {

        if (expr == null)
            return false;

        if (expr instanceof Boolean)
            return ((Boolean) expr).booleanValue();

        if (expr instanceof String)
            return "true".equalsIgnoreCase((String) expr);

        throw new ELException(
                "Cannot coerce expression \""
                        + expr
                        + "\" of type "
                        + expr.getClass()
                        + " to boolean");
    }

    //////////////////////////////////////////////////////////////////
    //
    // Coercion from string
    //
    //////////////////////////////////////////////////////////////////

    public static Object coerceToObject(String expr) {

        // The String overloads are chosen at compile time when the argument's static type is
        // String. This one returns the string itself, null included.
        return expr;
    }

    /**
     * Null and "" give the zero character through coerceTochar.
     */
    public static Character coerceToCharacter(String expr)
            throws ELException {

        return new Character(coerceTochar(expr));
    }

    /**
     * Only the first character counts: "abc" gives 'a' and the rest of the string is ignored.
     */
    public static char coerceTochar(String expr)
            throws ELException {

        if (expr == null || expr.length() == 0) {
            return (char) 0;
        }
        return expr.charAt(0);
    }

    /**
     * Null and "" give zero. Other text must be a valid BigDecimal literal, so "1.50" keeps scale
     * 2, while " 1" or "abc" throw ELException with the NumberFormatException as cause.
     */
    public static BigDecimal coerceToBigDecimal(String expr)
            throws ELException {

        if (expr == null || expr.length() == 0) {
            return BigDecimal.valueOf(0L);
        }
        try {
            return new BigDecimal(expr);
        } catch (NumberFormatException ex) {
            throw new ELException(
                    "String expression \"" + expr + "\" not parseable as a BigDecimal",
                    ex);
        }
    }

    /**
     * BigInteger(String) parses decimal digits with an optional sign, so "12" works and "1.5"
     * throws ELException.
     */
    public static BigInteger coerceToBigInteger(String expr)
            throws ELException {

        if (expr == null || expr.length() == 0) {
            return BigInteger.valueOf(0L);
        }
        try {
            return new BigInteger(expr);
        } catch (NumberFormatException ex) {
            throw new ELException(
                    "String expression \"" + expr + "\" not parseable as a BigInteger",
                    ex);
        }
    }

    /**
     * Delegates to coerceTobyte(String), so "" gives 0 and text out of range throws.
     */
    public static Byte coerceToByte(String expr)
            throws ELException {
        return new Byte(coerceTobyte(expr));
    }

    /**
     * Byte.parseByte accepts decimal -128 to 127, so "127" gives 127, while "128" and "0x10" throw
     * ELException.
     */
    public static byte coerceTobyte(String expr)
            throws ELException {

        if (expr == null || expr.length() == 0) {
            return (byte) 0;
        }
        try {
            return Byte.parseByte(expr);
        } catch (NumberFormatException ex) {
            throw new ELException(
                    "String expression \"" + expr + "\" not parseable as a byte value",
                    ex);
        }
    }

    /**
     * Delegates to coerceToshort(String), so "" gives 0 and text out of range throws.
     */
    public static Short coerceToShort(String expr)
            throws ELException {
        return new Short(coerceToshort(expr));
    }

    /**
     * Short.parseShort accepts decimal -32768 to 32767; "40000" throws ELException.
     */
    public static short coerceToshort(String expr)
            throws ELException {

        if (expr == null || expr.length() == 0) {
            return (short) 0;
        }
        try {
            return Short.parseShort(expr);
        } catch (NumberFormatException ex) {
            throw new ELException(
                    "String expression \"" + expr + "\" not parseable as a short value",
                    ex);
        }
    }

    /**
     * Delegates to coerceToint(String), so null and "" give 0.
     */
    public static Integer coerceToInteger(String expr)
            throws ELException {
        return new Integer(coerceToint(expr));
    }

    /**
     * Integer.parseInt rejects decimals, so "3.0" throws ELException even though coerceTodouble
     * would accept it; "-7" gives -7.
     */
    public static int coerceToint(String expr)
            throws ELException {

        if (expr == null || expr.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(expr);
        } catch (NumberFormatException ex) {
            throw new ELException(
                    "String expression \"" + expr + "\" not parseable as an int value",
                    ex);
        }
    }

    /**
     * Delegates to coerceTolong(String), so null and "" give 0.
     */
    public static Long coerceToLong(String expr)
            throws ELException {
        return new Long(coerceTolong(expr));
    }

    /**
     * Long.parseLong accepts the whole long range, so "9223372036854775807" parses and one more
     * overflows into ELException.
     */
    public static long coerceTolong(String expr)
            throws ELException {

        if (expr == null || expr.length() == 0) {
            return 0L;
        }
        try {
            return Long.parseLong(expr);
        } catch (NumberFormatException ex) {
            throw new ELException(
                    "String expression \"" + expr + "\" not parseable as a long value",
                    ex);
        }
    }


    /**
     * Delegates to coerceTofloat(String), so null and "" give 0.0f.
     */
    public static Float coerceToFloat(String expr)
            throws ELException {
        return new Float(coerceTofloat(expr));
    }

    /**
     * Float.parseFloat accepts leading and trailing whitespace and forms such as "1e3", "NaN" and
     * "Infinity".
     */
    public static float coerceTofloat(String expr)
            throws ELException {

        if (expr == null || expr.length() == 0) {
            return 0.0f;
        }
        try {
            return Float.parseFloat(expr);
        } catch (NumberFormatException ex) {
            throw new ELException(
                    "String expression \"" + expr + "\" not parseable as a float value",
                    ex);
        }
    }

    /**
     * Delegates to coerceTodouble(String), so null and "" give 0.0.
     */
    public static Double coerceToDouble(String expr)
            throws ELException {
        return new Double(coerceTodouble(expr));
    }

    /**
     * Double.parseDouble trims whitespace and accepts exponents and a type suffix, so " 1.5d"
     * gives 1.5; "abc" throws ELException.
     */
    public static double coerceTodouble(String expr)
            throws ELException {

        if (expr == null || expr.length() == 0) {
            return 0.0;
        }
        try {
            return Double.parseDouble(expr);
        } catch (NumberFormatException ex) {
            throw new ELException(
                    "String expression \"" + expr + "\" not parseable as a double value",
                    ex);
        }
    }

    /**
     * Wraps coerceToboolean(String), so null, "" and any text but "true" give FALSE.
     */
    public static Boolean coerceToBoolean(String expr)
            throws ELException {

        return new Boolean(coerceToboolean(expr));
    }

    /**
     * The empty check only short-circuits, since equalsIgnoreCase would also give false for "".
     * Any other text, such as "1" or "on", gives false rather than an error.
     */
    public static boolean coerceToboolean(String expr)
            throws ELException {

        if (expr == null || expr.length() == 0) {
            return false;
        }
        return "true".equalsIgnoreCase(expr);
    }

    //////////////////////////////////////////////////////////////////
    //
    // Coercion from Number
    //
    //////////////////////////////////////////////////////////////////

    public static Character coerceToCharacter(Number expr) {

        // Narrows through shortValue, so Integer 65 gives 'A' and Integer -1 gives the char
        // 0xFFFF. Values above 32767 wrap through the short first, so Integer 70000 gives char
        // 4464.
        if (expr == null)
            return new Character((char) 0);

        return new Character((char) expr.shortValue());
    }

    /**
     * Same narrowing as coerceToCharacter(Number), returned as a primitive.
     */
    public static char coerceTochar(Number expr)
            throws ELException {

        if (expr == null)
            return (char) 0;

        return (char) expr.shortValue();
    }

    /**
     * Every argument whose static type is Number goes through doubleValue here, BigInteger and
     * BigDecimal included. The BigInteger overload below is chosen only when the static type is
     * BigInteger.
     */
    public static BigDecimal coerceToBigDecimal(Number expr) {

        if (expr == null)
            return BigDecimal.valueOf(0L);

        return new BigDecimal(expr.doubleValue());
    }

    /**
     * Exact conversion with scale 0: BigInteger 12 gives 12.
     */
    public static BigDecimal coerceToBigDecimal(BigInteger expr) {

        if (expr == null)
            return BigDecimal.valueOf(0L);

        return new BigDecimal(expr);
    }

    /**
     * longValue keeps the low 64 bits of a BigInteger and truncates fractions, so Double 9.99
     * gives 9.
     */
    public static BigInteger coerceToBigInteger(Number expr) {

        return BigInteger.valueOf(expr == null ? 0L : expr.longValue());
    }

    /**
     * toBigInteger drops the fraction toward zero: -2.7 gives -2.
     */
    public static BigInteger coerceToBigInteger(BigDecimal expr) {

        return expr == null ? BigInteger.valueOf(0L) : expr.toBigInteger();
    }

    /**
     * Boxes the result of byteValue, so Long 256 gives Byte 0.
     */
    public static Byte coerceToByte(Number expr) {

        return new Byte(expr == null ? (byte) 0 : expr.byteValue());
    }

    /**
     * byteValue keeps the low eight bits: Long 256 gives 0 and Integer 200 gives -56.
     */
    public static byte coerceTobyte(Number expr) {

        return expr == null ? (byte) 0 : expr.byteValue();
    }

    public static Short coerceToShort(Number expr) {

        return new Short(expr == null ? (short) 0 : expr.shortValue());
    }

    /**
     * shortValue keeps the low 16 bits: Integer 40000 gives -25536.
     */
    public static short coerceToshort(Number expr) {

        return expr == null ? (short) 0 : expr.shortValue();
    }

    public static Integer coerceToInteger(Number expr) {

        return new Integer(expr == null ? 0 : expr.intValue());
    }

    /**
     * intValue of a floating Number saturates, so Double 1e10 gives Integer.MAX_VALUE; a Long
     * wraps to its low 32 bits.
     */
    public static int coerceToint(Number expr) {

        return expr == null ? 0 : expr.intValue();
    }

    public static Long coerceToLong(Number expr) {

        return new Long(expr == null ? 0L : expr.longValue());
    }

    /**
     * longValue truncates fractions and keeps the low 64 bits of a BigInteger.
     */
    public static long coerceTolong(Number expr) {

        return expr == null ? 0L : expr.longValue();
    }

    public static Float coerceToFloat(Number expr) {

        return new Float(expr == null ? 0.0f : expr.floatValue());
    }

    /**
     * floatValue holds 24 significant bits, so Long 16777217 gives 16777216.0.
     */
    public static float coerceTofloat(Number expr) {

        return expr == null ? 0.0f : expr.floatValue();
    }

    public static Double coerceToDouble(Number expr) {

        return new Double(expr == null ? 0.0 : expr.doubleValue());
    }

    /**
     * doubleValue holds 53 significant bits, so longs above 2^53 may round.
     */
    public static double coerceTodouble(Number expr) {

        return expr == null ? 0.0 : expr.doubleValue();
    }

    //////////////////////////////////////////////////////////////////
    //
    // Coercion from Character
    //
    //////////////////////////////////////////////////////////////////

    public static Character coerceToCharacter(Character expr) {

        // Null gives the zero character; a non-null Character is returned as the same instance.
        if (expr == null)
            return new Character((char) 0);

        return expr;
    }

    /**
     * A non-null value is unboxed on return.
     */
    public static char coerceTochar(Character expr)
            throws ELException {

        if (expr == null)
            return (char) 0;

        return expr;
    }

    /**
     * The char widens to int and uses the BigDecimal(int) constructor, so 'A' gives 65 with scale
     * 0.
     */
    public static BigDecimal coerceToBigDecimal(Character expr) {

        if (expr == null)
            return BigDecimal.valueOf(0L);

        return new BigDecimal(expr.charValue());
    }

    /**
     * BigInteger.valueOf receives the widened code, so 'A' gives 65.
     */
    public static BigInteger coerceToBigInteger(Character expr) {

        return BigInteger.valueOf(expr == null ? 0L : expr.charValue());
    }

    public static Byte coerceToByte(Character expr) {

        return new Byte(expr == null ? (byte) 0 : (byte) expr.charValue());
    }

    /**
     * The byte cast keeps the low eight bits of the code, so char code 321 gives 65.
     */
    public static byte coerceTobyte(Character expr) {

        return expr == null ? (byte) 0 : (byte) expr.charValue();
    }

    public static Short coerceToShort(Character expr) {

        return new Short(expr == null ? (short) 0 : (short) expr.charValue());
    }

    /**
     * The short cast of a code above 32767 turns negative: code 65535 gives -1.
     */
    public static short coerceToshort(Character expr) {

        return expr == null ? (short) 0 : (short) expr.charValue();
    }

    public static Integer coerceToInteger(Character expr) {

        return new Integer(expr == null ? 0 : (int) expr.charValue());
    }

    /**
     * Widening to int is lossless, so code 65535 gives 65535.
     */
    public static int coerceToint(Character expr) {

        return expr == null ? 0 : (int) expr.charValue();
    }

    public static Long coerceToLong(Character expr) {

        return new Long(expr == null ? 0L : expr.charValue());
    }

    /**
     * Widening to long is lossless; null gives 0.
     */
    public static long coerceTolong(Character expr) {

        return expr == null ? 0L : expr.charValue();
    }

    public static Float coerceToFloat(Character expr) {

        return new Float(expr == null ? 0.0f : expr.charValue());
    }

    public static float coerceTofloat(Character expr) {

        return expr == null ? 0.0f : expr.charValue();
    }

    public static Double coerceToDouble(Character expr) {

        return new Double(expr == null ? 0.0 : expr.charValue());
    }

    public static double coerceTodouble(Character expr) {

        return expr == null ? 0.0 : expr.charValue();
    }

    //////////////////////////////////////////////////////////////////
    //
    // Coercion from primitive "char"
    //
    //////////////////////////////////////////////////////////////////

    public static Object coerceToObject(char expr) {

        // Boxes the char into a new Character.
        return new Character(expr);
    }

    public static String coerceToString(char expr) {

        // Returns a one-character string.
        return Character.toString(expr);
    }

    public static Character coerceToCharacter(char expr) {

        return new Character(expr);
    }

    public static char coerceTochar(char expr) {

        return expr;
    }

    /**
     * The char widens to long, so BigDecimal.valueOf gives the exact code with scale 0.
     */
    public static BigDecimal coerceToBigDecimal(char expr) {

        return BigDecimal.valueOf(expr);
    }

    public static BigInteger coerceToBigInteger(char expr) {

        return BigInteger.valueOf(expr);
    }

    public static Byte coerceToByte(char expr) {

        return new Byte((byte) expr);
    }

    /**
     * Keeps the low eight bits of the code, as the Character overload does.
     */
    public static byte coerceTobyte(char expr) {

        return (byte) expr;
    }

    public static Short coerceToShort(char expr) {

        return new Short((short) expr);
    }

    /**
     * Codes above 32767 become negative shorts.
     */
    public static short coerceToshort(char expr) {

        return (short) expr;
    }

    public static Integer coerceToInteger(char expr) {

        return new Integer((int) expr);
    }

    public static int coerceToint(char expr) {

        return (int) expr;
    }

    public static Long coerceToLong(char expr) {

        return new Long((long) expr);
    }

    public static long coerceTolong(char expr) {

        return (long) expr;
    }

    public static Float coerceToFloat(char expr) {

        return new Float((float) expr);
    }

    public static float coerceTofloat(char expr) {

        return (float) expr;
    }

    public static Double coerceToDouble(char expr) {

        return new Double((double) expr);
    }

    public static double coerceTodouble(char expr) {

        return (double) expr;
    }

    //////////////////////////////////////////////////////////////////
    //
    // Coercion from primitive "int"
    //
    //////////////////////////////////////////////////////////////////

    public static Object coerceToObject(int expr) {

        return new Integer(expr);
    }

    public static String coerceToString(int expr) {

        return Integer.toString(expr);
    }

    /**
     * The char cast keeps the low 16 bits: 65 gives 'A', and 65601 gives 'A' as well.
     */
    public static Character coerceToCharacter(int expr) {

        return new Character((char) expr);
    }

    public static char coerceTochar(int expr) {

        return (char) expr;
    }

    public static BigDecimal coerceToBigDecimal(int expr) {

        return BigDecimal.valueOf(expr);
    }

    public static BigInteger coerceToBigInteger(int expr) {

        return BigInteger.valueOf(expr);
    }

    public static Byte coerceToByte(int expr) {

        // The byte cast keeps the low eight bits: 200 gives Byte -56.
        return new Byte((byte) expr);
    }

    public static byte coerceTobyte(int expr) {

        return (byte) expr;
    }

    public static Short coerceToShort(int expr) {

        return new Short((short) expr);
    }

    /**
     * The short cast keeps the low 16 bits: 40000 gives -25536.
     */
    public static short coerceToshort(int expr) {

        return (short) expr;
    }

    public static Integer coerceToInteger(int expr) {

        return new Integer(expr);
    }

    public static int coerceToint(int expr) {

        return expr;
    }

    public static Long coerceToLong(int expr) {

        return new Long((long) expr);
    }

    public static long coerceTolong(int expr) {

        return (long) expr;
    }

    public static Float coerceToFloat(int expr) {

        return new Float((float) expr);
    }

    /**
     * ints above 2^24 may round: 16777217 gives 16777216.0f.
     */
    public static float coerceTofloat(int expr) {

        return (float) expr;
    }

    public static Double coerceToDouble(int expr) {

        return new Double((double) expr);
    }

    /**
     * Every int is exactly representable as a double.
     */
    public static double coerceTodouble(int expr) {

        return (double) expr;
    }

    //////////////////////////////////////////////////////////////////
    //
    // Coercion from primitive "long"
    //
    //////////////////////////////////////////////////////////////////

    public static Object coerceToObject(long expr) {

        return new Long(expr);
    }

    public static String coerceToString(long expr) {

        return Long.toString(expr);
    }

    public static Character coerceToCharacter(long expr) {

        // The char cast keeps the low 16 bits of the long.
        return new Character((char) expr);
    }

    public static char coerceTochar(long expr) {

        return (char) expr;
    }

    public static BigDecimal coerceToBigDecimal(long expr) {

        return BigDecimal.valueOf(expr);
    }

    public static BigInteger coerceToBigInteger(long expr) {

        return BigInteger.valueOf(expr);
    }

    public static Byte coerceToByte(long expr) {

        return new Byte((byte) expr);
    }

    public static byte coerceTobyte(long expr) {

        return (byte) expr;
    }

    public static Short coerceToShort(long expr) {

        return new Short((short) expr);
    }

    public static short coerceToshort(long expr) {

        return (short) expr;
    }

    public static Integer coerceToInteger(long expr) {

        // The int cast keeps the low 32 bits: 4294967297L gives 1.
        return new Integer((int) expr);
    }

    public static int coerceToint(long expr) {

        return (int) expr;
    }

    public static Long coerceToLong(long expr) {

        return new Long(expr);
    }

    public static long coerceTolong(long expr) {

        return expr;
    }

    public static Float coerceToFloat(long expr) {

        return new Float((float) expr);
    }

    /**
     * A float holds 24 significant bits, so large longs round to the nearest float.
     */
    public static float coerceTofloat(long expr) {

        return (float) expr;
    }

    public static Double coerceToDouble(long expr) {

        return new Double((double) expr);
    }

    /**
     * Longs above 2^53 may round: 9007199254740993L gives 9007199254740992.0.
     */
    public static double coerceTodouble(long expr) {

        return (double) expr;
    }

    //////////////////////////////////////////////////////////////////
    //
    // Coercion from primitive "float"
    //
    //////////////////////////////////////////////////////////////////

    public static Object coerceToObject(float expr) {

        return new Float(expr);
    }

    public static String coerceToString(float expr) {

        return Float.toString(expr);
    }

    public static Character coerceToCharacter(float expr) {

        // The cast converts through int first, so 65.9f gives 'A' and -1.0f gives 0xFFFF.
        return new Character((char) expr);
    }

    public static char coerceTochar(float expr) {

        return (char) expr;
    }

    public static BigDecimal coerceToBigDecimal(float expr) {

        // After widening, new BigDecimal(double) keeps the float's exact binary value: 0.5f gives
        // 0.5, while 0.1f gives 0.100000001490116119384765625.
        return new BigDecimal(expr);
    }

    public static BigInteger coerceToBigInteger(float expr) {

        // The long cast truncates toward zero and saturates: 2.9f gives 2 and NaN gives 0.
        return BigInteger.valueOf((long) expr);
    }

    public static Byte coerceToByte(float expr) {

        return new Byte((byte) expr);
    }

    public static byte coerceTobyte(float expr) {

        // The byte cast converts through int and then keeps eight bits: 300.7f gives 300, then 44.
        return (byte) expr;
    }

    public static Short coerceToShort(float expr) {

        return new Short((short) expr);
    }

    public static short coerceToshort(float expr) {

        return (short) expr;
    }

    public static Integer coerceToInteger(float expr) {

        return new Integer((int) expr);
    }

    public static int coerceToint(float expr) {

        // The int cast truncates and saturates: 3e9f gives 2147483647 and NaN gives 0.
        return (int) expr;
    }

    public static Long coerceToLong(float expr) {

        return new Long((long) expr);
    }

    public static long coerceTolong(float expr) {

        return (long) expr;
    }

    public static Float coerceToFloat(float expr) {

        return new Float(expr);
    }

    public static float coerceTofloat(float expr) {

        return expr;
    }

    public static Double coerceToDouble(float expr) {

        return new Double((double) expr);
    }

    public static double coerceTodouble(float expr) {

        // Widening from float to double is exact.
        return (double) expr;
    }

    //////////////////////////////////////////////////////////////////
    //
    // Coercion from primitive "double"
    //
    //////////////////////////////////////////////////////////////////

    public static Object coerceToObject(double expr) {

        return new Double(expr);
    }

    public static String coerceToString(double expr) {

        return Double.toString(expr);
    }

    public static Character coerceToCharacter(double expr) {

        // The cast converts through int first and then keeps 16 bits.
        return new Character((char) expr);
    }

    public static char coerceTochar(double expr) {

        return (char) expr;
    }

    public static BigDecimal coerceToBigDecimal(double expr) {

        // new BigDecimal(double) uses the exact binary value, so 0.5 gives 0.5 while 0.1 gives
        // 0.1000000000000000055511151231257827021181583404541015625.
        return new BigDecimal(expr);
    }

    public static BigInteger coerceToBigInteger(double expr) {

        // The long cast truncates toward zero and saturates: 1e20 gives Long.MAX_VALUE and -2.7
        // gives -2.
        return BigInteger.valueOf((long) expr);
    }

    public static Byte coerceToByte(double expr) {

        return new Byte((byte) expr);
    }

    public static byte coerceTobyte(double expr) {

        // The byte cast converts through int and then keeps eight bits.
        return (byte) expr;
    }

    public static Short coerceToShort(double expr) {

        return new Short((short) expr);
    }

    public static short coerceToshort(double expr) {

        return (short) expr;
    }

    public static Integer coerceToInteger(double expr) {

        return new Integer((int) expr);
    }

    public static int coerceToint(double expr) {

        // The int cast saturates: 1e10 gives 2147483647, and NaN gives 0.
        return (int) expr;
    }

    public static Long coerceToLong(double expr) {

        return new Long((long) expr);
    }

    public static long coerceTolong(double expr) {

        return (long) expr;
    }

    public static Float coerceToFloat(double expr) {

        return new Float((float) expr);
    }

    public static float coerceTofloat(double expr) {

        // The float cast rounds to the nearest float and gives infinity beyond the float range.
        return (float) expr;
    }

    public static Double coerceToDouble(double expr) {

        return new Double(expr);
    }

    public static double coerceTodouble(double expr) {

        return expr;
    }


    //////////////////////////////////////////////////////////////////
    //
    // Coercion from Boolean
    //
    //////////////////////////////////////////////////////////////////


    public static Object coerceToObject(Boolean expr) {

        // Null maps to FALSE rather than null.
        if (expr == null)
            return Boolean.FALSE;

        return expr;
    }

    public static Boolean coerceToBoolean(Boolean expr) {

        // Null maps to FALSE; a non-null Boolean is returned as the same instance.
        if (expr == null)
            return Boolean.FALSE;

        return expr;
    }

    public static boolean coerceToboolean(Boolean expr) {

        if (expr == null)
            return false;

        return expr.booleanValue();
    }

    //////////////////////////////////////////////////////////////////
    //
    // Coercion from primitive "boolean"
    //
    //////////////////////////////////////////////////////////////////

    public static Object coerceToObject(boolean expr) {

        return new Boolean(expr);
    }

    public static String coerceToString(boolean expr) {

        return Boolean.toString(expr);
    }

    public static Boolean coerceToBoolean(boolean expr) {

        // Reuses the shared Boolean.TRUE and FALSE constants instead of allocating a new Boolean.
        return expr ? Boolean.TRUE : Boolean.FALSE;
    }

    public static boolean coerceToboolean(boolean expr) {

        return expr;
    }

    //////////////////////////////////////////////////////////////////
    //
    // Arithmetic, equality and comparison
    //
    //////////////////////////////////////////////////////////////////

    public static Object add(Object expr1, Object expr2)
            throws ELException {

        // Addition with promotion by operand type. A BigDecimal operand makes the result
        // BigDecimal. Otherwise a float, double or float string makes it Double, unless the
        // other side is BigInteger, in which case both sides become BigDecimal. Otherwise a
        // BigInteger makes it BigInteger. Everything else, with null counting as 0, is added as
        // long.
        Class cl1 = (expr1 == null ? null : expr1.getClass());
        // A null operand gets a null class, which matches none of the type tests below, so null
        // falls to the long path and counts as 0: add(null, null) gives Long 0.
        Class cl2 = (expr2 == null ? null : expr2.getClass());

        Class clazz;

        // The cached class is filled before its first comparison, because cl1 == bigDecimalClass
        // with an unfilled field would be true for a null operand.
        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }

        // Comparison by == matches only the exact class, so a subclass of BigDecimal does not take
        // this path.
        if (cl1 == bigDecimalClass ||
                cl2 == bigDecimalClass) {

            BigDecimal bd1;
            BigDecimal bd2;

            // The other side goes through coerceToBigDecimal(Object), so a String is parsed and a
            // Double enters with its exact binary value; Long 2 plus BigDecimal 1.5 gives 3.5.
            if (cl1 == bigDecimalClass)
                bd1 = (BigDecimal) expr1;
            else
                bd1 = coerceToBigDecimal(expr1);
            if (cl2 == bigDecimalClass)
                bd2 = (BigDecimal) expr2;
            else
                bd2 = coerceToBigDecimal(expr2);
            return bd1.add(bd2);
        }

        // Float, Double, String and BigInteger are all filled before the floating test, because
        // that test and the branch inside it compare against each of them.
        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }

        // The float-string test parses the string: "2.5" plus Long 1 gives Double 3.5, while "2"
        // plus Long 1 stays on the long path and gives Long 3.
        if (cl1 == floatClass ||
                cl1 == doubleClass ||
                cl2 == floatClass ||
                cl2 == doubleClass ||
                ((cl1 == stringClass) && isFloatString((String) expr1)) ||
                ((cl2 == stringClass) && isFloatString((String) expr2))) {

            // A BigInteger with a floating operand is added in BigDecimal so its digits are kept:
            // BigInteger 10 plus Double 0.5 gives BigDecimal 10.5.
            if (cl1 == bigIntegerClass ||
                    cl2 == bigIntegerClass) {

                BigDecimal bd1 = coerceToBigDecimal(expr1);
                BigDecimal bd2 = coerceToBigDecimal(expr2);
                return bd1.add(bd2);
            }
            // Plain double addition. A non-numeric string on the other side, such as "abc", throws
            // ELException from coerceTodouble.
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            return new Double(d1 + d2);
        }

        if (cl1 == bigIntegerClass ||
                cl2 == bigIntegerClass) {

            BigInteger bi1;
            BigInteger bi2;

            // The other side converts through coerceToBigInteger(Object), so Long 5 plus
            // BigInteger 2 gives BigInteger 7, and a String is parsed.
            if (cl1 == bigIntegerClass)
                bi1 = (BigInteger) expr1;
            else
                bi1 = coerceToBigInteger(expr1);
            if (cl2 == bigIntegerClass)
                bi2 = (BigInteger) expr2;
            else
                bi2 = coerceToBigInteger(expr2);
            return bi1.add(bi2);
        }
        // Long addition wraps on overflow, so Long.MAX_VALUE plus 1 gives Long.MIN_VALUE.
        // Characters add their codes ('A' plus 1 gives 66), and Booleans throw ELException.
        long l1 = coerceTolong(expr1);
        long l2 = coerceTolong(expr2);
        return new Long(l1 + l2);
    }

    /**
     * Variant for a long literal on the right. Only expr1's type is examined: BigDecimal gives
     * BigDecimal; Float, Double or a float string give Double; BigInteger gives BigInteger.
     * Anything else, with null counting as 0, is added as long. Example: add("1.5", 2) gives
     * Double 3.5 and add("1", 2) gives Long 3.
     */
    public static Object add(Object expr1, long expr2)
            throws ELException {

        Class cl1 = (expr1 == null ? null : expr1.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (cl1 == bigDecimalClass) {
            BigDecimal bd1 = (BigDecimal) expr1;
            BigDecimal bd2 = coerceToBigDecimal(expr2);
            return bd1.add(bd2);
        }
        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        // Since expr2 is a long, a floating expr1 never meets a BigInteger here, so this path has
        // no BigDecimal branch.
        if (cl1 == floatClass ||
                cl1 == doubleClass ||
                ((cl1 == stringClass) && isFloatString((String) expr1))) {
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            return new Double(d1 + d2);
        }
        // BigInteger is filled only after the floating test, since that test does not compare
        // against it.
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl1 == bigIntegerClass) {
            BigInteger bi1 = (BigInteger) expr1;
            // coerceToBigInteger(long) is exact, so the sum keeps every digit of a BigInteger
            // larger than any long.
            BigInteger bi2 = coerceToBigInteger(expr2);
            return bi1.add(bi2);
        }
        long l1 = coerceTolong(expr1);
        return new Long(l1 + expr2);
    }

    /**
     * Variant for a double literal on the right. BigDecimal and BigInteger operands produce a
     * BigDecimal sum, with the double entering through its exact binary value. Everything else
     * gives a Double, with null counting as 0.0 and strings parsed by coerceTodouble. Example:
     * add(Long 1, 0.5) gives Double 1.5.
     */
    public static Object add(Object expr1, double expr2)
            throws ELException {

        Class cl1 = (expr1 == null ? null : expr1.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (cl1 == bigDecimalClass) {
            BigDecimal bd1 = (BigDecimal) expr1;
            BigDecimal bd2 = coerceToBigDecimal(expr2);
            return bd1.add(bd2);
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl1 == bigIntegerClass) {
            // The BigInteger is converted exactly before adding, so its digits are not lost to
            // double rounding.
            BigDecimal bd1 = coerceToBigDecimal((BigInteger) expr1);
            BigDecimal bd2 = coerceToBigDecimal(expr2);
            return bd1.add(bd2);
        }
        double d1 = coerceTodouble(expr1);
        return new Double(d1 + expr2);
    }

    /**
     * Addition commutes, so swapping the operands reuses add(Object, long).
     */
    public static Object add(long expr1, Object expr2)
            throws ELException {

        return add(expr2, expr1);
    }

    /**
     * Addition commutes, so swapping the operands reuses add(Object, double).
     */
    public static Object add(double expr1, Object expr2)
            throws ELException {

        return add(expr2, expr1);
    }

    /**
     * Mirrors add. BigDecimal comes first; floating operands or float strings give Double, except
     * that a BigInteger with a floating operand gives BigDecimal; then BigInteger; then long.
     * Example: Long 5 minus "1.5" gives Double 3.5, and Long 5 minus "1" gives Long 4.
     */
    public static Object subtract(Object expr1, Object expr2)
            throws ELException {

        // A null operand has no class and counts as zero: subtract(null, Long 3) gives Long -3.
        Class cl1 = (expr1 == null ? null : expr1.getClass());

        Class cl2 = (expr2 == null ? null : expr2.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (cl1 == bigDecimalClass ||
                cl2 == bigDecimalClass) {

            BigDecimal bd1;
            BigDecimal bd2;

            if (cl1 == bigDecimalClass)
                bd1 = (BigDecimal) expr1;
            else
                bd1 = coerceToBigDecimal(expr1);
            if (cl2 == bigDecimalClass)
                bd2 = (BigDecimal) expr2;
            else
                bd2 = coerceToBigDecimal(expr2);
            return bd1.subtract(bd2);
        }

        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }

        if (cl1 == floatClass ||
                cl1 == doubleClass ||
                cl2 == floatClass ||
                cl2 == doubleClass ||
                ((cl1 == stringClass) && isFloatString((String) expr1)) ||
                ((cl2 == stringClass) && isFloatString((String) expr2))) {

            // BigInteger 10 minus Double 0.5 gives BigDecimal 9.5 rather than a double.
            if (cl1 == bigIntegerClass ||
                    cl2 == bigIntegerClass) {

                BigDecimal bd1 = coerceToBigDecimal(expr1);
                BigDecimal bd2 = coerceToBigDecimal(expr2);
                return bd1.subtract(bd2);
            }
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            return new Double(d1 - d2);
        }
        if (cl1 == bigIntegerClass ||
                cl2 == bigIntegerClass) {
            BigInteger bi1;
            BigInteger bi2;

            if (cl1 == bigIntegerClass)
                bi1 = (BigInteger) expr1;
            else
                bi1 = coerceToBigInteger(expr1);
            if (cl2 == bigIntegerClass)
                bi2 = (BigInteger) expr2;
            else
                bi2 = coerceToBigInteger(expr2);
            return bi1.subtract(bi2);
        }
        // Long subtraction wraps on overflow: Long.MIN_VALUE minus 1 gives Long.MAX_VALUE.
        long l1 = coerceTolong(expr1);
        long l2 = coerceTolong(expr2);
        return new Long(l1 - l2);
    }

    /**
     * Same rules as add(Object, long), with subtraction. subtract(Double 2.5, 1) gives Double 1.5,
     * subtract(BigInteger 5, 1) gives BigInteger 4, and subtract(null, 1) gives Long -1.
     */
    public static Object subtract(Object expr1, long expr2)
            throws ELException {

        Class cl1 = (expr1 == null ? null : expr1.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (cl1 == bigDecimalClass) {
            BigDecimal bd1 = (BigDecimal) expr1;
            BigDecimal bd2 = coerceToBigDecimal(expr2);
            return bd1.subtract(bd2);
        }
        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        if (cl1 == floatClass ||
                cl1 == doubleClass ||
                ((cl1 == stringClass) && isFloatString((String) expr1))) {
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            return new Double(d1 - d2);
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl1 == bigIntegerClass) {
            BigInteger bi1 = (BigInteger) expr1;
            BigInteger bi2 = coerceToBigInteger(expr2);
            return bi1.subtract(bi2);
        }
        long l1 = coerceTolong(expr1);
        return new Long(l1 - expr2);
    }

    /**
     * BigDecimal and BigInteger give a BigDecimal difference and everything else a Double:
     * subtract(Long 3, 0.5) gives Double 2.5.
     */
    public static Object subtract(Object expr1, double expr2)
            throws ELException {

        Class cl1 = (expr1 == null ? null : expr1.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (cl1 == bigDecimalClass) {
            BigDecimal bd1 = (BigDecimal) expr1;
            BigDecimal bd2 = coerceToBigDecimal(expr2);
            return bd1.subtract(bd2);
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl1 == bigIntegerClass) {
            BigDecimal bd1 = coerceToBigDecimal((BigInteger) expr1);
            BigDecimal bd2 = coerceToBigDecimal(expr2);
            return bd1.subtract(bd2);
        }
        double d1 = coerceTodouble(expr1);
        return new Double(d1 - expr2);
    }

    /**
     * Computes expr2 minus expr1 and negates it, reusing the Object-first variant. Example:
     * subtract(5, Long 3) evaluates Long 3 minus 5, giving Long -2, and negate turns that into
     * Long 2. Every type subtract returns (BigDecimal, BigInteger, Double or Long) has a case in
     * negate.
     */
    public static Object subtract(long expr1, Object expr2)
            throws ELException {

        return negate(subtract(expr2, expr1));
    }

    /**
     * Same approach for a double on the left: subtract(1.5, Long 1) computes Long 1 minus 1.5,
     * giving Double -0.5, which negates to Double 0.5.
     */
    public static Object subtract(double expr1, Object expr2)
            throws ELException {

        return negate(subtract(expr2, expr1));
    }

    /**
     * Same promotion as add. multiply(Long 3, "1.5") gives Double 4.5, multiply(BigInteger 3,
     * Double 0.5) gives BigDecimal 1.5, and multiply(Long 3, Long 4) gives Long 12.
     */
    public static Object multiply(Object expr1, Object expr2)
            throws ELException {

        Class cl1 = (expr1 == null ? null : expr1.getClass());

        Class cl2 = (expr2 == null ? null : expr2.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        // A BigDecimal product's scale is the sum of both scales, so 1.5 times 2.00 gives 3.000.
        if (cl1 == bigDecimalClass ||
                cl2 == bigDecimalClass) {
            BigDecimal bd1;
            BigDecimal bd2;

            if (cl1 == bigDecimalClass)
                bd1 = (BigDecimal) expr1;
            else
                bd1 = coerceToBigDecimal(expr1);
            if (cl2 == bigDecimalClass)
                bd2 = (BigDecimal) expr2;
            else
                bd2 = coerceToBigDecimal(expr2);
            return bd1.multiply(bd2);
        }

        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }

        if (cl1 == floatClass ||
                cl1 == doubleClass ||
                cl2 == floatClass ||
                cl2 == doubleClass ||
                ((cl1 == stringClass) && isFloatString((String) expr1)) ||
                ((cl2 == stringClass) && isFloatString((String) expr2))) {

            if (cl1 == bigIntegerClass ||
                    cl2 == bigIntegerClass) {
                BigDecimal bd1 = coerceToBigDecimal(expr1);
                BigDecimal bd2 = coerceToBigDecimal(expr2);
                return bd1.multiply(bd2);
            }
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            return new Double(d1 * d2);
        }
        if (cl1 == bigIntegerClass ||
                cl2 == bigIntegerClass) {
            BigInteger bi1;
            BigInteger bi2;

            if (cl1 == bigIntegerClass)
                bi1 = (BigInteger) expr1;
            else
                bi1 = coerceToBigInteger(expr1);
            if (cl2 == bigIntegerClass)
                bi2 = (BigInteger) expr2;
            else
                bi2 = coerceToBigInteger(expr2);
            return bi1.multiply(bi2);
        }
        // Long multiplication wraps on overflow: 4611686018427387904 times 4 gives 0.
        long l1 = coerceTolong(expr1);
        long l2 = coerceTolong(expr2);
        return new Long(l1 * l2);
    }

    /**
     * Variant for a long literal on the right, with the same type order as add(Object, long):
     * multiply("0.5", 4) gives Double 2.0 and multiply(null, 4) gives Long 0.
     */
    public static Object multiply(Object expr1, long expr2)
            throws ELException {

        Class cl1 = (expr1 == null ? null : expr1.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (cl1 == bigDecimalClass) {
            BigDecimal bd1 = (BigDecimal) expr1;
            BigDecimal bd2 = coerceToBigDecimal(expr2);
            return bd1.multiply(bd2);
        }
        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        if (cl1 == floatClass ||
                cl1 == doubleClass ||
                ((cl1 == stringClass) && isFloatString((String) expr1))) {
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            return new Double(d1 * d2);
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl1 == bigIntegerClass) {
            BigInteger bi1 = (BigInteger) expr1;
            BigInteger bi2 = coerceToBigInteger(expr2);
            return bi1.multiply(bi2);
        }
        long l1 = coerceTolong(expr1);
        return new Long(l1 * expr2);
    }

    /**
     * BigDecimal and BigInteger give a BigDecimal product and everything else a Double:
     * multiply(Long 3, 0.5) gives Double 1.5.
     */
    public static Object multiply(Object expr1, double expr2)
            throws ELException {

        Class cl1 = (expr1 == null ? null : expr1.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (cl1 == bigDecimalClass) {
            BigDecimal bd1 = (BigDecimal) expr1;
            BigDecimal bd2 = coerceToBigDecimal(expr2);
            return bd1.multiply(bd2);
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl1 == bigIntegerClass) {
            BigDecimal bd1 = coerceToBigDecimal((BigInteger) expr1);
            BigDecimal bd2 = coerceToBigDecimal(expr2);
            return bd1.multiply(bd2);
        }
        double d1 = coerceTodouble(expr1);
        return new Double(d1 * expr2);
    }

    /**
     * Multiplication commutes, so the operands are swapped onto the Object-first variant.
     */
    public static Object multiply(long expr1, Object expr2)
            throws ELException {

        return multiply(expr2, expr1);
    }

    public static Object multiply(double expr1, Object expr2)
            throws ELException {

        return multiply(expr2, expr1);
    }

    /**
     * Division never yields an integer type: BigDecimal or BigInteger on either side gives a
     * BigDecimal, and everything else a Double, so Long 7 divided by Long 2 gives Double 3.5. The
     * result is Long 0 only when both operands are null; a single null counts as zero.
     */
    public static Object divide(Object expr1, Object expr2)
            throws ELException {

        // Returns the shared LONG_0 for two nulls instead of evaluating 0.0 / 0.0, which would be
        // NaN.
        if (expr1 == null && expr2 == null) return LONG_0;

        Class cl1 = (expr1 == null ? null : expr1.getClass());

        Class cl2 = (expr2 == null ? null : expr2.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        // A BigInteger on either side also takes the BigDecimal path here, which add does not do.
        if (cl1 == bigDecimalClass ||
                cl1 == bigIntegerClass ||
                cl2 == bigDecimalClass ||
                cl2 == bigIntegerClass) {
            BigDecimal bd1;
            BigDecimal bd2;

            if (cl1 == bigDecimalClass)
                bd1 = (BigDecimal) expr1;
            else
                bd1 = coerceToBigDecimal(expr1);
            if (cl2 == bigDecimalClass)
                bd2 = (BigDecimal) expr2;
            else
                bd2 = coerceToBigDecimal(expr2);
            // The two-argument divide keeps the dividend's scale and rounds with mode 4, half up.
            // BigDecimal 1.00 divided by 3 gives 0.33, and BigInteger 7 divided by Long 2 gives 4,
            // since scale 0 rounds 3.5 up. A zero divisor throws ArithmeticException.
            return bd1.divide(bd2, 4);
        }
        // Double division: a zero divisor gives Infinity or NaN instead of an exception, so Long 1
        // divided by null gives Infinity.
        double d1 = coerceTodouble(expr1);
        double d2 = coerceTodouble(expr2);
        return new Double(d1 / d2);
    }

    /**
     * With a long divisor, only a BigDecimal or BigInteger dividend switches to BigDecimal
     * division; all else divides as double. divide(Long 1, 4) gives Double 0.25 and divide(null,
     * 4) gives Double 0.0.
     */
    public static Object divide(Object expr1, long expr2)
            throws ELException {

        Class cl1 = (expr1 == null ? null : expr1.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl1 == bigDecimalClass ||
                cl1 == bigIntegerClass) {
            BigDecimal bd1 = coerceToBigDecimal(expr1);
            BigDecimal bd2 = coerceToBigDecimal(expr2);
            // coerceToBigDecimal(Object) handles both BigDecimal and BigInteger dividends. A
            // divisor of 0 throws ArithmeticException on this path.
            return bd1.divide(bd2, 4);
        }
        double d1 = coerceTodouble(expr1);
        double d2 = coerceTodouble(expr2);
        return new Double(d1 / d2);
    }

    /**
     * When the dividend is BigDecimal or BigInteger, a double divisor enters BigDecimal division
     * through its exact binary value; otherwise the result is a Double.
     */
    public static Object divide(Object expr1, double expr2)
            throws ELException {

        Class cl1 = (expr1 == null ? null : expr1.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl1 == bigDecimalClass ||
                cl1 == bigIntegerClass) {
            BigDecimal bd1 = coerceToBigDecimal(expr1);
            BigDecimal bd2 = coerceToBigDecimal(expr2);
            return bd1.divide(bd2, 4);
        }
        double d1 = coerceTodouble(expr1);
        return new Double(d1 / expr2);
    }

    /**
     * With a long dividend, the divisor's type alone picks BigDecimal or double division.
     * divide(1, BigInteger 3) gives BigDecimal 0 because the long's scale is 0, and divide(1, Long
     * 4) gives Double 0.25.
     */
    public static Object divide(long expr1, Object expr2)
            throws ELException {

        Class cl2 = (expr2 == null ? null : expr2.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl2 == bigDecimalClass ||
                cl2 == bigIntegerClass) {
            BigDecimal bd1 = coerceToBigDecimal(expr1);
            BigDecimal bd2 = coerceToBigDecimal(expr2);
            return bd1.divide(bd2, 4);
        }
        double d1 = coerceTodouble(expr1);
        double d2 = coerceTodouble(expr2);
        return new Double(d1 / d2);
    }

    /**
     * With a double dividend, coerceToBigDecimal(double) gives its exact binary value, so 1.5 has
     * scale 1 and 1.5 divided by BigInteger 2 gives 0.8 after half-up rounding.
     */
    public static Object divide(double expr1, Object expr2)
            throws ELException {

        Class cl2 = (expr2 == null ? null : expr2.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl2 == bigDecimalClass ||
                cl2 == bigIntegerClass) {
            BigDecimal bd1 = coerceToBigDecimal(expr1);
            BigDecimal bd2 = coerceToBigDecimal(expr2);
            return bd1.divide(bd2, 4);
        }
        double d2 = coerceTodouble(expr2);
        return new Double(expr1 / d2);
    }

    /**
     * Uses its own order. BigDecimal is grouped with Float, Double and float strings, so any of
     * them on either side gives a Double through %. Next, BigInteger gives BigInteger.remainder,
     * and the rest uses long %. Both null gives Long 0. Example: BigDecimal 7.5 % Long 2 gives
     * Double 1.5, and Long 7 % Long 2 gives Long 1.
     */
    public static Object remainder(Object expr1, Object expr2)
            throws ELException {

        if (expr1 == null && expr2 == null)
            return LONG_0;

        Class cl1 = (expr1 == null ? null : expr1.getClass());

        Class cl2 = (expr2 == null ? null : expr2.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        // The first operand is checked before the second, but both branches compute the same
        // double remainder.
        if (cl1 == bigDecimalClass ||
                cl1 == floatClass ||
                cl1 == doubleClass ||
                ((cl1 == stringClass) && isFloatString((String) expr1))) {
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            // Double % keeps the dividend's sign and gives NaN for a zero divisor: -7.5 % 2 gives
            // -1.5.
            return new Double(d1 % d2);
        }

        if (cl2 == bigDecimalClass ||
                cl2 == floatClass ||
                cl2 == doubleClass ||
                ((cl2 == stringClass) && isFloatString((String) expr2))) {
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            return new Double(d1 % d2);
        }

        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl1 == bigIntegerClass ||
                cl2 == bigIntegerClass) {
            // BigInteger.remainder takes the dividend's sign, so -7 rem 2 gives -1, and it throws
            // ArithmeticException for a zero divisor.
            return coerceToBigInteger(expr1).remainder(coerceToBigInteger(expr2));
        }

        long l1 = coerceTolong(expr1);
        long l2 = coerceTolong(expr2);
        // Long % throws ArithmeticException for a zero divisor, unlike the double path. A single
        // null counts as 0, so remainder(Long 5, null) throws.
        return new Long(l1 % l2);
    }

    /**
     * With a long divisor, expr1's type picks the path, and BigDecimal is again handled as double.
     * remainder(Long 7, 3) gives Long 1, and remainder("7.5", 2) gives Double 1.5.
     */
    public static Object remainder(Object expr1, long expr2)
            throws ELException {

        Class cl1 = (expr1 == null ? null : expr1.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        if (cl1 == bigDecimalClass ||
                cl1 == floatClass ||
                cl1 == doubleClass ||
                ((cl1 == stringClass) && isFloatString((String) expr1))) {
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            return new Double(d1 % d2);
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl1 == bigIntegerClass) {
            return ((BigInteger) expr1).remainder(coerceToBigInteger(expr2));
        }
        long l1 = coerceTolong(expr1);
        return new Long(l1 % expr2);
    }

    /**
     * A double divisor always gives a Double, even for BigDecimal or BigInteger dividends, which
     * pass through coerceTodouble: remainder(Long 7, 2.5) gives Double 2.0.
     */
    public static Object remainder(Object expr1, double expr2)
            throws ELException {

        double d1 = coerceTodouble(expr1);
        return new Double(d1 % expr2);
    }

    /**
     * With a long dividend, expr2's type picks the path. remainder(7, BigInteger 3) gives
     * BigInteger 1, and remainder(7, Long 0) throws ArithmeticException.
     */
    public static Object remainder(long expr1, Object expr2)
            throws ELException {

        Class cl2 = (expr2 == null ? null : expr2.getClass());

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        if (cl2 == bigDecimalClass ||
                cl2 == floatClass ||
                cl2 == doubleClass ||
                ((cl2 == stringClass) && isFloatString((String) expr2))) {
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            return new Double(d1 % d2);
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl2 == bigIntegerClass) {
            return coerceToBigInteger(expr1).remainder((BigInteger) expr2);
        }
        long l2 = coerceTolong(expr2);
        return new Long(expr1 % l2);
    }

    /**
     * Always a double remainder: remainder(7.5, Long 2) gives Double 1.5.
     */
    public static Object remainder(double expr1, Object expr2)
            throws ELException {

        double d2 = coerceTodouble(expr2);
        return new Double(expr1 % d2);
    }

    /**
     * Returns the negation in the operand's own boxed type for BigDecimal, BigInteger, Double,
     * Float, Long, Integer, Short and Byte. A String is parsed: an integer string gives Long and a
     * float string gives Double. Null gives the shared Long 0, and every other type, Character and
     * Boolean included, throws ELException.
     */
    public static Object negate(Object expr)
            throws ELException {

        // Null negates to LONG_0 rather than to null.
        if (expr == null)
            return LONG_0;

        Class cl = expr.getClass();

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (cl == bigDecimalClass) {
            return ((BigDecimal) expr).negate();
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl == bigIntegerClass)
            return ((BigInteger) expr).negate();

        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (cl == doubleClass) {
            return new Double(-((Double) expr).doubleValue());
        }
        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (cl == floatClass) {
            return new Float(-((Float) expr).floatValue());
        }
        if (longClass == null) {
            try {
                clazz = Class.forName("java.lang.Long");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            longClass = clazz;
        }
        if (cl == longClass) {
            // In two's complement the minimum value negates to itself, so Long.MIN_VALUE stays
            // Long.MIN_VALUE.
            return new Long(-((Long) expr).longValue());
        }
        if (integerClass == null) {
            try {
                clazz = Class.forName("java.lang.Integer");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            integerClass = clazz;
        }
        if (cl == integerClass) {
            return new Integer(-((Integer) expr).intValue());
        }
        if (shortClass == null) {
            try {
                clazz = Class.forName("java.lang.Short");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            shortClass = clazz;
        }
        if (cl == shortClass) {
            // The int result is cast back so the Short type is kept; Short -32768 negates to
            // 32768, which casts back to -32768.
            return new Short((short) -((Short) expr).shortValue());
        }
        if (byteClass == null) {
            try {
                clazz = Class.forName("java.lang.Byte");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            byteClass = clazz;
        }
        if (cl == byteClass) {
            // The result is cast back to byte, so Byte -128 likewise stays -128.
            return new Byte((byte) -((Byte) expr).byteValue());
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        if (cl == stringClass) {
            // Long is tried first so that "5" stays integral and gives Long -5, while "2.5" gives
            // Double -2.5. A string matching neither, such as "abc", " 5" or
            // "9223372036854775808", reaches the ELException below.
            if (isLongString((String) expr)) {
                return new Long(-coerceTolong(expr));
            }
            if (isFloatString((String) expr)) {
                return new Double(-coerceTodouble(expr));
            }
        }
        throw new ELException("Cannot negate expression \""
                + expr
                + "\""
                + " of type "
                + cl);
    }

    /**
     * True for null, the empty string, a zero-length array of any component type, an empty Map and
     * an empty Collection. Every other value, including Long 0, Boolean false and the blank string
     * " ", is non-empty.
     */
    public static boolean empty(Object expr)
            throws ELException {

        if (expr == null) {
            return true;
        }
        if (expr instanceof String) {
            if (((String) expr).length() == 0) {
                return true;
            }
            return false;
        }
        // Array.getLength also works for primitive arrays, so an int[0] counts as empty.
        if (expr.getClass().isArray()) {
            if (Array.getLength(expr) == 0) {
                return true;
            }
            return false;
        }
        if (expr instanceof Map) {
            if (((Map) expr).size() == 0) {
                return true;
            }
            return false;
        }
        if (expr instanceof Collection) {
            if (((Collection) expr).size() == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Equality with promotion by operand type. The same reference, including both null, is equal,
     * and exactly one null is unequal. After that the checks run in order: BigDecimal, floating
     * values and float strings against numbers as double, BigInteger, other numbers and characters
     * as long, Boolean, and finally string or plain equals.
     */
    public static boolean equals(Object expr1, Object expr2)
            throws ELException {

        // Identity also covers two nulls; an equal-valued but distinct pair goes through the typed
        // checks below.
        if (expr1 == expr2) {
            return true;
        }

        // Past this point neither side is null, so the typed checks never see null.
        if (expr1 == null || expr2 == null) {
            return false;
        }

        Class cl1 = expr1.getClass();

        Class cl2 = expr2.getClass();

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        // BigDecimal.equals compares scale as well as value, so BigDecimal 2.0 against BigDecimal
        // 2.00 is false. The other side converts through coerceToBigDecimal(Object), which turns
        // Long 2 into 2 with scale 0.
        if (cl1 == bigDecimalClass ||
                cl2 == bigDecimalClass) {
            if (cl1 != bigDecimalClass) {
                expr1 = coerceToBigDecimal(expr1);
            }
            if (cl2 != bigDecimalClass) {
                expr2 = coerceToBigDecimal(expr2);
            }
            return expr1.equals(expr2);
        }
        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        if (numberClass == null) {
            try {
                clazz = Class.forName("java.lang.Number");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            numberClass = clazz;
        }
        if (characterClass == null) {
            try {
                clazz = Class.forName("java.lang.Character");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            characterClass = clazz;
        }
        // A Float or Double on either side forces the double comparison even against a non-numeric
        // String, so Double 1.0 against "abc" throws ELException from coerceTodouble.
        if (cl1 == floatClass ||
                cl1 == doubleClass ||
                cl2 == floatClass ||
                cl2 == doubleClass ||
                ((cl1 == stringClass) && isFloatString((String) expr1)
                        && (numberClass.isAssignableFrom(cl2) || cl2 == characterClass)) ||
                ((cl2 == stringClass) && isFloatString((String) expr2)
                        && (numberClass.isAssignableFrom(cl1) || cl1 == characterClass))) {

            // Double 1.0 equals Long 1 and the string "1". A float string counts as a number only
            // against a number or a character. Two distinct NaN values are never equal.
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            if (d1 == d2) {
                return true;
            }
            return false;
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        // A BigInteger compares exactly against a Long or a numeric string, so BigInteger 5 equals
        // both Long 5 and "5". A non-numeric string throws ELException.
        if (cl1 == bigIntegerClass ||
                cl2 == bigIntegerClass) {
            if (cl1 != bigIntegerClass)
                expr1 = coerceToBigInteger(expr1);
            if (cl2 != bigIntegerClass)
                expr2 = coerceToBigInteger(expr2);
            return expr1.equals(expr2);
        }

        // Remaining numbers and characters compare as long. Character 'A' equals Long 65, and
        // String "5" equals Integer 5 because coerceTolong parses it. A Boolean against a number
        // throws ELException.
        if (numberClass.isAssignableFrom(cl1) ||
                cl1 == characterClass ||
                numberClass.isAssignableFrom(cl2) ||
                cl2 == characterClass) {
            long l1 = coerceTolong(expr1);
            long l2 = coerceTolong(expr2);
            if (l1 == l2) {
                return true;
            }
            return false;
        }
        if (booleanClass == null) {
            try {
                clazz = Class.forName("java.lang.Boolean");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            booleanClass = clazz;
        }
        // Boolean TRUE equals "true" and "TRUE" and is unequal to any other string. Against an
        // object that is neither String nor Boolean, coerceToboolean throws ELException.
        if (cl1 == booleanClass || cl2 == booleanClass) {
            boolean b1 = coerceToboolean(expr1);
            boolean b2 = coerceToboolean(expr2);
            if (b1 == b2) {
                return true;
            }
            return false;
        }

        // When neither side is a String, plain equals applies, so two Lists compare by content.
        if (cl1 != stringClass && cl2 != stringClass) {
            return expr1.equals(expr2);
        }

        // Exactly one side is a String, and the other is turned into its text, so a List holding a
        // against "[a]" is true.
        if (cl1 != stringClass) {
            expr1 = coerceToString(expr1);
            return expr1.equals(expr2);
        }

        // Here expr1 is the String, so a non-String expr2 is converted to its toString form the
        // same way.
        if (cl2 != stringClass) {
            expr2 = coerceToString(expr2);
        }

        return expr1.equals(expr2);
    }


    /**
     * Compares against a long literal. Null is unequal, even though null counts as 0 in
     * arithmetic. A BigDecimal compares through equals with the long converted at scale 0. Float,
     * Double and float strings compare as double, BigInteger exactly, and the rest as long, so "5"
     * equals 5 and "x" throws ELException.
     */
    public static boolean equals(Object expr1, long expr2)
            throws ELException {

        if (expr1 == null) {
            return false;
        }

        Class cl1 = expr1.getClass();

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (cl1 == bigDecimalClass) {
            // coerceToBigDecimal(long) gives scale 0, and BigDecimal.equals checks scale as well
            // as value.
            return expr1.equals(coerceToBigDecimal(expr2));
        }
        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        if (cl1 == floatClass ||
                cl1 == doubleClass ||
                ((cl1 == stringClass) && isFloatString((String) expr1))) {

            // Double 5.0 equals 5, and so does the string "5.0".
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            if (d1 == d2) {
                return true;
            }
            return false;
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl1 == bigIntegerClass) {
            return expr1.equals(coerceToBigInteger(expr2));
        }
        // Character 'A' equals 65; a Boolean throws ELException.
        long l1 = coerceTolong(expr1);
        if (l1 == expr2) {
            return true;
        }
        return false;
    }

    /**
     * Compares against a double literal. Null is unequal. A BigDecimal compares through equals
     * with the double's exact binary value, and everything else converts by coerceTodouble, so
     * Long 2 and "2" both equal 2.0.
     */
    public static boolean equals(Object expr1, double expr2)
            throws ELException {

        if (expr1 == null) {
            return false;
        }

        Class cl1 = expr1.getClass();

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (cl1 == bigDecimalClass) {
            return expr1.equals(coerceToBigDecimal(expr2));
        }
        double d1 = coerceTodouble(expr1);
        if (d1 == expr2) {
            return true;
        }
        return false;
    }

    /**
     * Compares against a boolean literal. Null is unequal, even to false. Boolean and String
     * operands convert through coerceToboolean, so "TRUE" equals true, and a Number such as Long 1
     * throws ELException.
     */
    public static boolean equals(Object expr1, boolean expr2)
            throws ELException {

        if (expr1 == null) {
            return false;
        }
        boolean b1 = coerceToboolean(expr1);
        if (b1 == expr2) {
            return true;
        }
        return false;
    }

    /**
     * Equality is symmetric, so the operands are swapped onto the Object-first variant.
     */
    public static boolean equals(long expr1, Object expr2)
            throws ELException {

        return equals(expr2, expr1);
    }

    /**
     * Equality is symmetric, so the operands are swapped onto equals(Object, double).
     */
    public static boolean equals(double expr1, Object expr2)
            throws ELException {

        return equals(expr2, expr1);
    }

    /**
     * Equality is symmetric, so the operands are swapped onto equals(Object, boolean).
     */
    public static boolean equals(boolean expr1, Object expr2)
            throws ELException {

        return equals(expr2, expr1);
    }

    /**
     * Three-way comparison for the relational operators. When both operands are the same
     * reference, including both null, the result is 0. When exactly one is null the result is
     * -abort, so the caller chooses the sign of a null comparison through abort. Type precedence
     * is BigDecimal, then float, double and float strings against numbers, then BigInteger, then
     * other numbers and characters as long, then strings, then Comparable.
     */
    public static int compare(Object expr1, Object expr2, int abort)
            throws ELException {

        // The same reference, including two nulls, compares as equal before any type test.
        if (expr1 == expr2) {
            return 0;
        }

        if (expr1 == null || expr2 == null) {
            // With abort 1, compare(null, x, 1) and compare(x, null, 1) both return -1, so the
            // sign does not depend on which side is null.
            return -abort;
        }

        Class cl1 = expr1.getClass();

        Class cl2 = expr2.getClass();

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        Comparable c1;
        Object c2;

        // BigDecimal.compareTo ignores scale, so 2.0 and 2.00 compare as 0. The other side
        // converts through coerceToBigDecimal(Object).
        if (cl1 == bigDecimalClass ||
                cl2 == bigDecimalClass) {

            if (cl1 == bigDecimalClass)
                c1 = (BigDecimal) expr1;
            else
                c1 = coerceToBigDecimal(expr1);
            if (cl2 == bigDecimalClass) {
                c2 = expr2;
            } else {
                c2 = coerceToBigDecimal(expr2);
            }
            return c1.compareTo(c2);
        }

        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        if (numberClass == null) {
            try {
                clazz = Class.forName("java.lang.Number");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            numberClass = clazz;
        }
        if (characterClass == null) {
            try {
                clazz = Class.forName("java.lang.Character");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            characterClass = clazz;
        }

        // a float string is compared numerically only against a number or character
        if (cl1 == floatClass ||
                cl1 == doubleClass ||
                cl2 == floatClass ||
                cl2 == doubleClass ||
                ((cl1 == stringClass) && isFloatString((String) expr1)
                        && (numberClass.isAssignableFrom(cl2) || cl2 == characterClass)) ||
                ((cl2 == stringClass) && isFloatString((String) expr2)
                        && (numberClass.isAssignableFrom(cl1) || cl1 == characterClass))) {
            // NaN makes both tests false, so any comparison with NaN yields 0. Double 1.5 against
            // "2" compares 1.5 with 2.0 and gives -1.
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            return d1 > d2 ? 1 : (d1 < d2 ? -1 : 0);
        }

        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        // A BigInteger compares exactly against a Long or an integer string, so BigInteger 10
        // against Long 9 gives 1.
        if (cl1 == bigIntegerClass ||
                cl2 == bigIntegerClass) {
            if (cl1 == bigIntegerClass)
                c1 = (BigInteger) expr1;
            else
                c1 = coerceToBigInteger(expr1);
            if (cl2 == bigIntegerClass)
                c2 = expr2;
            else
                c2 = coerceToBigInteger(expr2);
            return c1.compareTo(c2);
        }
        if (numberClass.isAssignableFrom(cl1) ||
                cl1 == characterClass ||
                numberClass.isAssignableFrom(cl2) ||
                cl2 == characterClass) {
            // String "10" against Long 9 compares numerically and gives 1; Character 'a' against
            // Long 97 gives 0.
            long l1 = coerceTolong(expr1);
            long l2 = coerceTolong(expr2);
            return l1 > l2 ? 1 : (l1 < l2 ? -1 : 0);
        }
        // Two strings, or a string with a non-number, compare lexicographically by UTF-16 code.
        // "10" against "9" is negative because '1' precedes '9', and Boolean TRUE against "true"
        // gives 0 through its toString form.
        if (cl1 == stringClass ||
                cl2 == stringClass) {
            if (cl1 == stringClass)
                c1 = (String) expr1;
            else
                c1 = coerceToString(expr1);
            if (cl2 == stringClass)
                c2 = expr2;
            else
                c2 = coerceToString(expr2);
            return c1.compareTo(c2);
        }
        if (comparableClass == null) {
            try {
                clazz = Class.forName("java.lang.Comparable");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            comparableClass = clazz;
        }
        // Other Comparable types, such as two Date values, use their own compareTo, which throws
        // if it cannot handle the other object.
        if (comparableClass.isAssignableFrom(cl1)) {
            c1 = (Comparable) expr1;
            c2 = (Object) expr2;
            return c1.compareTo(c2);
        }
        if (comparableClass.isAssignableFrom(cl2)) {
            c1 = (Comparable) expr2;
            c2 = (Object) expr1;
            return c1.compareTo(c2);
        }
        // Neither side is Comparable, so no order can be given.
        throw new ELException("Comparison not possible of objects\""
                + expr1
                + "\"/\""
                + expr2
                + " of types "
                + cl1
                + "/"
                + cl2);
    }

    /**
     * Compares against a long literal. Null returns -abort. A BigDecimal compares exactly at scale
     * 0; Float, Double and float strings compare as double; BigInteger compares exactly; the rest
     * compare as long. Example: compare("2.5", 2, 1) gives 1, and compare("2", 3, 1) gives -1.
     */
    public static int compare(Object expr1, long expr2, int abort)
            throws ELException {

        if (expr1 == null) {
            return -abort;
        }

        Class cl1 = expr1.getClass();

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (floatClass == null) {
            try {
                clazz = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            floatClass = clazz;
        }
        if (doubleClass == null) {
            try {
                clazz = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            doubleClass = clazz;
        }
        if (stringClass == null) {
            try {
                clazz = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = clazz;
        }
        Comparable c1;
        Object c2;

        if (cl1 == bigDecimalClass) {
            c1 = (BigDecimal) expr1;
            c2 = coerceToBigDecimal(expr2);
            return c1.compareTo(c2);
        } else if (cl1 == floatClass ||
                cl1 == doubleClass ||
                ((cl1 == stringClass) && isFloatString((String) expr1))) {
            double d1 = coerceTodouble(expr1);
            double d2 = coerceTodouble(expr2);
            return d1 > d2 ? 1 : (d1 < d2 ? -1 : 0);
        }
        if (bigIntegerClass == null) {
            try {
                clazz = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigIntegerClass = clazz;
        }
        if (cl1 == bigIntegerClass) {
            c1 = (BigInteger) expr1;
            c2 = coerceToBigInteger(expr2);
            return c1.compareTo(c2);
        }
        long l1 = coerceTolong(expr1);
        // Character codes and integer strings compare as long; a Boolean throws ELException.
        return l1 > expr2 ? 1 : (l1 < expr2 ? -1 : 0);
    }

    /**
     * Compares against a double literal. A BigDecimal uses the double's exact binary value, so
     * BigDecimal 0.1 against 0.1 gives -1, because the double lies slightly above 0.1. Everything
     * else compares as double.
     */
    public static int compare(Object expr1, double expr2, int abort)
            throws ELException {

        if (expr1 == null) {
            return -abort;
        }

        Class cl1 = expr1.getClass();

        Class clazz;

        if (bigDecimalClass == null) {
            try {
                clazz = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            bigDecimalClass = clazz;
        }
        if (cl1 == bigDecimalClass) {
            return ((BigDecimal) expr1).compareTo(coerceToBigDecimal(expr2));
        }
        double d1 = coerceTodouble(expr1);
        return d1 > expr2 ? 1 : (d1 < expr2 ? -1 : 0);
    }

    /**
     * Swaps onto the Object-first variant and negates the result. abort is negated too, so a null
     * expr2 still yields -abort: the inner call returns abort, and negation gives -abort.
     * compare(3, Long 5, 1) gives -compare(Long 5, 3, -1), which is -1.
     */
    public static int compare(long expr1, Object expr2, int abort)
            throws ELException {

        return -compare(expr2, expr1, -abort);
    }

    /**
     * Same swap and double negation as the long variant, so a null expr2 yields -abort here as
     * well.
     */
    public static int compare(double expr1, Object expr2, int abort)
            throws ELException {

        return -compare(expr2, expr1, -abort);
    }

    /**
     * A float string contains '.', 'e' or 'E' and parses as a double, so "1.5" and "1e3" count
     * and "5" does not: add("5", Long 3) yields Long 8, add("5.0", Long 3) Double 8.0. Callers
     * only pass values whose class is String, so val is never null.
     */
    private static boolean isFloatString(
            String val) {
        // The character check runs first, so plain integer strings skip the parse. "Infinity" and
        // "NaN" contain no '.', 'e' or 'E' and never count, while " 1.5" counts because
        // parseDouble trims whitespace.
        if (val.indexOf('.') < 0 && val.indexOf('e') < 0 && val.indexOf('E') < 0) {
            return false;
        }
        try {
            Double.parseDouble(val);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Long.parseLong rejects whitespace, decimals and exponents, so "5" passes while "5.0", "1e3"
     * and " 5" do not. Negate tries it first to keep plain
     * integer strings as Long.
     */
    private static boolean isLongString(
            String val) {
        // The long range also applies: "9223372036854775808" fails here.
        try {
            Long.parseLong(val);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }


    /**
     * Maps each cookie name to its Cookie. A request without cookies gives an empty map rather
     * than null.
     */
    public static Map getCookieMap(HttpServletRequest request) {
        Cookie cookies[] = request.getCookies();
        HashMap map = new HashMap();
        // the request carries no cookies at all
        if (cookies == null) return map;
        for (int j = 0; j < cookies.length; j++) {
            // When several cookies share a name, the one later in the array replaces the earlier
            // entry.
            map.put(cookies[j].getName(), cookies[j]);
        }
        return map;
    }

    /**
     * Returns the first cookie in array order whose name equals cookieName exactly, case included.
     * It returns null when no name matches or the request carries no cookies.
     */
    public static Cookie getCookie(HttpServletRequest request, String cookieName) {
        Cookie cookies[] = request.getCookies();
        if (cookies == null) return null;
        for (int j = 0; j < cookies.length; j++) {
            if (cookies[j].getName().equals(cookieName)) return cookies[j];
        }
        return null;
    }
}
