package com.obnefen.eas.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.el.ELException;

/**
 * This interface is implemented by all generated files for jsp tags - it is a very simple interface
 * containing only the method _t4_doTag.
 * 
 */
public interface ObnefenGeneratedTag 
{
    /**
     * Method _t4_doTag.
     * @throws ServletException
     * @throws JspException
     * @throws IOException
     * @throws ELException
     */
    public void _t4_doTag() 
        throws ServletException, JspException, IOException, ELException;	
}
