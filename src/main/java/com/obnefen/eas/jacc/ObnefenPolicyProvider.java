package com.obnefen.eas.jacc;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;

import javax.security.jacc.PolicyContext;

/**
 * Decides for the current PolicyContext's context ID from its configuration in service: excluded
 * permissions are refused, unchecked ones granted, and a role's permissions granted to a domain
 * holding a principal of the role's name. Anything else goes to the policy the JVM had before.
 */
public class ObnefenPolicyProvider extends Policy {

	private Policy previous = Policy.getPolicy();

	public boolean implies(ProtectionDomain domain, Permission permission) {
		ObnefenPolicyConfiguration configuration = ObnefenPolicyConfigurationFactory.getInService(PolicyContext.getContextID());
		if (configuration != null) {
			synchronized (configuration) {
				if (configuration.excluded.implies(permission)) {
					return false;
				}
				if (configuration.unchecked.implies(permission)) {
					return true;
				}
				Principal[] principals = domain == null ? null : domain.getPrincipals();
				for (int i = 0; principals != null && i < principals.length; i++) {
					PermissionCollection role = (PermissionCollection) configuration.roles.get(principals[i].getName());
					if (role != null && role.implies(permission)) {
						return true;
					}
				}
			}
		}
		return previous.implies(domain, permission);
	}

	public PermissionCollection getPermissions(CodeSource codesource) {
		return previous.getPermissions(codesource);
	}

	public PermissionCollection getPermissions(ProtectionDomain domain) {
		return previous.getPermissions(domain);
	}

	public void refresh() {
		previous.refresh();
	}
}
