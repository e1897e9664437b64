/*
 * Supplies a URL stream handler whose connections are CORBAURLConnection objects built around the
 * requested URL.
 */
package com.obnefen.eas.naming.protocol.corbaname;

import com.obnefen.eas.naming.CORBAURLConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	protected URLConnection openConnection(URL u) throws IOException {
		return new CORBAURLConnection(u);
	}
}
