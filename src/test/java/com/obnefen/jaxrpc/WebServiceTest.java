package com.obnefen.jaxrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.server.ServiceLifecycle;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.client.StubInvocationHandler;
import com.obnefen.jaxrpc.client.WSService;

/** A web application in Jetty on 127.0.0.1 with JAXRPCServlet and WSDLProviderServlet, called through WSService. */
class WebServiceTest {

	/**
	 * The service endpoint interface named in both port components; its methods throw
	 * RemoteException as JAX-RPC endpoint interfaces require.
	 */
	public interface Calc extends Remote {
		String greet(String name) throws RemoteException;

		int add(int a, int b) throws RemoteException;

		int subtract(int a, int b) throws RemoteException;
	}

	/** The servlet endpoint's implementation: it lacks subtract, and has a method the interface lacks. */
	public static class CalcImpl implements ServiceLifecycle {
		/**
		 * Counts destroy calls; the first test expects 0 after several calls, while the server is
		 * still running.
		 */
		static int destroyed;

		public void init(Object context) {
		}

		public void destroy() {
			destroyed++;
		}

		/**
		 * Public but absent from Calc and the WSDL; the last test expects a SOAP call to it to
		 * fault.
		 */
		public void adminReset() {
		}

		public String greet(String name) {
			return "Hello, ".concat(name);
		}

		public int add(int a, int b) {
			return a + b;
		}
	}

	/** The session bean the naming service returns. */
	public static class CalcBean implements Calc {
		/**
		 * The "Bean " prefix tells this endpoint's replies apart from CalcImpl's "Hello, ".
		 */
		public String greet(String name) {
			return "Bean ".concat(name);
		}

		public int add(int a, int b) {
			return a + b;
		}

		public int subtract(int a, int b) {
			return a - b;
		}
	}

	/**
	 * Matches the WSDL's targetNamespace and its soap:body namespace.
	 */
	static final String NS = "urn:calc";

	/**
	 * Static, so JUnit makes one folder for the class, used as the web application's root.
	 */
	@TempDir
	static Path webapp;
	static Server server;
	static String base;

	static String wsdl(String service, String port) {
		String body = "<soap:body use='encoded' namespace='urn:calc' encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'/>";
		StringBuilder ops = new StringBuilder();
		StringBuilder bindings = new StringBuilder();
		for (String op : new String[] { "greet", "add", "subtract" }) {
			String msg = op.equals("greet") ? "greet" : "math";
			ops.append("<operation name='" + op + "'><input message='tns:" + msg + "In'/><output message='tns:" + msg + "Out'/></operation>");
			bindings.append("<operation name='" + op + "'><soap:operation soapAction=''/><input>" + body + "</input><output>" + body
					+ "</output></operation>");
		}
		return "<definitions name='" + service + "' targetNamespace='urn:calc' xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:tns='urn:calc'"
				+ " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'>"
				+ "<message name='greetIn'><part name='name' type='xsd:string'/></message>"
				+ "<message name='greetOut'><part name='result' type='xsd:string'/></message>"
				+ "<message name='mathIn'><part name='a' type='xsd:int'/><part name='b' type='xsd:int'/></message>"
				+ "<message name='mathOut'><part name='result' type='xsd:int'/></message>"
				+ "<portType name='Calc'>" + ops + "</portType>"
				+ "<binding name='CalcBinding' type='tns:Calc'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
				+ bindings + "</binding>"
				+ "<service name='" + service + "'><port name='" + port + "' binding='tns:CalcBinding'>"
				+ "<soap:address location='http://unknown/'/></port></service></definitions>";
	}

	/**
	 * The wsdl-file is WEB-INF/wsdl/<name>.wsdl, so name must match a file written in start. The c
	 * prefix maps to urn:calc, so "c:" + port resolves to the WSDL's port, and link is either a
	 * servlet-link or an ejb-link element.
	 */
	static String description(String name, String port, String link) {
		return "<webservice-description><webservice-description-name>" + name + "</webservice-description-name>"
				+ "<wsdl-file>WEB-INF/wsdl/" + name + ".wsdl</wsdl-file>"
				+ "<port-component><port-component-name>" + port + "</port-component-name>"
				+ "<wsdl-port xmlns:c='urn:calc'>c:" + port + "</wsdl-port>"
				+ "<service-endpoint-interface>" + Calc.class.getName() + "</service-endpoint-interface>"
				+ "<service-impl-bean>" + link + "</service-impl-bean></port-component></webservice-description>";
	}

	/**
	 * params come as name, value pairs, and an odd count makes params[i + 1] throw; a null path
	 * gives a servlet with no mapping.
	 */
	static String servlet(String name, Class type, String path, String... params) {
		StringBuilder s = new StringBuilder("<servlet><servlet-name>" + name + "</servlet-name><servlet-class>" + type.getName() + "</servlet-class>");
		for (int i = 0; i < params.length; i += 2) {
			s.append("<init-param><param-name>" + params[i] + "</param-name><param-value>" + params[i + 1] + "</param-value></init-param>");
		}
		s.append("</servlet>");
		if (path != null) {
			s.append("<servlet-mapping><servlet-name>" + name + "</servlet-name><url-pattern>" + path + "</url-pattern></servlet-mapping>");
		}
		return s.toString();
	}

	@BeforeAll
	static void start() throws Exception {
		// Also creates WEB-INF, which the files below need.
		Path webInf = Files.createDirectories(webapp.resolve("WEB-INF/wsdl"));
		Files.write(webInf.resolve("Calc.wsdl"), wsdl("CalcService", "CalcPort").getBytes(StandardCharsets.UTF_8));
		Files.write(webInf.resolve("CalcBean.wsdl"), wsdl("CalcBeanService", "CalcBeanPort").getBytes(StandardCharsets.UTF_8));
		Files.write(webapp.resolve("WEB-INF/webservices.xml"), ("<webservices xmlns='http://java.sun.com/xml/ns/j2ee' version='1.1'>"
				+ description("Calc", "CalcPort", "<servlet-link>CalcImpl</servlet-link>")
				+ description("CalcBean", "CalcBeanPort", "<ejb-link>CalcBean</ejb-link>") + "</webservices>").getBytes(StandardCharsets.UTF_8));
		// The module's own descriptor names the implementation; the deployed one maps the bridges
		Files.write(webapp.resolve("WEB-INF/web.xml"), ("<web-app xmlns='http://xmlns.jcp.org/xml/ns/javaee' version='3.1'>"
				+ servlet("CalcImpl", CalcImpl.class, "/calc") + "</web-app>").getBytes(StandardCharsets.UTF_8));
		// Lies beside the temporary folder, not within the application's root.
		Path deployed = webapp.resolveSibling(webapp.getFileName() + "-deployed-web.xml");
		// Each port gets an endpoint servlet and a WSDL servlet naming the same description and
		// port component. The bean endpoint adds session-bean-name, the JNDI name bound below, and
		// "/calc" here goes to JAXRPCServlet, not to CalcImpl.
		Files.write(deployed, ("<web-app xmlns='http://xmlns.jcp.org/xml/ns/javaee' version='3.1'>"
				+ servlet("CalcEndpoint", com.obnefen.jaxrpc.server.JAXRPCServlet.class, "/calc",
						"webservice-description-name", "Calc", "port-component-name", "CalcPort")
				+ servlet("CalcWsdl", com.obnefen.jaxrpc.server.WSDLProviderServlet.class, "/calc-wsdl",
						"webservice-description-name", "Calc", "port-component-name", "CalcPort")
				+ servlet("CalcBeanEndpoint", com.obnefen.jaxrpc.server.JAXRPCServlet.class, "/bean",
						"webservice-description-name", "CalcBean", "port-component-name", "CalcBeanPort", "session-bean-name", "ws-calc-bean")
				+ servlet("CalcBeanWsdl", com.obnefen.jaxrpc.server.WSDLProviderServlet.class, "/bean-wsdl",
						"webservice-description-name", "CalcBean", "port-component-name", "CalcBeanPort")
				+ "</web-app>").getBytes(StandardCharsets.UTF_8));
		// Bound under the name given by the bean endpoint's session-bean-name parameter; rebind
		// replaces any earlier binding under that name.
		new InitialContext().rebind("ws-calc-bean", new CalcBean());

		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext(webapp.toString(), "/app");
		// Jetty reads this web.xml in place of WEB-INF/web.xml.
		context.setDescriptor(deployed.toString());
		// Parent-first loading makes the servlets use the test's own Calc, CalcImpl and CalcBean
		// classes, so static counters such as CalcImpl.destroyed are the ones the tests read.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + server.getURI().getPort() + "/app";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * The WebServiceReference carries the service QName and the URL of the WSDL servlet; the WSDL
	 * is read from there.
	 */
	static WSService service(String wsdlPath, String serviceName) throws Exception {
		WSService service = new WSService();
		service.setWebServiceRef(new WebServiceReference(new QName(NS, serviceName), new URL(base + wsdlPath)));
		return service;
	}

	@Test
	void clientCallsEndpointThroughPortAndCall() throws Exception {
		WSService service = service("/calc-wsdl", "CalcService");
		assertEquals(new QName(NS, "CalcService"), service.getServiceName());
		assertEquals(new URL(base + "/calc-wsdl"), service.getWSDLDocumentLocation());
		// The CalcService in Calc.wsdl has a single port, CalcPort.
		Iterator ports = service.getPorts();
		assertEquals(new QName(NS, "CalcPort"), ports.next());
		assertEquals(base + "/calc", ((javax.wsdl.Port) service.getMetaModel().getDefinition().getService(new QName(NS, "CalcService"))
				.getPorts().values().iterator().next()).getExtensibilityElements().stream()
				.map(e -> ((javax.wsdl.extensions.soap.SOAPAddress) e).getLocationURI()).findFirst().get());

		// Given only the interface, WSService has to pick the matching port itself.
		Calc calc = (Calc) service.getPort(Calc.class);
		assertEquals("Hello, World", calc.greet("World"));
		assertEquals(5, calc.add(2, 3));
		Call call = service.createCall(new QName(NS, "CalcPort"), "add");
		// Arguments are boxed Integers in the order of the "math" parts a and b, so 40 + 2 returns
		// 42.
		assertEquals(Integer.valueOf(42), call.invoke(new Object[] { Integer.valueOf(40), Integer.valueOf(2) }));
		// subtract is in Calc and the WSDL, but CalcImpl lacks it, so the call is expected to end
		// in a RemoteException.
		assertThrows(RemoteException.class, () -> calc.subtract(3, 2));
		assertEquals(0, CalcImpl.destroyed);
	}

	@Test
	void handlerFindsThePortFromTheCalledInterfaceAndAgainForAnotherService() throws Exception {
		StubInvocationHandler handler = new StubInvocationHandler(service("/calc-wsdl", "CalcService"));
		Calc calc = (Calc) Proxy.newProxyInstance(Calc.class.getClassLoader(), new Class[] { Calc.class }, handler);
		assertEquals("Hello, World", calc.greet("World"));
		// After setService, the same proxy is expected to answer from the bean endpoint, so the
		// handler has to look up the port again for the new service.
		handler.setService(service("/bean-wsdl", "CalcBeanService"));
		assertEquals("Bean World", calc.greet("World"));
	}

	@Test
	void sessionBeanEndpointAnswersFromNamingService() throws Exception {
		WSService service = service("/bean-wsdl", "CalcBeanService");
		// Names the port explicitly instead of letting the interface select it.
		Calc calc = (Calc) service.getPort(new QName(NS, "CalcBeanPort"), Calc.class);
		assertEquals("Bean World", calc.greet("World"));
		// Works here, unlike on CalcImpl, because CalcBean implements all of Calc: 3 - 2 = 1.
		assertEquals(1, calc.subtract(3, 2));
	}

	@Test
	void methodOutsideTheInterfaceIsNoOperation() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/calc").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// A quoted empty SOAPAction matches the soapAction='' in every binding operation.
		c.setRequestProperty("SOAPAction", "\"\"");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
					+ "<c:adminReset xmlns:c='urn:calc'/></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		// Expected is HTTP 500 with a Client fault naming adminReset, although CalcImpl has such a
		// public method; only operations from the interface and the WSDL are served.
		assertEquals(500, c.getResponseCode());
		// After an error status, the fault body is read from getErrorStream, not getInputStream.
		try (InputStream in = c.getErrorStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(body.contains("Client</faultcode>") && body.contains("No such operation 'adminReset'"), body);
		}
	}
}
