package com.obnefen.eas.servlet;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

/**
 * This class provides as a wrapper for a JspContext. It creates its own
 * table of local objects, the page scope, and delegates the other scopes to the wrapped context. Also getOut, getExpressionEvaluator and getVariableResolver are delegated to the wrapped context.
 * 
 */
public class JspContextWrapper 
    extends JspContext
    implements ContextWrapper
{
    JspContext wrappedContext;
    /**
     * Page scope lives only in this wrapper, while other scopes pass through to the wrapped
     * context. A tag's page variables therefore stay out of the invoking page. This map never
     * holds null values, because setting null removes the entry.
     */
    HashMap pageAttributes = new HashMap();

    public JspContextWrapper(JspContext wrapContext) 
    {
        this.wrappedContext = wrapContext;
    }

    @Override
    public JspContext getWrappedContext() 
    {
        return wrappedContext;
    }

    @Override
    public void setAttribute(String name, Object attribute)
    {
        if (name == null) 
        {
            throw new NullPointerException("Name is null");
        }
		
        if (attribute == null) 
        {
            // Setting null removes the entry, as the JSP contract requires.
            removeAttribute(name, PageContext.PAGE_SCOPE);
        } 
        else 
        {
            pageAttributes.put(name, attribute);
        }
    }

    @Override
    public void setAttribute(String name, Object o, int scope)
    {
        if (name == null) 
        {
            throw new NullPointerException("Name is null");
        }
        if (o == null) 
        {
            removeAttribute(name, scope);
        } 
        else 
        {
            switch (scope) 
            {
                case PageContext.PAGE_SCOPE:
                {
                    pageAttributes.put(name, o);
                    break;
                }
                default:
                {
                    wrappedContext.setAttribute(name, o, scope);
                    break;
                }
            }
        }		
    }

    @Override
    public Object getAttribute(String name)
    {
        if (name == null) 
        {
            throw new NullPointerException("Name is null");
        }

        // Only local page attributes are consulted, never the wrapped context.
        return pageAttributes.get(name);
    }

    @Override
    public Object getAttribute(String name, int scope)
    {
        if (name == null) 
        {
            throw new NullPointerException("Name is null");
        }
        Object value;

        switch (scope) 
        {
            case PageContext.PAGE_SCOPE:
            {
                value = pageAttributes.get(name);
                break;
            }
            default:
            {
                value = wrappedContext.getAttribute(name, scope);
                break;
            }
        }
        return value;
    }

    @Override
    public Object findAttribute(String name)
    {
        if (name == null) 
        {
            throw new NullPointerException("Name is null");
        }

        // Local attributes, then the request, session and application scopes; the wrapped
        // context's page scope is not searched.
        int scope = getAttributesScope(name);

        return scope == 0 ? null : getAttribute(name, scope);
    }

    @Override
    public void removeAttribute(String name)
    {
        // The name goes from the local attributes and from the request, session and application
        // scopes, never from the wrapped context's page scope.
        pageAttributes.remove(name);
        wrappedContext.removeAttribute(name, PageContext.REQUEST_SCOPE);
        wrappedContext.removeAttribute(name, PageContext.SESSION_SCOPE);
        wrappedContext.removeAttribute(name, PageContext.APPLICATION_SCOPE);
    }

    @Override
    public void removeAttribute(String name, int scope)
    {
        if (name == null) 
        {
            throw new NullPointerException("Name is null");
        }

        switch (scope) 
        {
            case PageContext.PAGE_SCOPE:
            {
                pageAttributes.remove(name);
                break;
            }
            default:
            {
                wrappedContext.removeAttribute(name, scope);
                break;
            }
        }
	}
	
    @Override
    public int getAttributesScope(String name)
    {
        if (name == null) 
        {
            throw new NullPointerException("name is null");
        }
		
        // The search order is local page, then request, session and application of the wrapped
        // context. The wrapped context's page scope is not checked. The result is 0 when the name
        // is found nowhere.
        Object value = pageAttributes.get(name);
        int scope;

        if (value == null) 
        {
            value = wrappedContext.getAttribute(name, PageContext.REQUEST_SCOPE);
            if (value == null) 
            {
                value = wrappedContext.getAttribute(name, PageContext.SESSION_SCOPE);
                if (value == null) 
                {
                    value = wrappedContext.getAttribute(name, PageContext.APPLICATION_SCOPE);
                    if (value == null) 
                    {
                        scope = 0;
                    } 
                    else 
                    {
                        scope = PageContext.APPLICATION_SCOPE;
                    } 
                } 
                else 
                {
                    scope = PageContext.SESSION_SCOPE;
                } 
            } 
            else 
            {
                scope = PageContext.REQUEST_SCOPE;
            } 
        } 
        else 
        {
            scope = PageContext.PAGE_SCOPE;
        }

        return scope;
    }

    @Override
    public Enumeration getAttributeNamesInScope(int scope)
    {
        if (scope == PageContext.PAGE_SCOPE) 
        {
            // The copy gives a snapshot, so the map may change while the caller enumerates.
            // Hashtable rejects nulls, but no null key or value can be stored here.
            return new Hashtable(pageAttributes).keys();
        } 
        else 
        {
            return wrappedContext.getAttributeNamesInScope(scope);
        } 
    }

    @Override
    public JspWriter getOut()
    {
        // Output goes to the wrapped context's current writer, so a pushBody on the wrapped
        // context redirects this too.
        return wrappedContext.getOut();
    }

    /**
     * Method getExpressionEvaluator.
     * @return ExpressionEvaluator to be used for evaluating all EL expressions within the scope of this
     * JspContext and the closest enclosing JSP page or JSP fragment.
     */
    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    public ExpressionEvaluator getExpressionEvaluator()
    {
        return wrappedContext.getExpressionEvaluator();
    }

    /**
     * Method getVariableResolver.
     * @return VariableResolver
     * This object is used by the container to resolve variables during expression evaluation.
     * This method should only be used by the underlying implementation of ExpressionEvaluator.
     */
    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    public VariableResolver getVariableResolver()
    {
        return wrappedContext.getVariableResolver();
    }
}
