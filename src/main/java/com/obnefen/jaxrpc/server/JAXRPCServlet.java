/*
 * Servlet that loads a delegate class by name in init and passes it the servlet context and three
 * init parameters. It then forwards each GET, POST and PUT request, with its response, to that
 * delegate. Other HTTP methods keep HttpServlet's default handling.
 */
package com.obnefen.jaxrpc.server;

import com.obnefen.eas.launcher.Launcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JAXRPCServlet extends HttpServlet {

	protected JAXRPCServletDelegate jaxrpcServletDelegate;

	public void init() throws ServletException {

		Class delegateClass = Launcher.loadEASClass("com.obnefen.jaxrpc.server.DefaultJAXRPCServletDelegate");

		try {
			jaxrpcServletDelegate = (JAXRPCServletDelegate) delegateClass.newInstance();

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// getInitParameter returns null for a parameter absent from the servlet config, and that
		// null reaches the delegate as is.
		jaxrpcServletDelegate.init(this.getServletContext(), this.getServletConfig().getInitParameter("webservice-description-name"), this.getServletConfig().getInitParameter("port-component-name"), this.getServletConfig().getInitParameter("session-bean-name"));

	}

	/**
	 * The container calls init before serving any request, so the delegate is set by the time
	 * these forwarders run.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		jaxrpcServletDelegate.doGet(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		jaxrpcServletDelegate.doPost(req, resp);
	}

	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		jaxrpcServletDelegate.doPut(req, resp);
	}
}
