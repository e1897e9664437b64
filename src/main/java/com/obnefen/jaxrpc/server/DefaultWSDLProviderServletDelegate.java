/*
 * Serves the WSDL file of one port component on GET and rewrites the SOAP address of that
 * component's port. init finds the port component once in webservices.xml and keeps the servlet
 * context and both names for doGet to use on every request. Each GET reads the WSDL file again and
 * looks for a JAXRPCServlet registration with the same description and port component names. When
 * it finds one, it builds an address from the request and that servlet's mapping, puts the address
 * into the file's matching soap:address elements, and writes the document back. POST and PUT get
 * 405.
 */
package com.obnefen.jaxrpc.server;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;

/**
 * Serves a port component's WSDL file, its port address pointing at the JAXRPCServlet that
 * answers for the same port component on this server. wsdl4j reads and writes the WSDL.
 */
public class DefaultWSDLProviderServletDelegate implements WSDLProviderServletDelegate {

	private ServletContext servletContext;
	private String webserviceDescriptionName;
	private String portComponentName;
	/**
	 * Set once in init and only read afterwards, so init must run before doGet or endpointAddress.
	 */
	private PortComponent port;

	public void init(ServletContext servletContext, String webserviceDescriptionName, String portComponentName, String sessionBeanName) {
		this.servletContext = servletContext;
		this.webserviceDescriptionName = webserviceDescriptionName;
		this.portComponentName = portComponentName;
		try {
			// init declares no checked exception, so a missing port component turns into an
			// unchecked exception with the same message and cause.
			port = PortComponent.find(servletContext, webserviceDescriptionName, portComponentName);
		} catch (ServletException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			// wsdl-file is taken relative to the web application root; the leading slash is added
			// here because the descriptor value has none.
			Definition definition = WSDLFactory.newInstance().newWSDLReader().readWSDL(servletContext.getResource("/" + port.wsdlFile).toString());
			String address = endpointAddress(req);
			for (Iterator services = definition.getServices().values().iterator(); services.hasNext();) {
				// Ports match by local name only, in every service of the document; a service
				// without such a port gives null.
				Port wsdlPort = ((Service) services.next()).getPort(port.wsdlPort.getLocalPart());
				// A null iterator ends the loop at once, which skips services that lack the port.
				for (Iterator ext = wsdlPort == null ? null : wsdlPort.getExtensibilityElements().iterator(); ext != null && ext.hasNext();) {
					Object element = ext.next();
					// With no matching JAXRPCServlet the address is null, and the file's own
					// soap:address stays as written.
					if (element instanceof SOAPAddress && address != null) {
						((SOAPAddress) element).setLocationURI(address);
					}
				}
			}
			resp.setContentType("text/xml; charset=UTF-8");
			WSDLFactory.newInstance().newWSDLWriter().writeWSDL(definition, resp.getOutputStream());
		} catch (javax.wsdl.WSDLException e) {
			throw new ServletException("cannot read " + port.wsdlFile, e);
		}
	}

	/**
	 * Where the JAXRPCServlet mapped with the same port component answers, or null if none is.
	 */
	private String endpointAddress(HttpServletRequest req) {
		// Goes through every servlet registration in the context; the first JAXRPCServlet
		// registration with both init parameters matching and at least one mapping wins.
		for (Iterator registrations = servletContext.getServletRegistrations().values().iterator(); registrations.hasNext();) {
			ServletRegistration registration = (ServletRegistration) registrations.next();
			if (JAXRPCServlet.class.getName().equals(registration.getClassName())
					&& webserviceDescriptionName.equals(registration.getInitParameter("webservice-description-name"))
					&& portComponentName.equals(registration.getInitParameter("port-component-name"))
					&& !registration.getMappings().isEmpty()) {
				String mapping = (String) registration.getMappings().iterator().next();
				if (mapping.endsWith("/*")) {
					mapping = mapping.substring(0, mapping.length() - 2);
				}
				// The port is always written, even when it is the scheme's default, e.g. scheme
				// http, host h, port 80, context /app and mapping /ws give http, then h:80, then
				// /app/ws.
				return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath() + mapping;
			}
		}
		return null;
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "the WSDL is served on GET");
	}

	public void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "the WSDL is served on GET");
	}
}
