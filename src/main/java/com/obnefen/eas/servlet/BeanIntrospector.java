package com.obnefen.eas.servlet;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.ServletRequest;

/**
 * This class provides a convenient introspection wrapper around bean property methods (getters and setters).
 */
public class BeanIntrospector {

    /** Class type of property */
    private Class type;
    /**
     * The fields type, method and propertyEditorClass hold the result of the most recent
     * findReadValues or findWriteValues call. Calls on one instance therefore must not overlap, or
     * one call can invoke another call's method.
     */
    private Class propertyEditorClass;

    /** Value method for property */
    private Method method;

    public BeanIntrospector() {
        // Empty
    }

    /**
     * Implements bean's getProperty method with convenient introspection specifics.
     *
     * @param bean The instance of the class
     * @param property The property of which to get
     * @return Returns the value of the property
     */
    public Object handleGetProperty(Object bean, String property) {
        Object value = null;

        try {
            if (bean == null) {
                throw new IllegalArgumentException("bean instance is null");
            }

            // False means the bean has no property of that name, and null is returned. A property
            // that exists but has no getter throws here instead.
            if (findReadValues(bean.getClass(), property)) {
                value = method.invoke(bean, new Object[] {
                });

                // With an editor registered, the getter's result goes through its text form and
                // back. The caller gets the editor's converted value, not the raw getter result.
                if (this.propertyEditorClass != null) {
                    PropertyEditor pe = (PropertyEditor)propertyEditorClass.newInstance();
                    // A null getter result fails on toString and surfaces as
                    // IllegalStateException.
                    pe.setAsText(value.toString());

                    return pe.getValue();
                }
            }
        } catch (final Exception e) {
            throw new IllegalStateException("Exception in getProperty:" + e.getMessage());
        }
        return value;
    }

    /**
     * Implements bean's setProperty(request) method.
     *
     * @param bean The instance of the class
     * @param request ServletRequest It uses the parameter-names to find setters methods in the bean.
     */
    public void handleSetProperty(Object bean, ServletRequest request) {

        if (bean == null) {
            throw new IllegalArgumentException("bean instance is null");
        }

        // Every parameter name is tried as a property name. Names with no matching property are
        // skipped. A matching property without a setter stops the loop with IllegalStateException.
        // Only the first value of a multi-valued parameter is used.
        Enumeration params = request.getParameterNames();

        while (params.hasMoreElements()) {
            String param = (String)params.nextElement();
            handleSetProperty(bean, param, request.getParameter(param));
        }
    }

    /**
     * Implements bean's setProperty method with convenient introspection specifics.
     *
     * @param bean The instance of the class to which the property belongs
     * @param property The property of which to set
     * @param value The Object value which to set the property to [use constructor/wrapper-class for primitive types]
     */
    public void handleSetProperty(Object bean, String property, Object value) {

        if (bean == null) {
            throw new IllegalArgumentException("bean instance is null");
        }

        try {
            if (findWriteValues(bean.getClass(), property)) {

                // Null and "" never reach the setter, so a blank form field leaves the current
                // value in place.
                if (value == null || value.equals("")) {
                    return; // Nothing to set for null or empty values
                }

                // Check if String and reformat if neccessary to fit method signature
                if (value instanceof String) {
                    // Only String values are converted. For example, "42" for an int property
                    // becomes Integer 42, which reflection unboxes. "xyz" for a char gives 'x'.
                    // For a boolean, anything other than "true" in any case gives false. Another
                    // type goes through the property's editor, if it names one. A parse failure
                    // such as NumberFormatException surfaces as IllegalStateException.
                    if (type == String.class) { // No action
                    } else if (type.equals(long.class) || type.equals(Long.class)) {
                        value = Long.valueOf((String)value);
                    } else if (type.equals(int.class) || type.equals(Integer.class)) {
                        value = Integer.valueOf((String)value);
                    } else if (type.equals(short.class) || type.equals(Short.class)) {
                        value = Short.valueOf((String)value);
                    } else if (type.equals(double.class) || type.equals(Double.class)) {
                        value = Double.valueOf((String)value);
                    } else if (type.equals(float.class) || type.equals(Float.class)) {
                        value = Float.valueOf((String)value);
                    } else if (type.equals(char.class) || type.equals(Character.class)) {
                        value = Character.valueOf(((String)value).charAt(0));
                    } else if (type.equals(byte.class) || type.equals(Byte.class)) {
                        value = Byte.valueOf((String)value);
                    } else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
                        value = Boolean.valueOf((String)value);
                    } else if (propertyEditorClass != null) {
                        PropertyEditor pe = (PropertyEditor)propertyEditorClass.newInstance();
                        pe.setAsText((String)value);
                        value = pe.getValue();
                    }
                }

                // Values that are not Strings are passed as given. A type mismatch makes invoke
                // throw, and that is wrapped below.
                method.invoke(bean, new Object[] {
                    value
                });
            }
        } catch (final Exception e) {
            IllegalStateException ex = new IllegalStateException("Exception in setProperty:" + e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Finds the getter method for the property in the given class.
     *
     * @param beanClass The class to which the property belongs
     * @param property The property of which to find the getter
     * @return Returns true if the property was found
     */
    protected boolean findReadValues(Class beanClass, String property) throws Exception {
        BeanInfo bi = Introspector.getBeanInfo(beanClass);
        PropertyDescriptor[] props = bi.getPropertyDescriptors();

        for (int i = 0; i < props.length; i++) {
            // The match is case-sensitive on the descriptor name, e.g. "firstName" for
            // getFirstName. The first match wins.
            if (property.equals(props[i].getName())) {
                type = props[i].getPropertyType();
                method = props[i].getReadMethod();
                propertyEditorClass = props[i].getPropertyEditorClass();

                // The property exists but is write-only.
                if (method == null) {
                    throw new IllegalStateException("Can't find getter method for property: " + property + " with type: " + type);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Finds the setter method for the property in the given class.
     *
     * @param beanClass The class to which the property belongs
     * @param property The property of which to find the setter
     * @return Returns true if the property was found
     */
    protected boolean findWriteValues(Class beanClass, String property) throws Exception {
        BeanInfo bi = Introspector.getBeanInfo(beanClass);
        PropertyDescriptor[] props = bi.getPropertyDescriptors();

        for (int i = 0; i < props.length; i++) {
            if (property.equals(props[i].getName())) {
                type = props[i].getPropertyType();
                method = props[i].getWriteMethod();
                propertyEditorClass = props[i].getPropertyEditorClass();

                // The property exists but is read-only.
                if (method == null) {
                    throw new IllegalStateException("Can't find setter method for property: " + property + " with type: " + type);
                }

                return true;
            }
        }

        return false;
    }
}
