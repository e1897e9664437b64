package com.obnefen.eas.servlet;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.JspFragment;

/**
 * This class is a convenient implementation of the JspFragment abstract class,
 * and generated files for jsp tagfiles extend this class.
 * 
 */
public abstract class JspFragmentBase
    extends JspFragment
{
    JspContext jspContext;

    public JspFragmentBase(JspContext jspContext) 
    {
        this.jspContext = jspContext;
    }

    @Override
    public JspContext getJspContext() 
    {
	return jspContext;
    }

    abstract public void doInvoke(JspWriter out) throws JspException, IOException, javax.servlet.jsp.el.ELException;

    /**
     * Method invoke.
     * @param writer Writer
     * @throws JspException
     * @throws IOException
     */
    @Override
    public void invoke(Writer writer) throws JspException, IOException 
    {
        try 
        {
            if (writer == null) 
            {
                // A null writer means writing to the context's current out.
                doInvoke(jspContext.getOut());
            } 
            else if (writer instanceof JspWriter)
            {
                doInvoke((JspWriter) writer);
            }
            else
            {
                // Any other Writer needs jspContext to be a PageContext. Output is rendered into a
                // pushed BodyContent and then copied into the given writer.
                JspWriter jw = ((PageContext)jspContext).pushBody();
                
                try
                {
                    // The finally blocks copy and pop even when doInvoke or the copy throws, so
                    // the out stack stays balanced.
                    doInvoke(jw);
                }
                finally
                {
                    try
                    {
                        ((BodyContent) jw).writeOut(writer);
                    }
                    finally
                    {
                        ((PageContext)jspContext).popBody();
                    }
                }
            }
        } 
        catch (javax.servlet.jsp.el.ELException e)
        {
            // invoke may only throw JspException or IOException, so the ELException is kept as the
            // cause.
            JspException ex = new JspException("ELException during fragment evaluation");
            ex.initCause(e);
            throw ex;
        }
    }
}
