package com.obnefen.eas.naming;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.naming.NamingException;

/**
 * A connection to a corbaloc:, corbaname: or iiop: URL; its content is the CORBA object the URL
 * names, resolved through a CORBAContext over the ORB at java:comp/ORB.
 */
public class CORBAURLConnection extends URLConnection {

	public CORBAURLConnection(URL url) {
		super(url);
	}

	public void connect() throws IOException {
		connected = true;
	}

	public Object getContent() throws IOException {
		try {
			return new CORBAContext(new AbstractCorbaURLContextFactory().getORB()).lookup(url.toExternalForm());
		} catch (NamingException ex) {
			throw new IOException("cannot resolve " + url, ex);
		}
	}
}
