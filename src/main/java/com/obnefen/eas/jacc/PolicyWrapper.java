/*
 * Works like the JACC factory wrapper, but for java.security.Policy. The provider class is loaded
 * once by name through Launcher when this class is initialised, and each instance builds its own
 * delegate. refresh, both getPermissions overloads and implies pass straight through to that
 * delegate.
 */
package com.obnefen.eas.jacc;

import com.obnefen.eas.launcher.Launcher;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;

public class PolicyWrapper extends Policy {
	static final String policyClassName = "com.obnefen.eas.jacc.ObnefenPolicyProvider";
	static final Class policyProviderClass = Launcher.loadEASClass(policyClassName);
	Policy delegate;

	public PolicyWrapper() {
		try {
			// Failures are rethrown as SecurityException. That exception is unchecked, so the
			// constructor needs no throws clause.
			delegate = (Policy) policyProviderClass.newInstance();
		} catch (Exception ex) {
			throw new SecurityException("Could not instantiate " + policyClassName, ex);
		}
	}

	public void refresh() {
		delegate.refresh();
	}

	public PermissionCollection getPermissions(CodeSource codesource) {
		return delegate.getPermissions(codesource);
	}

	public PermissionCollection getPermissions(ProtectionDomain domain) {
		return delegate.getPermissions(domain);
	}

	public boolean implies(ProtectionDomain protectionDomain, Permission permission) {
		return delegate.implies(protectionDomain, permission);
	}
}
