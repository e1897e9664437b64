package com.obnefen.jaxrpc.server;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.rpc.holders.IntHolder;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.constants.Scope;
import org.apache.axis.description.JavaServiceDesc;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;

/**
 * Answers SOAP requests for one port component by calling its implementation: the servlet-link
 * class of webservices.xml, or for a session-bean endpoint the object the naming service returns
 * for session-bean-name. Apache Axis does the SOAP work.
 */
public class DefaultJAXRPCServletDelegate implements JAXRPCServletDelegate {

	private AxisServer axisServer;
	private String serviceName;

	public void init(ServletContext servletContext, String webserviceDescriptionName, String portComponentName, String sessionBeanName) {
		try {
			PortComponent port = PortComponent.find(servletContext, webserviceDescriptionName, portComponentName);
			final Object implementation = sessionBeanName != null ? new InitialContext().lookup(sessionBeanName)
					: Class.forName(port.servletClass(servletContext), true, Thread.currentThread().getContextClassLoader()).newInstance();
			SOAPService service = new SOAPService(new RPCProvider() {
				public Object getServiceObject(MessageContext msgContext, Handler service, String clsName, IntHolder scopeHolder) {
					// The one instance serves every request: Axis destroys a request-scoped one after each
					scopeHolder.value = Scope.APPLICATION.getValue();
					return implementation;
				}
			});
			// Axis sorts an operation's shared list of overloads on each request
			service.setServiceDescription(new JavaServiceDesc() {
				public synchronized OperationDesc[] getOperationsByQName(QName qname) {
					return super.getOperationsByQName(qname);
				}
			});
			// A session bean may be a proxy: its operations are those of the service endpoint interface
			service.setOption(RPCProvider.OPTION_CLASSNAME, sessionBeanName != null ? port.serviceEndpointInterface : implementation.getClass().getName());
			// Only the operations of the service endpoint interface answer
			StringBuffer operations = new StringBuffer();
			Method[] methods = Class.forName(port.serviceEndpointInterface, true, Thread.currentThread().getContextClassLoader()).getMethods();
			for (int i = 0; i < methods.length; i++) {
				operations.append(' ').append(methods[i].getName());
			}
			service.setOption(RPCProvider.OPTION_ALLOWEDMETHODS, operations.toString());
			service.getServiceDescription().setDefaultNamespace(port.wsdlPort.getNamespaceURI());
			serviceName = portComponentName;
			SimpleProvider config = new SimpleProvider();
			config.deployService(serviceName, service);
			axisServer = new AxisServer(config);
		} catch (Exception e) {
			throw new IllegalStateException("cannot start the endpoint " + portComponentName + ": " + e, e);
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		MessageContext msgContext = new MessageContext(axisServer);
		msgContext.setTargetService(serviceName);
		msgContext.setRequestMessage(new Message(req.getInputStream(), false, req.getContentType(), null));
		Message response;
		try {
			axisServer.invoke(msgContext);
			response = msgContext.getResponseMessage();
		} catch (AxisFault fault) {
			response = new Message(fault);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		try {
			resp.setContentType(response.getContentType(msgContext.getSOAPConstants()));
			response.writeTo(resp.getOutputStream());
		} catch (Exception e) {
			throw new ServletException("cannot write the SOAP response", e);
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "SOAP requests are POSTed");
	}

	public void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "SOAP requests are POSTed");
	}
}
