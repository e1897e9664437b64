/*
 * Holds a certificate chain, its private key and an alias as one destroyable credential. The
 * constructor rejects an empty chain or a null key, the getters return the stored references, and
 * destroy nulls all three fields.
 */
package com.obnefen.eas.security.auth.module;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.security.auth.Destroyable;

/** Credential meant to represent a X500 certificate chain along with its private key.
 */

public class X500PrivateCredential implements Destroyable {
	private X509Certificate[] cert_chain;
	private PrivateKey key;
	private String alias;

	@Override
	public String toString() {
		return "X500PrivateCredential alias=" + alias + "; key=" + key;		
	}

	public X500PrivateCredential(X509Certificate[] certificates, PrivateKey key, String alias) {
		super();

		// Element zero must be present because getCertificate returns it without a check.
		if (certificates == null || certificates.length == 0 || certificates[0] == null) {
			throw new IllegalArgumentException("empty certificate chain");
		}
		if (key == null) {
			throw new IllegalArgumentException("missing private key");
		}

		cert_chain = certificates;
		this.key = key;
		this.alias = alias;
	}

	public X509Certificate getCertificate() {
		return cert_chain[0];
	}

	public X509Certificate[] getCertificateChain() {
		return cert_chain;
	}

	public PrivateKey getPrivateKey() {
		return key;
	}

	public String getAlias() {
		return alias;
	}

	public void destroy() {
		cert_chain = null;
		key = null;
		alias = null;
	}

	public boolean isDestroyed() {
		// The constructor never stores a null chain or key, so this is true only after destroy,
		// even when the alias was null from the start.
		if (cert_chain == null && key == null && alias == null)
		{
			return true;
		}

		return false;
	}
}
