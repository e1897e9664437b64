/*
 * Reads WEB-INF/webservices.xml through the servlet context to describe one port component, and
 * reads WEB-INF/web.xml when asked for its implementation class. find parses the file again on
 * each call, takes the first webservice-description whose name matches and, within it, the first
 * matching port-component, and copies its values into a new instance. servletClass then maps
 * servlet-link to a class name through web.xml. Elements match by local name in any namespace.
 */
package com.obnefen.jaxrpc.server;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A port component as the web application's WEB-INF/webservices.xml describes it: its WSDL file,
 * WSDL port, service endpoint interface and implementation bean (servlet-link or ejb-link).
 */
class PortComponent {

	/**
	 * Package-private and filled only by find; a value is null when its element is absent, such as
	 * servletLink for a port component without servlet-link.
	 */
	String wsdlFile;
	/**
	 * A prefixed wsdl-port gets the namespace bound to that prefix; an unprefixed one gets no
	 * namespace.
	 */
	QName wsdlPort;
	String serviceEndpointInterface;
	String servletLink;

	/**
	 * Finds the port component named portComponentName in the webservice-description named
	 * webserviceDescriptionName.
	 */
	static PortComponent find(ServletContext servletContext, String webserviceDescriptionName, String portComponentName) throws ServletException {
		NodeList descriptions = parse(servletContext, "/WEB-INF/webservices.xml").getElementsByTagNameNS("*", "webservice-description");
		for (int i = 0; i < descriptions.getLength(); i++) {
			Element description = (Element) descriptions.item(i);
			// String.valueOf turns a null name into the text "null", so a null argument is
			// compared instead of throwing.
			if (!String.valueOf(webserviceDescriptionName).equals(text(description, "webservice-description-name"))) {
				continue;
			}
			NodeList ports = description.getElementsByTagNameNS("*", "port-component");
			for (int j = 0; j < ports.getLength(); j++) {
				Element port = (Element) ports.item(j);
				if (String.valueOf(portComponentName).equals(text(port, "port-component-name"))) {
					PortComponent component = new PortComponent();
					// wsdl-file comes from the description, so all of its port components share
					// it.
					component.wsdlFile = text(description, "wsdl-file");
					component.serviceEndpointInterface = text(port, "service-endpoint-interface");
					component.servletLink = text(port, "servlet-link");
					String wsdlPort = text(port, "wsdl-port");
					int colon = wsdlPort.indexOf(':');
					// e.g. "tns:OrderPort" with tns bound to a URI gives QName(URI, "OrderPort");
					// lookupNamespaceURI also searches the ancestors, so a prefix declared on an
					// enclosing element still resolves.
					Element wsdlPortElement = (Element) port.getElementsByTagNameNS("*", "wsdl-port").item(0);
					component.wsdlPort = colon < 0 ? new QName(wsdlPort)
							: new QName(wsdlPortElement.lookupNamespaceURI(wsdlPort.substring(0, colon)), wsdlPort.substring(colon + 1));
					return component;
				}
			}
		}
		// Reached when no description has that name, or the named one has no such port component.
		throw new ServletException("no port component " + portComponentName + " in webservice-description "
				+ webserviceDescriptionName + " of WEB-INF/webservices.xml");
	}

	/**
	 * The implementation bean of a servlet endpoint: the servlet-class of the web.xml servlet
	 * named by servlet-link.
	 */
	String servletClass(ServletContext servletContext) throws ServletException {
		// web.xml is parsed on each call, and the first servlet whose servlet-name equals
		// servlet-link wins.
		NodeList servlets = parse(servletContext, "/WEB-INF/web.xml").getElementsByTagNameNS("*", "servlet");
		for (int i = 0; i < servlets.getLength(); i++) {
			Element servlet = (Element) servlets.item(i);
			if (String.valueOf(servletLink).equals(text(servlet, "servlet-name"))) {
				return text(servlet, "servlet-class");
			}
		}
		throw new ServletException("no servlet " + servletLink + " in WEB-INF/web.xml");
	}

	private static Document parse(ServletContext servletContext, String path) throws ServletException {
		// A null stream is allowed as a try-with-resources resource and is just not closed, so the
		// null check inside can report the missing file.
		try (InputStream in = servletContext.getResourceAsStream(path)) {
			if (in == null) {
				throw new ServletException("no " + path + " in the web application");
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Needed so elements carry local names for the getElementsByTagNameNS lookups with "*"
			// to match.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(in);
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException("cannot read " + path, e);
		}
	}

	private static String text(Element parent, String name) {
		// Searches all descendants, not just the children, and takes the first one in document
		// order; trimming keeps the descriptor's whitespace and line breaks out of comparisons.
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
