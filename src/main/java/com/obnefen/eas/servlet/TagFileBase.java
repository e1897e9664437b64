package com.obnefen.eas.servlet;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Provides a base class for subclass which implement the abstract doTag method (extends SimpleTagSupport),
 * but which also handle JspContext wrapping for purposes of generated tag files.
 * A subclass to this class is automatically generated for all the jsp tags.
 * 
 */
public abstract class TagFileBase 
    extends SimpleTagSupport
{
    @Override
    public void setJspContext(JspContext ctx)
    {
        // The unwrapped caller's context is kept here, while getJspContext() returns the wrapper.
        invokingContext = ctx;
		
        // A PageContext gets a PageContextWrapper, so tag code that casts getJspContext() to
        // PageContext keeps working.
        if (ctx instanceof PageContext) 
        {
            super.setJspContext(new PageContextWrapper((PageContext)ctx));
        }	
        else 
        {
            super.setJspContext(new JspContextWrapper(ctx));
        }			
    }
    	
    JspContext invokingContext;
}
