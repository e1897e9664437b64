package com.obnefen.eas.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * Base class that generated JSP servlets extend from.
 * The service method delegates to _jspService, which the generated subclass
 * implements from the jsp contents of the file.
 * 
 */
public abstract class HttpJspBaseServlet 
    extends HttpServlet
    implements HttpJspPage
{
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // Every HTTP method goes straight to _jspService, so HttpServlet's doGet and doPost
        // dispatch is not used.
        _jspService(request, response);
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // This must run first so that getServletConfig() already works inside jspInit.
        super.init(config);
        this.config = config;
        this.jspInit();
    }

    @Override
    public String getServletInfo()
    {
        return "Java Server Page";
    }

    @Override
    public void destroy()
    {
        super.destroy();
        // jspDestroy runs after the container-level destroy.
        jspDestroy();
    }

    @Override
    public void jspInit()
    {
        // Empty
    }

    @Override
    public void jspDestroy()
    {
        // Empty
    }
	
	public abstract void _jspService(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException;
	
    private ServletConfig config;
}
