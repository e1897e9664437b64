/*
 * Holds one JACC policy context's permissions for ObnefenPolicyProvider. The provider reads the
 * excluded, unchecked and roles fields directly while holding this object's lock, the same lock
 * every synchronized mutator takes. The state field is shared with
 * ObnefenPolicyConfigurationFactory, which sets it back to OPEN on each fetch. Every add and
 * remove method, and linkConfiguration, requires OPEN; commit or delete ends that.
 */
package com.obnefen.eas.jacc;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyContextException;

/**
 * The unchecked, excluded and per-role permissions of one policy context, held in memory. Open
 * when created or fetched, put in service by commit, gone after delete.
 */
public class ObnefenPolicyConfiguration implements PolicyConfiguration {
	static final int OPEN = 0;
	static final int IN_SERVICE = 1;
	static final int DELETED = 2;

	private String contextID;
	int state = OPEN;
	Permissions unchecked = new Permissions();
	Permissions excluded = new Permissions();
	/**
	 * Maps each role name to its Permissions. An entry appears on the first add for that name,
	 * even when the added collection is empty.
	 */
	Map roles = new HashMap();

	ObnefenPolicyConfiguration(String contextID) {
		this.contextID = contextID;
	}

	public String getContextID() {
		return contextID;
	}

	private void checkOpen() {
		if (state != OPEN) {
			throw new UnsupportedOperationException("policy configuration " + contextID + " is not open");
		}
	}

	private static void addAll(Permissions to, PermissionCollection permissions) {
		for (Enumeration e = permissions.elements(); e.hasMoreElements();) {
			to.add((Permission) e.nextElement());
		}
	}

	/**
	 * Gets or makes the role's collection, so neither addToRole overload ever sees null.
	 */
	private Permissions role(String roleName) {
		Permissions permissions = (Permissions) roles.get(roleName);
		if (permissions == null) {
			permissions = new Permissions();
			roles.put(roleName, permissions);
		}
		return permissions;
	}

	public synchronized void addToRole(String roleName, PermissionCollection permissions) {
		checkOpen();
		addAll(role(roleName), permissions);
	}

	public synchronized void addToRole(String roleName, Permission permission) {
		checkOpen();
		role(roleName).add(permission);
	}

	public synchronized void addToUncheckedPolicy(PermissionCollection permissions) {
		checkOpen();
		addAll(unchecked, permissions);
	}

	public synchronized void addToUncheckedPolicy(Permission permission) {
		checkOpen();
		unchecked.add(permission);
	}

	public synchronized void addToExcludedPolicy(PermissionCollection permissions) {
		checkOpen();
		addAll(excluded, permissions);
	}

	public synchronized void addToExcludedPolicy(Permission permission) {
		checkOpen();
		excluded.add(permission);
	}

	public synchronized void removeRole(String roleName) {
		checkOpen();
		// "*" stands for every role only while no role is literally named "*". With roles "a" and
		// "*", removeRole("*") drops just "*" and keeps "a". With roles "a" and "b", it clears
		// both.
		if ("*".equals(roleName) && !roles.containsKey("*")) {
			roles.clear();
		} else {
			roles.remove(roleName);
		}
	}

	public synchronized void removeUncheckedPolicy() {
		checkOpen();
		// A new collection replaces the old one, because a Permissions cannot be emptied in place.
		unchecked = new Permissions();
	}

	public synchronized void removeExcludedPolicy() {
		checkOpen();
		excluded = new Permissions();
	}

	/**
	 * Roles are matched by principal name alone, so linked configurations share nothing more.
	 */
	public void linkConfiguration(PolicyConfiguration link) {
		checkOpen();
	}

	public synchronized void delete() {
		// Works in any state, without checkOpen. Once the ID is gone from the factory's map, the
		// next getPolicyConfiguration for it makes a fresh, empty configuration.
		state = DELETED;
		ObnefenPolicyConfigurationFactory.configurations.remove(contextID);
	}

	public synchronized void commit() throws PolicyContextException {
		if (state == DELETED) {
			throw new UnsupportedOperationException("policy configuration " + contextID + " was deleted");
		}
		// Committing again while in service leaves it in service; only a deleted configuration is
		// refused.
		state = IN_SERVICE;
	}

	public synchronized boolean inService() {
		return state == IN_SERVICE;
	}
}
