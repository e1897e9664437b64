/*
 * Servlet that loads a different delegate class by name in init and gives it the servlet context
 * and the same three init parameters that JAXRPCServlet reads. It hands each GET, POST and PUT
 * request to that delegate, and other HTTP methods keep HttpServlet's defaults.
 */
package com.obnefen.jaxrpc.server;

import com.obnefen.eas.launcher.Launcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSDLProviderServlet extends HttpServlet {

	protected WSDLProviderServletDelegate wsdlProviderServletDelegate;

	public void init() throws ServletException {

		Class delegateClass = Launcher.loadEASClass("com.obnefen.jaxrpc.server.DefaultWSDLProviderServletDelegate");

		try {
			// newInstance needs an accessible no-argument constructor on the loaded class; its
			// result is cast to the delegate interface.
			wsdlProviderServletDelegate = (WSDLProviderServletDelegate) delegateClass.newInstance();

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// A parameter missing from the servlet config arrives at the delegate as null.
		wsdlProviderServletDelegate.init(this.getServletContext(), this.getServletConfig().getInitParameter("webservice-description-name"), this.getServletConfig().getInitParameter("port-component-name"), this.getServletConfig().getInitParameter("session-bean-name"));

	}

	/**
	 * Relies on init having stored the delegate, since the container runs init before serving
	 * requests.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		wsdlProviderServletDelegate.doGet(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		wsdlProviderServletDelegate.doPost(req, resp);
	}

	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		wsdlProviderServletDelegate.doPut(req, resp);
	}
}
