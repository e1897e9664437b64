/*
 * Checks how BeanIntrospector reads bean properties, converts string values to each property's
 * type when writing, and copies request parameters onto matching properties. Item supplies
 * primitive, wrapper, read-only and write-only properties. Labelled, through LabelledBeanInfo,
 * supplies properties with editors: UpperCaseEditor for label and TempEditor for temp, the only
 * way to turn text into a Temp.
 */
package com.obnefen.eas.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditorSupport;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.junit.jupiter.api.Test;

/** jsp:getProperty and jsp:setProperty through BeanIntrospector. */
class BeanIntrospectorTest {

	public static class Item {
		/**
		 * Starts as "pen" so the test can show that an empty string leaves it unchanged.
		 */
		private String name = "pen";
		private int count;
		private long total;
		private double price;
		private char grade;
		private boolean sold;
		/**
		 * A wrapper type, so conversion must build a Short rather than a primitive.
		 */
		private Short code;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
		public long getTotal() { return total; }
		public void setTotal(long total) { this.total = total; }
		public double getPrice() { return price; }
		public void setPrice(double price) { this.price = price; }
		public char getGrade() { return grade; }
		public void setGrade(char grade) { this.grade = grade; }
		public boolean isSold() { return sold; }
		public void setSold(boolean sold) { this.sold = sold; }
		public Short getCode() { return code; }
		public void setCode(Short code) { this.code = code; }
		/**
		 * readOnly has no setter and writeOnly has no getter; both exist to trigger the error
		 * paths.
		 */
		public String getReadOnly() { return "r"; }
		public void setWriteOnly(String value) { }
	}

	/** A bean whose "label" and "temp" properties have property editors. */
	public static class Labelled {
		/**
		 * Temp has only a package-private String constructor, so setting temp from text goes
		 * through TempEditor.
		 */
		Temp temp;

		public String getLabel() { return "abc"; }
		public void setLabel(String label) { }
		public Temp getTemp() { return temp; }
		public void setTemp(Temp temp) { this.temp = temp; }
	}

	public static class Temp {
		final String text;

		Temp(String text) { this.text = text; }
	}

	/** Found for Temp by its name, and named in Labelled's BeanInfo. */
	public static class TempEditor extends PropertyEditorSupport {
		public void setAsText(String text) {
			// Wraps the raw text unchanged.
			setValue(new Temp(text));
		}
	}

	/**
	 * The java.beans Introspector finds this class because its name is the bean class name plus
	 * "BeanInfo"; it is the only place label gets its editor.
	 */
	public static class LabelledBeanInfo extends SimpleBeanInfo {
		public PropertyDescriptor[] getPropertyDescriptors() {
			try {
				PropertyDescriptor label = new PropertyDescriptor("label", Labelled.class);
				label.setPropertyEditorClass(UpperCaseEditor.class);
				PropertyDescriptor temp = new PropertyDescriptor("temp", Labelled.class);
				temp.setPropertyEditorClass(TempEditor.class);
				return new PropertyDescriptor[] { label, temp };
			} catch (IntrospectionException e) {
				// getPropertyDescriptors cannot throw a checked exception, so
				// IntrospectionException is wrapped.
				throw new IllegalStateException(e);
			}
		}
	}

	public static class UpperCaseEditor extends PropertyEditorSupport {
		public void setAsText(String text) {
			setValue(text.toUpperCase());
		}
	}

	@Test
	void getProperty() {
		BeanIntrospector bi = new BeanIntrospector();
		assertEquals("pen", bi.handleGetProperty(new Item(), "name"));
		assertEquals(Boolean.FALSE, bi.handleGetProperty(new Item(), "sold"));
		// label's getter returns "abc", yet the result is "ABC", so the value passes through the
		// UpperCaseEditor given to label.
		assertEquals("ABC", bi.handleGetProperty(new Labelled(), "label"));
		// An unknown property gives null, but a write-only property or a null bean throws
		// IllegalStateException.
		assertNull(bi.handleGetProperty(new Item(), "missing"));
		assertThrows(IllegalStateException.class, () -> bi.handleGetProperty(new Item(), "writeOnly"));
		assertThrows(IllegalStateException.class, () -> bi.handleGetProperty(null, "name"));
	}

	@Test
	void setPropertyConvertsStrings() {
		BeanIntrospector bi = new BeanIntrospector();
		Item item = new Item();
		bi.handleSetProperty(item, "count", "42");
		// 9000000000 is beyond int range but fits in long.
		bi.handleSetProperty(item, "total", "9000000000");
		bi.handleSetProperty(item, "price", "1.5");
		// Only the first character 'x' of "xyz" is kept.
		bi.handleSetProperty(item, "grade", "xyz");
		// "TRUE" becomes true regardless of case.
		bi.handleSetProperty(item, "sold", "TRUE");
		bi.handleSetProperty(item, "code", "7");
		// An empty string is ignored, so name stays "pen".
		bi.handleSetProperty(item, "name", "");
		// A non-string value is set directly, so 43 replaces the earlier 42.
		bi.handleSetProperty(item, "count", Integer.valueOf(43));
		Labelled labelled = new Labelled();
		bi.handleSetProperty(labelled, "temp", "hot");
		assertEquals("hot", labelled.getTemp().text);
		assertEquals(43, item.getCount());
		assertEquals(9000000000L, item.getTotal());
		assertEquals(1.5, item.getPrice());
		assertEquals('x', item.getGrade());
		assertTrue(item.isSold());
		assertEquals(Short.valueOf((short) 7), item.getCode());
		assertEquals("pen", item.getName());
		// Unparsable text and a read-only property give IllegalStateException; a null bean gives
		// IllegalArgumentException, unlike the get side.
		assertThrows(IllegalStateException.class, () -> bi.handleSetProperty(item, "count", "many"));
		assertThrows(IllegalStateException.class, () -> bi.handleSetProperty(item, "readOnly", "x"));
		assertThrows(IllegalArgumentException.class, () -> bi.handleSetProperty(null, "name", "x"));
	}

	@Test
	void setPropertyFromRequestParameters() {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("name", "ink");
		params.put("count", "3");
		params.put("unknown", "x");
		// The proxy returns the map's keys for getParameterNames and answers every other call with
		// params.get(args[0]), which serves getParameter.
		ServletRequest request = (ServletRequest) Proxy.newProxyInstance(ServletRequest.class.getClassLoader(),
				new Class[] { ServletRequest.class }, (proxy, method, args) -> method.getName().equals("getParameterNames")
						? Collections.enumeration(params.keySet()) : params.get(args[0]));
		Item item = new Item();
		// "unknown" matches no property of Item and is skipped without error.
		new BeanIntrospector().handleSetProperty(item, request);
		assertEquals("ink", item.getName());
		assertEquals(3, item.getCount());
	}
}
