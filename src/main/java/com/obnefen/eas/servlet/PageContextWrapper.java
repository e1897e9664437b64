package com.obnefen.eas.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * This class provides as a wrapper for a PageContext. The class holds its own set of attributes (the local
 * attributes of a page). Modifications of scope is done on the local set of attributes, if none is found, lookup
 * goes on to the request, session and application scopes of the wrapped PageContext, never to its page scope. All of the methods of JspContext are redefined to invoke
 * the wrapped context. All of the methods required to semantically implement a PageContext are delegated to the
 * wrapped context. So for instance the forward method will just invoke the PageContext method of the wrapped context,
 * which will then do the forwarding.
 * 
 */
public class PageContextWrapper 
    extends PageContext
    implements ContextWrapper {
    
    /**
     * All request, response and dispatch work goes to this context. The wrapper only adds a
     * separate page scope.
     */
    PageContext wrappedContext;

    // Local page attributes
    HashMap pageAttributes = new HashMap();

    public PageContextWrapper(PageContext wrapContext) {
	this.wrappedContext = wrapContext;
    }

    @Override
    public JspContext getWrappedContext() {
	return wrappedContext;
    }

    @Override
    public void setAttribute(String name, Object attribute) {
	if (name == null) {
	    throw new NullPointerException("Name is null");
	}

	if (attribute == null) {
	    // A null value clears only the local entry.
	    removeAttribute(name, PAGE_SCOPE);
	} else {
	    pageAttributes.put(name, attribute);
	}
    }

    @Override
    public void setAttribute(String name, Object o, int scope) {
	if (name == null) {
	    throw new NullPointerException("Name is null");
	}
	if (o == null) {
	    removeAttribute(name, scope);
	} else {
	    switch (scope) {
		case PAGE_SCOPE: {
		    pageAttributes.put(name, o);
		    break;
		}
		default: {
		    wrappedContext.setAttribute(name, o, scope);
		    break;
		}
	    }
	}
    }

    @Override
    public Object getAttribute(String name) {
	if (name == null) {
	    throw new NullPointerException("Name is null");
	}

	// Only local page attributes are consulted, never the wrapped context.
	return pageAttributes.get(name);
    }

    @Override
    public Object getAttribute(String name, int scope) {
	if (name == null) {
	    throw new NullPointerException("Name is null");
	}
	Object value;

	switch (scope) {
	    case PAGE_SCOPE: {
		value = pageAttributes.get(name);
		break;
	    }
	    default: {
		value = wrappedContext.getAttribute(name, scope);
		break;
	    }
	}
	return value;
    }

    @Override
    public Object findAttribute(String name) {
	if (name == null) {
	    throw new NullPointerException("Name is null");
	}

	// Local attributes, then the request, session and application scopes; the wrapped context's
	// page scope is not searched.
	int scope = getAttributesScope(name);

	return scope == 0 ? null : getAttribute(name, scope);
    }

    @Override
    public void removeAttribute(String name) {
	// The name goes from the local attributes and from the request, session and application
	// scopes, never from the wrapped context's page scope.
	pageAttributes.remove(name);
	wrappedContext.removeAttribute(name, REQUEST_SCOPE);
	if (getSession() != null) {
	    wrappedContext.removeAttribute(name, SESSION_SCOPE);
	}
	wrappedContext.removeAttribute(name, APPLICATION_SCOPE);
    }

    @Override
    public void removeAttribute(String name, int scope) {
	if (name == null) {
	    throw new NullPointerException("Name is null");
	}

	switch (scope) {
	    case PAGE_SCOPE: {
		pageAttributes.remove(name);
		break;
	    }
	    default: {
		wrappedContext.removeAttribute(name, scope);
		break;
	    }
	}
    }

    @Override
    public int getAttributesScope(String name) {
	if (name == null) {
	    throw new NullPointerException("name is null");
	}

	// The order is local page, request, session (when the page has one), application. The wrapped
	// context's page scope is skipped. The result is 0 when the name is found nowhere.
	Object value = pageAttributes.get(name);
	int scope;

	if (value == null) {
	    value = wrappedContext.getAttribute(name, REQUEST_SCOPE);
	    if (value == null) {
		value = getSession() == null ? null : wrappedContext.getAttribute(name, SESSION_SCOPE);
		if (value == null) {
		    value = wrappedContext.getAttribute(name, APPLICATION_SCOPE);
		    if (value == null) {
			scope = 0;
		    } else {
			scope = APPLICATION_SCOPE;
		    }
		} else {
		    scope = SESSION_SCOPE;
		}
	    } else {
		scope = REQUEST_SCOPE;
	    }
	} else {
	    scope = PAGE_SCOPE;
	}

	return scope;
    }

    @Override
    public Enumeration getAttributeNamesInScope(int scope) {
	if (scope == PAGE_SCOPE) {
	    // The snapshot lets the caller enumerate while the map changes. Hashtable rejects nulls,
	    // but none can be stored.
	    return new Hashtable(pageAttributes).keys();
	} else {
	    return wrappedContext.getAttributeNamesInScope(scope);
	}
    }

    @Override
    public JspWriter getOut() {
	// Output goes to the wrapped context's current writer, including any body it has pushed.
	return wrappedContext.getOut();
    }

    @Override
    public BodyContent pushBody() {
	// Bodies are pushed on the wrapped context, whose current writer getOut returns.
	return wrappedContext.pushBody();
    }

    @Override
    public JspWriter popBody() {
	return wrappedContext.popBody();
    }

    /**
     * Method getExpressionEvaluator.
     * @return ExpressionEvaluator
     */
    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    public ExpressionEvaluator getExpressionEvaluator() {
	return wrappedContext.getExpressionEvaluator();
    }

    /**
     * Method getVariableResolver.
     * @return VariableResolver
     */
    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    public VariableResolver getVariableResolver() {
	return wrappedContext.getVariableResolver();
    }

    /**
     * Method initialize.
     * @param servlet Servlet
     * @param request ServletRequest
     * @param response ServletResponse
     * @param errorPageURL String
     * @param needsSession boolean
     * @param bufferSize int
     * @param autoFlush boolean
     * @throws IOException
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @see javax.servlet.jsp.PageContext#initialize(Servlet, ServletRequest, ServletResponse, String, boolean, int, boolean)
     */
    @Override
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
	    boolean needsSession, int bufferSize, boolean autoFlush)
	    throws IOException, IllegalStateException, IllegalArgumentException {
	// Empty
    }

    /**
     * This and initialize do nothing. The wrapped context is set up and released by whoever
     * created it, not by the wrapper.
     */
    @Override
    public void release() {
	// Empty
    }

    @Override
    public HttpSession getSession() {
	return wrappedContext.getSession();
    }

    @Override
    public Object getPage() {
	return wrappedContext.getPage();
    }

    @Override
    public ServletRequest getRequest() {
	return wrappedContext.getRequest();
    }

    @Override
    public ServletResponse getResponse() {
	return wrappedContext.getResponse();
    }

    @Override
    public Exception getException() {
	return wrappedContext.getException();
    }

    @Override
    public ServletConfig getServletConfig() {
	return wrappedContext.getServletConfig();
    }

    @Override
    public ServletContext getServletContext() {
	return wrappedContext.getServletContext();
    }

    @Override
    public void forward(String url) throws ServletException, IOException {
	// Forward and include act on the real request and response through the wrapped context.
	wrappedContext.forward(url);
    }

    @Override
    public void include(String url) throws ServletException, IOException {
	wrappedContext.include(url);
    }

    @Override
    public void include(String url, boolean flush) throws ServletException, IOException {
	wrappedContext.include(url, flush);
    }

    @Override
    public void handlePageException(Exception ex) throws ServletException, IOException {
	// Page exceptions are handled by the wrapped context, including its error-page setup.
	wrappedContext.handlePageException(ex);
    }

    @Override
    public void handlePageException(Throwable th) throws ServletException, IOException {
	wrappedContext.handlePageException(th);
    }

}
