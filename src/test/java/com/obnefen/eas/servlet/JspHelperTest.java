/*
 * Checks JspHelper's static expression-language support against expected values. It covers
 * arithmetic with type promotion, division and remainder, comparison and equality across types,
 * emptiness, and coercions. It also covers resolving a property on maps, lists, arrays and beans,
 * writing Java accessor code, merging query strings, and finding cookies. Person is the sample
 * bean, and coerceToOther reuses BeanIntrospectorTest's Temp with its TempEditor.
 */
package com.obnefen.eas.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.el.ELException;

import org.junit.jupiter.api.Test;

/** JspHelper against the JSP 2.0 expression-language rules. */
class JspHelperTest {

	/**
	 * One get-style and one is-style read-only property, so resolv and getAccessor can be compared
	 * on both.
	 */
	public static class Person {
		public String getName() {
			return "Ann";
		}

		public boolean isActive() {
			return true;
		}
	}

	static final Long L3 = Long.valueOf(3);

	@Test
	void additionPromotesByOperandType() throws Exception {
		// Null operands count as 0 with a Long result. "5" has no decimal point and stays Long
		// (5+3=8), but "1.5" makes a Double (4.5). A BigDecimal operand, or a BigInteger mixed
		// with a Double, gives BigDecimal; a BigInteger with a Long gives BigInteger. 'A' counts
		// as 65, so 65+3=68.
		assertEquals(Long.valueOf(0), JspHelper.add(null, null));
		assertEquals(Long.valueOf(8), JspHelper.add("5", L3));
		assertEquals(Double.valueOf(4.5), JspHelper.add("1.5", L3));
		assertEquals(Double.valueOf(3.5), JspHelper.add(L3, Double.valueOf(0.5)));
		assertEquals(new BigDecimal("4.5"), JspHelper.add(new BigDecimal("1.5"), L3));
		assertEquals(new BigDecimal("3.5"), JspHelper.add(BigInteger.valueOf(3), Double.valueOf(0.5)));
		assertEquals(BigInteger.valueOf(5), JspHelper.add(BigInteger.valueOf(2), L3));
		assertEquals(Long.valueOf(68), JspHelper.add(Character.valueOf('A'), L3));
		assertEquals(Long.valueOf(7), JspHelper.subtract(10L, L3));
		assertEquals(Long.valueOf(12), JspHelper.multiply(Integer.valueOf(4), L3));
		assertThrows(ELException.class, () -> JspHelper.add("abc", L3));
	}

	@Test
	void divisionAndRemainder() throws Exception {
		assertEquals(Long.valueOf(0), JspHelper.divide(null, null));
		// Long division still yields Double (7/2=3.5). Once a BigInteger is involved the result is
		// BigDecimal 3.5 rounded to 4, and BigDecimal 1.00/3 keeps scale 2, giving 0.33. 1/0 on
		// Doubles gives positive infinity.
		assertEquals(Double.valueOf(3.5), JspHelper.divide(Long.valueOf(7), Long.valueOf(2)));
		assertEquals(new BigDecimal("4"), JspHelper.divide(Long.valueOf(7), BigInteger.valueOf(2)));
		assertEquals(new BigDecimal("4"), JspHelper.divide(BigInteger.valueOf(7), Long.valueOf(2)));
		assertEquals(new BigDecimal("0.33"), JspHelper.divide(new BigDecimal("1.00"), L3));
		assertEquals(Double.valueOf(Double.POSITIVE_INFINITY), JspHelper.divide(Long.valueOf(1), Long.valueOf(0)));
		assertEquals(Long.valueOf(0), JspHelper.remainder(null, null));
		// 7 % -3 is 1, taking the sign of the dividend. "7" % 2 is computed as Longs and 7.5 % 2
		// as Doubles. A Long remainder by zero throws ArithmeticException.
		assertEquals(Long.valueOf(1), JspHelper.remainder(Long.valueOf(7), Long.valueOf(-3)));
		assertEquals(Long.valueOf(1), JspHelper.remainder("7", Long.valueOf(2)));
		assertEquals(Double.valueOf(1.5), JspHelper.remainder(Double.valueOf(7.5), Long.valueOf(2)));
		assertThrows(ArithmeticException.class, () -> JspHelper.remainder(Long.valueOf(1), Long.valueOf(0)));
		BigInteger big = new BigInteger("100000000000000000000");
		// 10^20 mod 7: 10 ≡ 3 and 3^6 ≡ 1 (mod 7), so 3^20 ≡ 3^2 = 9 ≡ 2; the BigInteger result is
		// the same with a primitive or boxed divisor.
		assertEquals(BigInteger.valueOf(2), JspHelper.remainder(big, 7L));
		assertEquals(BigInteger.valueOf(2), JspHelper.remainder(big, Long.valueOf(7)));
		// 7 mod 10^20 is 7, still returned as a BigInteger.
		assertEquals(BigInteger.valueOf(7), JspHelper.remainder(7L, big));
	}

	@Test
	void negation() throws Exception {
		// Null negates to Long 0; strings become Long or Double by whether they contain a decimal
		// point; Integer and BigDecimal keep their types.
		assertEquals(Long.valueOf(0), JspHelper.negate(null));
		assertEquals(Long.valueOf(-5), JspHelper.negate("5"));
		assertEquals(Double.valueOf(-5.5), JspHelper.negate("5.5"));
		assertEquals(Integer.valueOf(-2), JspHelper.negate(Integer.valueOf(2)));
		assertEquals(new BigDecimal("-1.5"), JspHelper.negate(new BigDecimal("1.5")));
		assertThrows(ELException.class, () -> JspHelper.negate("abc"));
	}

	@Test
	void comparisonsAndEquality() throws Exception {
		assertTrue(JspHelper.compare(Long.valueOf(2), Double.valueOf(2.5), 1) < 0);
		// Two strings compare as text, so "10" sorts before "9"; against a number, "10" is
		// compared numerically and is greater than 9.
		assertTrue(JspHelper.compare("10", "9", 1) < 0);
		assertTrue(JspHelper.compare("10", Long.valueOf(9), 1) > 0);
		// BigDecimal 2.0 and 2.00 compare as equal despite their different scales.
		assertEquals(0, JspHelper.compare(new BigDecimal("2.0"), new BigDecimal("2.00"), 1));
		// With 1 as the third argument, null gives -1 whichever side it is on.
		assertEquals(-1, JspHelper.compare(null, Long.valueOf(1), 1));
		assertEquals(-1, JspHelper.compare(5L, null, 1));
		assertTrue(JspHelper.compare(BigInteger.TEN, Long.valueOf(9), 1) > 0);

		assertTrue(JspHelper.equals(null, null));
		assertFalse(JspHelper.equals("a", null));
		// Numbers of different boxed types are equal by value; a string is coerced to match a
		// number or Boolean; 'A' equals 65.
		assertTrue(JspHelper.equals(Integer.valueOf(1), Long.valueOf(1)));
		assertTrue(JspHelper.equals(Double.valueOf(1.0), "1"));
		assertTrue(JspHelper.equals(Character.valueOf('A'), Long.valueOf(65)));
		assertTrue(JspHelper.equals(Boolean.TRUE, "TRUE"));
		// BigDecimal 2.0 is not equal to Long 2, though compare treats 2.0 and 2.00 as equal.
		assertFalse(JspHelper.equals(new BigDecimal("2.0"), Long.valueOf(2)));
		assertTrue(JspHelper.equals("5", 5L));
		assertTrue(JspHelper.equals(Long.valueOf(1), "1"));
		assertFalse(JspHelper.equals(Collections.singletonList("a"), "b"));
		assertFalse(JspHelper.equals("1.5", "abc"));
		// Two strings are compared as text, so "1.0" differs from "1.00"; "1.5" against "abc" is
		// simply false, while Boolean against Long throws.
		assertFalse(JspHelper.equals("1.0", "1.00"));
		assertThrows(ELException.class, () -> JspHelper.equals(Boolean.TRUE, Long.valueOf(1)));
	}

	@Test
	void emptiness() throws Exception {
		// Null, "", a zero-length array and an empty map or collection are empty; a space and the
		// number 0 are not.
		assertTrue(JspHelper.empty(null));
		assertTrue(JspHelper.empty(""));
		assertTrue(JspHelper.empty(new int[0]));
		assertTrue(JspHelper.empty(new HashMap()));
		assertTrue(JspHelper.empty(new ArrayList()));
		assertFalse(JspHelper.empty(" "));
		assertFalse(JspHelper.empty(Long.valueOf(0)));
		assertFalse(JspHelper.empty(Collections.singletonList("a")));
	}

	@Test
	void coercions() throws Exception {
		// Null becomes "" as a string, and "" becomes 0 as an int.
		assertEquals("", JspHelper.coerceToString((Object) null));
		assertEquals(0, JspHelper.coerceToint(""));
		// Floating values are truncated toward zero (1.9 to 1, 2.7 to 2), but the string "1.5" and
		// a Boolean throw.
		assertEquals(1, JspHelper.coerceToint(1.9f));
		assertEquals(2, JspHelper.coerceToint((Object) Double.valueOf(2.7)));
		assertThrows(ELException.class, () -> JspHelper.coerceToint("1.5"));
		assertThrows(ELException.class, () -> JspHelper.coerceToint((Object) Boolean.TRUE));
		// Integer 65 becomes 'A'; a string gives its first character.
		assertEquals('A', JspHelper.coerceTochar((Object) Integer.valueOf(65)));
		assertEquals('a', JspHelper.coerceTochar("abc"));
		// A number is narrowed by wrapping: 200 - 256 = -56. The string "200" is out of byte range
		// and throws instead.
		assertEquals(Byte.valueOf((byte) -56), JspHelper.coerceToByte((Object) Integer.valueOf(200)));
		assertThrows(ELException.class, () -> JspHelper.coerceTobyte("200"));
		// Only "true" in some case gives true, so "yes" is false; an Integer throws.
		assertTrue(JspHelper.coerceToboolean("TRUE"));
		assertFalse(JspHelper.coerceToboolean("yes"));
		assertThrows(ELException.class, () -> JspHelper.coerceToboolean((Object) Integer.valueOf(1)));
		assertEquals(new BigDecimal(65), JspHelper.coerceToBigDecimal((Object) Character.valueOf('A')));
		// 2.9 is truncated to BigInteger 2.
		assertEquals(BigInteger.valueOf(2), JspHelper.coerceToBigInteger((Object) Double.valueOf(2.9)));
		// The conversion to Temp works through TempEditor, which is found for Temp by its name.
		assertEquals("hot", ((BeanIntrospectorTest.Temp) JspHelper.coerceToOther("hot", BeanIntrospectorTest.Temp.class)).text);
	}

	@Test
	void resolvOnMapsListsArraysAndBeans() {
		Map map = new HashMap();
		map.put("k", "v");
		map.put(Long.valueOf(1), "long key");
		List list = Arrays.asList("a", "b");
		assertEquals("v", JspHelper.resolv("k", map));
		// Map keys match by equals, so Long 1 finds the entry and Integer 1 does not.
		assertEquals("long key", JspHelper.resolv(1L, map));
		assertNull(JspHelper.resolv(1, map));
		assertEquals("b", JspHelper.resolv(1L, list));
		// A list index may be a Long or a numeric string; index 5 is out of range and gives null.
		assertEquals("b", JspHelper.resolv("1", list));
		assertNull(JspHelper.resolv(5, list));
		// An int array element comes back boxed as Integer.
		assertEquals(Integer.valueOf(30), JspHelper.resolv(1L, new int[] { 20, 30 }));
		assertEquals("Ann", JspHelper.resolv("name", new Person()));
		assertEquals(Boolean.TRUE, JspHelper.resolv("active", new Person()));
		// A null base gives null, while an unknown bean property or a non-numeric index object
		// throws IllegalArgumentException.
		assertNull(JspHelper.resolv("name", null));
		assertThrows(IllegalArgumentException.class, () -> JspHelper.resolv("missing", new Person()));
		assertThrows(IllegalArgumentException.class, () -> JspHelper.resolv(new Object(), list));
	}

	@Test
	void accessorsWriteJavaExpressions() {
		// The map key expression is copied verbatim; list and array indexes are wrapped in
		// JspHelper.toInt, and arrays are read with reflective Array.get.
		assertEquals("m.get(\"k\")", JspHelper.getAccessor("\"k\"", HashMap.class).write("m"));
		assertEquals("l.get(JspHelper.toInt(i))", JspHelper.getAccessor("i", ArrayList.class).write("l"));
		JspHelper.Accessor array = JspHelper.getAccessor("i", String[].class);
		assertEquals("Array.get(a, JspHelper.toInt(i))", array.write("a"));
		// An array accessor's return type is the component type; a bean accessor's is the getter's
		// type.
		assertEquals(String.class, array.getReturnType());
		JspHelper.Accessor bean = JspHelper.getAccessor("name", Person.class);
		assertEquals("p.getName()", bean.write("p"));
		assertEquals(String.class, bean.getReturnType());
		// The is-style property active gives no accessor, though resolv reads it.
		assertNull(JspHelper.getAccessor("active", Person.class));
	}

	@Test
	void queryStringMerge() {
		Map current = new LinkedHashMap();
		current.put("page", new String[] { "1" });
		current.put("q", "x y");
		// A new value comes before the existing ones for the same name; a name given alone keeps
		// its current value; names listed in the array come first, in that order, then the rest.
		// Current values may be String or String[], and the space is encoded as "+".
		assertEquals("page=2&page=1&q=x+y", JspHelper.mergeQueryString(current, new String[][] { { "page", "2" } }));
		assertEquals("page=1&q=x+y", JspHelper.mergeQueryString(current, new String[][] { { "page" } }));
		assertEquals("q=x+y&page=1", JspHelper.mergeQueryString(current, new String[][] { { "q" }, { "page" } }));
	}

	/**
	 * The proxy returns the array for every method call, so getCookies yields it, including null.
	 */
	static HttpServletRequest requestWithCookies(Cookie[] cookies) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> cookies);
	}

	@Test
	void cookies() {
		HttpServletRequest request = requestWithCookies(new Cookie[] { new Cookie("a", "1"), new Cookie("b", "2"), new Cookie("a", "3") });
		// getCookie returns the first cookie named "a" ("1"), while getCookieMap keeps the last
		// ("3").
		assertEquals("1", JspHelper.getCookie(request, "a").getValue());
		assertEquals("3", ((Cookie) JspHelper.getCookieMap(request).get("a")).getValue());
		assertNull(JspHelper.getCookie(request, "c"));
		// A request without cookies gives null from getCookie and an empty map from getCookieMap.
		assertNull(JspHelper.getCookie(requestWithCookies(null), "a"));
		assertTrue(JspHelper.getCookieMap(requestWithCookies(null)).isEmpty());
	}
}
