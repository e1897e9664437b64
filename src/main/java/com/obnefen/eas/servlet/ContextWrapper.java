package com.obnefen.eas.servlet;

import javax.servlet.jsp.JspContext;

/**
 * This interface is common to JspContextWrapper and PageContextWrapper, so they can be interchanged when used.
 */
public interface ContextWrapper
{
    /**
     * Returns the context given to the wrapper's constructor, not the wrapper.
     */
    public JspContext getWrappedContext();
}
