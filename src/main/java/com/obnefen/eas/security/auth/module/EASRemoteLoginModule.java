/*
 * Passes each LoginModule call unchanged to a delegate made by Launcher.newEASClass from a named
 * class, returning its results and letting its exceptions through.
 */
package com.obnefen.eas.security.auth.module;

import com.obnefen.eas.launcher.Launcher;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class EASRemoteLoginModule implements LoginModule {

	/**
	 * Created with each instance, so a failure here aborts construction; the cast throws
	 * ClassCastException if the object is no LoginModule.
	 */
	LoginModule module = (LoginModule) Launcher.newEASClass("com.obnefen.eas.security.auth.module.KernelEASRemoteLoginModule");

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
		// The delegate gets the subject and handler only here, so this must precede login.
		module.initialize(subject, callbackHandler, sharedState, options);
	}

	@Override
	public boolean login() throws LoginException {
		return module.login();
	}

	@Override
	public boolean commit() throws LoginException {
		return module.commit();
	}

	@Override
	public boolean abort() throws LoginException {
		return module.abort();
	}

	@Override
	public boolean logout() throws LoginException {
		return module.logout();
	}
}
