package com.obnefen.eas.security.auth.module;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.security.auth.x500.X500Principal;

import sun.security.x509.X509CertImpl;

/**
 * Login module for using X500 certificates.
 * 
 * To authenticate, this module loads the certificate chain for the specified
 * alias from a keystore and then creates a <code>X500Principal</code> from the
 * leaf certificate found there.
 * 
 * @see javax.security.auth.x500.X500Principal
 */
public class X500CertificateLoginModule implements LoginModule
{

    private boolean debug;

    // initial state
    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map sharedState;
    private Map options;
    private boolean succeeded;
    private boolean commitSucceeded;

    // system properties supplying the keystore defaults
    private static final String KEYSTORE = "obnefen.security.keystore.file";
    private static final String KEYSTORE_PASSWORD = "obnefen.security.keystore.passphrase";
    private static final String KEYSTORE_TYPE = "obnefen.security.keystore.type";

    // the authentication status
    private String alias;
    private String keyStore;
    private char[] key_password;
    private char[] store_password;
    X509Certificate[] certificateChain;
    PrivateKey key;

    /**
     * Initialize this <code>LoginModule</code>.
     * 
     * <p>
     * 
     * @param subject
     *            the <code>Subject</code> to be authenticated.
     *            </p>
     * 
     * @param callbackHandler
     *            a <code>CallbackHandler</code> for communicating with the end
     *            user
     *            (prompting for usernames and passwords, for example).
     *            </p>
     * 
     * @param sharedState
     *            shared <code>LoginModule</code> state.
     *            </p>
     * 
     * @param options
     *            options specified in the login <code>Configuration</code> for
     *            this particular <code>LoginModule</code>.
     */
    @Override
	public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map sharedState, Map options)
    {

        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;

        // initialize any configured options
        debug = "true".equalsIgnoreCase((String) options.get("debug"));

    }

    /**
     * Authenticate the user by prompting for a certificate alias, key
     * password, keystore and keystore password.
     * 
     * <p>
     * 
     * @exception LoginException
     *                if the authentication fails
     *                </p>
     * 
     * @return true in all cases (this <code>LoginModule</code>
     *         should not be ignored).
     */
    @Override
	public boolean login() throws LoginException
    {

        succeeded = false;

        if (callbackHandler == null)
        {
            throw new LoginException(
                    "Error: no CallbackHandler available " + 
            "to garner authentication information from the user");
        }

        Callback[] callbacks = new Callback[4];
        
        NameCallback nameCB = new NameCallback("alias: ");
        // Preset marker: if the handler leaves it unchanged, the alias becomes null and the first
        // key entry in the store is used.
        nameCB.setName("<default>");
        callbacks[0] = nameCB;

        PasswordCallback keyPasswdCB = new PasswordCallback("key password: ", false); //boolean echoOn
        // The key password is pre-filled from the same passphrase property as the store password,
        // so one setting can cover both.
        keyPasswdCB.setPassword(System.getProperty(KEYSTORE_PASSWORD, "").toCharArray());
        callbacks[1] = keyPasswdCB;
        
        NameCallback storeCB = new NameCallback("keystore: ");
        storeCB.setName(System.getProperty(KEYSTORE, ""));
        callbacks[2] = storeCB;

        PasswordCallback storePasswdCB = new PasswordCallback("store password: ", false); //boolean echoOn
        storePasswdCB.setPassword(System.getProperty(KEYSTORE_PASSWORD, "").toCharArray());
        callbacks[3] = storePasswdCB;

        try
        {

            callbackHandler.handle(callbacks);

            alias = nameCB.getName();
            if ("<default>".equals(alias)) {
            	alias = null;
            }
            key_password = keyPasswdCB.getPassword();
            // A handler may leave the password unset; an empty array keeps the keystore load and
            // getKey calls non-null.
            if (key_password == null) {
                key_password = new char[0];
            }
            // getPassword returned a copy, so clearing the callback leaves key_password intact.
            keyPasswdCB.clearPassword();

            keyStore = storeCB.getName();
            store_password = storePasswdCB.getPassword();
            if (store_password == null) {
                store_password = new char[0];
            }
            storePasswdCB.clearPassword();

        } catch (java.io.IOException ioe)
        {
            throw new LoginException(ioe.toString());
        } catch (UnsupportedCallbackException uce)
        {
            throw new LoginException("Error: " + uce.getCallback().toString() +
                    " not available to garner authentication information " +
            "from the user");
        }

        try {
			// Store type comes from a system property and defaults to JKS.
			KeyStore ks = KeyStore.getInstance(System.getProperty(KEYSTORE_TYPE, "JKS"));
			InputStream in = new BufferedInputStream(new FileInputStream(keyStore));
	        try {
	        	ks.load(in, store_password);
	        } finally {
	        	in.close();
	        }

	        // no alias given. find first key entry.
	        search:
	        if (alias == null || "".equals(alias)) {
		        Enumeration en = ks.aliases();
		        while (en.hasMoreElements()) {
		        	String candidate = (String) en.nextElement();
		    		if (ks.isKeyEntry(candidate)) {
		    			alias = candidate;
		    			break search;
		    		}
		        }
	        }

	        // Still empty when no alias was given and the store holds no key entries.
	        if (alias == null || "".equals(alias)) {
	        	throw new LoginException("no alias provided");
	        }

        	// Null both for unknown aliases and for entries without a certificate chain, such as
        	// trusted certificates.
        	Certificate[] chain = ks.getCertificateChain(alias);
        	if (chain == null) {
        		throw new LoginException("no such alias in keystore: " + alias);
        	}
        	// convert drops certificates it cannot re-parse, so the chain may be shorter; a
        	// mismatch is only printed, not rejected.
        	certificateChain = convert(chain);
        	
        	if (chain.length != certificateChain.length) {
        		System.out.println("resulting certificate chain is different size");
        	}

        	if (ks.isKeyEntry(alias)) {
        		try {
        			// commit passes this key to X500PrivateCredential, which rejects a null key.
        			key = (PrivateKey) ks.getKey(alias, key_password);
        		} catch (UnrecoverableKeyException e) {
        			LoginException ex = new LoginException("cannot load the key for " + alias + 
        					" from " + keyStore);
        			ex.initCause(e);
        			throw ex;
        		}
        	}
		} catch (IOException ex) {
			// I/O and keystore errors become FailedLoginException; algorithm and certificate
			// errors become plain LoginException. The cause is kept in every case.
			LoginException lex = new FailedLoginException("cannot read keystore " + keyStore);
			lex.initCause(ex);
			throw lex;
		} catch (KeyStoreException ex) {
			LoginException lex = new FailedLoginException("problem with keystore " + keyStore);
			lex.initCause(ex);
			throw lex;
		} catch (NoSuchAlgorithmException ex) {
			LoginException lex = new LoginException(ex.toString());
			lex.initCause(ex);
			throw lex;
		} catch (CertificateException ex) {
			LoginException lex = new LoginException(ex.toString());
			lex.initCause(ex);
			throw lex;
		}

        succeeded = true;
        return true;
    }

    /**
     * Returns the same array when it is already X509Certificate[]. Otherwise each certificate is
     * re-parsed from its encoding, order is kept, and any that fail are silently skipped.
     */
    private static X509Certificate[] convert(Certificate[] certs) {
		if (certs instanceof X509Certificate[])
		{
		    return (X509Certificate[])certs;
		}

		ArrayList arraylist = new ArrayList(certs.length);

		for(int i = 0; i < certs.length; i++)
		{
		    Certificate cert = certs[i];

		    if(cert instanceof X509Certificate)
		    {
			arraylist.add(cert);
		    } else
		    {
			try
			{
			    arraylist.add(new X509CertImpl(cert.getEncoded()));
			}
			catch(CertificateException e) {}
		    }
		}

		return (X509Certificate[])arraylist.toArray(new X509Certificate[arraylist.size()]);
	}

	/**
	 * insert the <code>X500Principal</code> from the certchain.
	 *
	 * @exception LoginException if the commit fails.
	 */
	@Override
	public boolean commit() throws LoginException {

	    // A failed or skipped login makes commit report false so this module is ignored.
	    if (!succeeded) {
		return false;
	    } else {

			// Add a Principal and private credential to the Subject
	    	// The principal is pulled from the certificate referenced by the alias.
	    	final X500Principal principal = certificateChain[0].getSubjectX500Principal();
	    	
	    	// Nothing is added if the principal is already present, so a repeated commit adds no
	    	// duplicate principal and no second credential.
	    	if (!subject.getPrincipals().contains(principal)) {
			    subject.getPrincipals().add(principal);
			    subject.getPrivateCredentials().add(new X500PrivateCredential(certificateChain, key, alias));
	    	}

	    	// in any case, clean out state
			clearState();

			commitSucceeded = true;
			return true;
	    }
	}

	private void clearState() {
		alias = null;
		keyStore = null;
		store_password = null;
		key_password = null;
		certificateChain = null;
		key = null;
	}

	/**
     * Abort the authentication attempt by cleaning up the state
     * from principal, credential and other states
     *
     * @exception LoginException if the abort fails.
     */
    @Override
	public boolean abort() throws LoginException {
	// Nothing to undo when login did not succeed.
	if (!succeeded) {
		return false;
	}
	    // Login succeeded but commit did not: only local state needs discarding. After a
	    // successful commit, logout removes what commit added.
	    if (succeeded && !commitSucceeded) {
					succeeded = false;
					clearState();
	    } else {
					logout();
	    }
	    return true;
	}

	/**
     * Logout the user by removing entries from the Subject.
     *
     * @exception LoginException if the logout fails.
     */
    @Override
	public boolean logout() throws LoginException {
	// Removes every X500Principal and X500PrivateCredential in the Subject, including any added by
	// other modules.
	Set set = subject.getPrincipals(X500Principal.class);
	subject.getPrincipals().removeAll(set);

	set = subject.getPrivateCredentials(X500PrivateCredential.class);
	subject.getPrivateCredentials().removeAll(set);

	succeeded = false;
	commitSucceeded = false;
	clearState();

	return true;
    }

}
