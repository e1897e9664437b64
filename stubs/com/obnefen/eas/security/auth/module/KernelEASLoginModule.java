/*
 * STAND-IN, for tests and runs only: the server's sign-in realm is not part of this code. This
 * plain login module accepts a user listed, with that password, in its "users" option
 * (users="alice:secret,bob:pw") and puts a UserPrincipal for the user in the Subject.
 */
package com.obnefen.eas.security.auth.module;

import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.sun.security.auth.UserPrincipal;

/**
 * Login asks the callback handler for a name and password, matches "name:password" against each
 * comma-separated entry of the users option, and throws on no match; commit then adds the
 * principal, and abort or logout removes it.
 */
public class KernelEASLoginModule implements LoginModule {

	private Subject subject;
	private CallbackHandler callbackHandler;
	private Map options;
	private String user;
	private UserPrincipal principal;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.options = options;
	}

	public boolean login() throws LoginException {
		NameCallback name = new NameCallback("user: ");
		PasswordCallback password = new PasswordCallback("password: ", false);
		try {
			callbackHandler.handle(new Callback[] { name, password });
		} catch (IOException | UnsupportedCallbackException e) {
			throw new LoginException(e.toString());
		}
		String entry = name.getName() + ":" + (password.getPassword() == null ? "" : new String(password.getPassword()));
		for (StringTokenizer users = new StringTokenizer(String.valueOf(options.get("users")), ","); users.hasMoreTokens();) {
			if (users.nextToken().trim().equals(entry)) {
				user = name.getName();
				return true;
			}
		}
		throw new FailedLoginException("wrong user or password");
	}

	public boolean commit() {
		if (user == null) {
			return false;
		}
		principal = new UserPrincipal(user);
		subject.getPrincipals().add(principal);
		return true;
	}

	public boolean abort() {
		return logout();
	}

	public boolean logout() {
		if (principal != null) {
			subject.getPrincipals().remove(principal);
		}
		principal = null;
		user = null;
		return true;
	}
}
