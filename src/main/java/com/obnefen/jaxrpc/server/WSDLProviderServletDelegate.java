/*
 * Contract for the handler WSDLProviderServlet loads. Its signatures match JAXRPCServletDelegate's
 * exactly, but the two types are unrelated, so one class can serve both servlets only by
 * implementing both interfaces.
 */
package com.obnefen.jaxrpc.server;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WSDLProviderServletDelegate {

	public void init(ServletContext servletContext, String webserviceDescriptionName, String portComponentName, String sessionBeanName);

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

	public void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;
}
