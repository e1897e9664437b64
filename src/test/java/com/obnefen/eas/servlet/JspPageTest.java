/*
 * Runs a page servlet in embedded Jetty, and a tag file over two kinds of context, checking what
 * each sees of the attribute scopes. Page forwards _jspService to _t4_jspService, which takes a
 * PageContext from the default JspFactory and writes the request method, the init greeting and the
 * init count. When a tag parameter is present, it seeds page and request attributes, runs Tag over
 * its context and then reports what the page still sees. Tag and the anonymous tag in the second
 * test both call useScopes, so the same report string is expected over Jasper's PageContext and
 * over PlainContext. The static counters inits and destroys are shared by every Page instance and
 * are checked only after the server stops.
 */
package com.obnefen.eas.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

/** Generated-page and tag-file classes run in Jetty, with a JSP 2.0 engine's PageContext. */
class JspPageTest {

	/**
	 * Counts jspInit calls on all Page instances; each response carries it, and "1" in every
	 * expected response means one instance served all three requests.
	 */
	static int inits;
	static int destroys;

	/** A page as the JSP compiler generates it. */
	public static class Page extends HttpJspBaseServlet implements ObnefenGeneratedServlet {
		/**
		 * Read once in jspInit from the servlet's init parameter; "hello" in the first test.
		 */
		String greeting;

		public void jspInit() {
			inits++;
			greeting = getServletConfig().getInitParameter("greeting");
		}

		public void jspDestroy() {
			destroys++;
		}

		/**
		 * An empty array, so the page declares no statically included files.
		 */
		public String[] getStaticIncludedFiles() {
			return new String[0];
		}

		/**
		 * The container calls this entry point; the page's work happens in _t4_jspService.
		 */
		public void _jspService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			_t4_jspService(request, response);
		}

		public void _t4_jspService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			JspFactory factory = JspFactory.getDefaultFactory();
			// Per JspFactory.getPageContext's arguments: no error page URL, no session, an
			// 8192-byte buffer and autoflush on.
			PageContext pageContext = factory.getPageContext(this, request, response, null, false, 8192, true);
			try {
				JspWriter out = pageContext.getOut();
				// For example, the first GET writes "GET hello 1", and since inits stays 1 a later
				// POST writes "POST hello 1".
				out.write(request.getMethod() + " " + greeting + " " + inits);
				if (request.getParameter("tag") != null) {
					// "shared" and "doomed" go into the page's page scope and "both" into request
					// scope before the tag runs, so the report afterwards shows which of them the
					// tag could reach.
					pageContext.setAttribute("shared", "page");
					pageContext.setAttribute("doomed", "page");
					request.setAttribute("both", "request");
					Tag tag = new Tag();
					tag.setJspContext(pageContext);
					tag.doTag();
					// Expected is "local=null request=tag doomed=page both=null": the tag's
					// page-scope set and its removal of "doomed" stay on its own context, while
					// its request-scope "req" and its removal of "both" reach the real request.
					out.write(" | page sees local=" + pageContext.getAttribute("local") + " request=" + request.getAttribute("req")
							+ " doomed=" + pageContext.getAttribute("doomed") + " both=" + request.getAttribute("both"));
				}
			} catch (JspException e) {
				// Wrapped because this method may only throw ServletException or IOException.
				throw new ServletException(e);
			} finally {
				// In finally, so the context goes back to the factory even when the tag throws.
				factory.releasePageContext(pageContext);
			}
		}
	}

	/** A tag file as generated: its body is a fragment on the tag's own context. */
	public static class Tag extends TagFileBase {
		/**
		 * Writes whether its context is a PageContextWrapper and the useScopes report, then runs
		 * one fragment three ways; each run is expected to print "[tag]", the tag's own page-scope
		 * "local".
		 */
		public void doTag() throws JspException, IOException {
			JspContext ctx = getJspContext();
			JspWriter out = ctx.getOut();
			out.write(" | wrapper=" + (ctx instanceof PageContextWrapper) + " " + useScopes(ctx));
			Fragment body = new Fragment(ctx);
			out.write(" | out:");
			// A null writer makes JspFragment.invoke write to the context's getOut().
			body.invoke(null);
			out.write(" jspwriter:");
			body.invoke(out);
			StringWriter writer = new StringWriter();
			// Into a StringWriter the fragment's text is captured, not written, so it reaches the
			// page only through the next write.
			body.invoke(writer);
			out.write(" writer:" + writer);
		}
	}

	/** Sets, removes and finds attributes as a tag, and tells what it then sees. */
	static String useScopes(JspContext ctx) {
		// Expected report "local=tag page=null found=null,tag both=null": the page's "shared" is
		// hidden even from findAttribute, "req" is found in request scope, and the one-argument
		// removeAttribute clears "both" from every scope, request included.
		ctx.setAttribute("local", "tag");
		ctx.setAttribute("req", "tag", PageContext.REQUEST_SCOPE);
		ctx.setAttribute("both", "local");
		ctx.removeAttribute("doomed");
		ctx.removeAttribute("both");
		return "local=" + ctx.getAttribute("local") + " page=" + ctx.getAttribute("shared") + " found="
				+ ctx.findAttribute("shared") + "," + ctx.findAttribute("req") + " both=" + ctx.findAttribute("both");
	}

	/**
	 * Bound to the tag's context, so "local" below resolves in the tag's page scope, where
	 * useScopes put "tag".
	 */
	static class Fragment extends JspFragmentBase {
		Fragment(JspContext ctx) {
			super(ctx);
		}

		public void doInvoke(JspWriter out) throws IOException {
			out.write("[" + getJspContext().getAttribute("local") + "]");
		}
	}

	/**
	 * Sends the body "x=1" only for POST and returns the response body as UTF-8; getInputStream
	 * throws on an error status, so a failing page fails the test.
	 */
	static String request(String url, String method) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (method.equals("POST")) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write("x=1".getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void pageServesRequestsAndTagFilesWrapTheirContext() throws Exception {
		// Must precede the first request, because _t4_jspService gets its PageContext from
		// JspFactory.getDefaultFactory().
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		// Port 0 lets the system choose a free port, read back through server.getURI().
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = new ServletHolder(Page.class);
		holder.setInitParameter("greeting", "hello");
		context.addServlet(holder, "/page.jsp");
		server.setHandler(context);
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getURI().getPort() + "/page.jsp";
			assertEquals("GET hello 1", request(url, "GET"));
			assertEquals("POST hello 1", request(url, "POST"));
			assertEquals("GET hello 1 | wrapper=true local=tag page=null found=null,tag both=null | out:[tag] jspwriter:[tag] writer:[tag]"
					+ " | page sees local=null request=tag doomed=page both=null", request(url + "?tag=1", "GET"));
		} finally {
			server.stop();
		}
		// Checked after stop, when jspDestroy has run on the one instance.
		assertEquals(1, inits);
		assertEquals(1, destroys);
	}

	/** A JspContext outside a servlet container: a map for each scope. */
	static class PlainContext extends JspContext {
		/**
		 * Index 0 is unused; the scope constants PAGE_SCOPE (1) to APPLICATION_SCOPE (4) index the
		 * four maps directly.
		 */
		final Map[] scopes = { null, new HashMap(), new HashMap(), new HashMap(), new HashMap() };

		public void setAttribute(String name, Object value) { setAttribute(name, value, PageContext.PAGE_SCOPE); }
		public void setAttribute(String name, Object value, int scope) { scopes[scope].put(name, value); }
		public Object getAttribute(String name) { return getAttribute(name, PageContext.PAGE_SCOPE); }
		public Object getAttribute(String name, int scope) { return scopes[scope].get(name); }
		public void removeAttribute(String name, int scope) { scopes[scope].remove(name); }
		public Enumeration getAttributeNamesInScope(int scope) { return Collections.enumeration(scopes[scope].keySet()); }
		/**
		 * Returns no writer, so a tag over this context cannot write output.
		 */
		public JspWriter getOut() { return null; }
		public ExpressionEvaluator getExpressionEvaluator() { return null; }
		public VariableResolver getVariableResolver() { return null; }

		/**
		 * Searches page, request, session and application in that order and returns 0 when no map
		 * holds the name; with "both" only in request scope it returns 2.
		 */
		public int getAttributesScope(String name) {
			for (int scope = PageContext.PAGE_SCOPE; scope <= PageContext.APPLICATION_SCOPE; scope++) {
				if (scopes[scope].containsKey(name)) {
					return scope;
				}
			}
			return 0;
		}

		public Object findAttribute(String name) {
			int scope = getAttributesScope(name);
			// 0 from getAttributesScope means absent, which becomes null here.
			return scope == 0 ? null : getAttribute(name, scope);
		}

		/**
		 * Removes the name from all four maps, as the one-argument JspContext.removeAttribute
		 * does.
		 */
		public void removeAttribute(String name) {
			for (int scope = PageContext.PAGE_SCOPE; scope <= PageContext.APPLICATION_SCOPE; scope++) {
				scopes[scope].remove(name);
			}
		}
	}

	@Test
	void tagOverAPlainJspContextHasAPageScopeOfItsOwn() throws Exception {
		PlainContext page = new PlainContext();
		page.setAttribute("shared", "page");
		page.setAttribute("doomed", "page");
		page.setAttribute("both", "request", PageContext.REQUEST_SCOPE);
		// A one-element array lets the anonymous tag hand its report out, since a captured local
		// must be effectively final.
		String[] seen = new String[1];
		TagFileBase tag = new TagFileBase() {
			public void doTag() {
				seen[0] = (getJspContext() instanceof JspContextWrapper) + " " + useScopes(getJspContext());
			}
		};
		tag.setJspContext(page);
		tag.doTag();
		// The same useScopes report as in Jetty, now through a JspContextWrapper.
		assertEquals("true local=tag page=null found=null,tag both=null", seen[0]);
		// The tag's removals and page-scope set leave the plain context's page scope untouched,
		// but its removal of "both" empties request scope.
		assertEquals("page", page.getAttribute("doomed"));
		assertNull(page.getAttribute("both", PageContext.REQUEST_SCOPE));
		assertNull(page.getAttribute("local"));
	}
}
