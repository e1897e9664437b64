package com.obnefen.eas.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.el.ELException;

/**
 * This interface is implemented by all generated files for jsp pages - it is a very simple interface
 * containing only the methods getStaticIncludedFiles and _t4_jspService.
 * 
 */
public interface ObnefenGeneratedServlet
{
    /**
     * Method getStaticIncludedFiles.
     * @return String[] the files included statically in this servlet.
     */
    public String[] getStaticIncludedFiles();

    /**
     * Method _t4_jspService.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws ServletException
     * @throws IOException
     * @throws ELException
     */
    public void _t4_jspService(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException, ELException;
}
