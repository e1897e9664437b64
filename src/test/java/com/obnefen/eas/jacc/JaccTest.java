/*
 * Installs the JACC provider as a container would, through the PolicyConfigurationFactory provider
 * property and Policy.setPolicy, and checks the decisions of the resulting Policy. configure
 * builds a configuration with one unchecked, one excluded and one role permission. implies sets
 * the policy context and asks the installed policy about a domain that holds the given user
 * principals. install and restore run around all tests because the policy and the provider
 * property are JVM-wide.
 */
package com.obnefen.eas.jacc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Permission;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.WebResourcePermission;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.security.auth.UserPrincipal;

/** The JACC provider installed through the JDK's and JACC's own entries. */
class JaccTest {

	/**
	 * The policy in place before the tests; restore puts it back so later test classes see it.
	 */
	static Policy jvmPolicy;
	static Policy policy;

	@BeforeAll
	static void install() {
		// Set before the first getPolicyConfigurationFactory call, which reads this property to
		// choose the factory class.
		System.setProperty("javax.security.jacc.PolicyConfigurationFactory.provider", PolicyConfigurationFactoryWrapper.class.getName());
		jvmPolicy = Policy.getPolicy();
		Policy.setPolicy(new PolicyWrapper());
		// Read back after setting, so the tests ask whatever Policy.getPolicy now returns.
		policy = Policy.getPolicy();
	}

	@AfterAll
	static void restore() {
		Policy.setPolicy(jvmPolicy);
		// Clears the context ID that implies left set on this thread.
		PolicyContext.setContextID(null);
	}

	static boolean implies(String contextID, Permission permission, String... principals) {
		Principal[] p = new Principal[principals.length];
		for (int i = 0; i < principals.length; i++) {
			p[i] = new UserPrincipal(principals[i]);
		}
		PolicyContext.setContextID(contextID);
		// The domain has no code source, permissions or class loader, so the answer rests on the
		// principals and the context ID.
		return policy.implies(new ProtectionDomain(null, null, null, p), permission);
	}

	static PolicyConfiguration configure(String contextID) throws Exception {
		// Passing true removes any earlier statements for this ID, so each call starts from an
		// empty open configuration.
		PolicyConfiguration pc = PolicyConfigurationFactory.getPolicyConfigurationFactory().getPolicyConfiguration(contextID, true);
		pc.addToUncheckedPolicy(new WebResourcePermission("/public/*", "GET"));
		pc.addToExcludedPolicy(new WebResourcePermission("/admin/secret", (String) null));
		pc.addToRole("manager", new WebResourcePermission("/admin/*", "GET"));
		return pc;
	}

	@Test
	void committedConfigurationDecides() throws Exception {
		PolicyConfiguration pc = configure("shop");
		pc.commit();
		assertTrue(PolicyConfigurationFactory.getPolicyConfigurationFactory().inService("shop"));
		// The unchecked grant needs no principal, and a user principal named manager is expected
		// to get the manager role's grant.
		assertTrue(implies("shop", new WebResourcePermission("/public/index", "GET")));
		assertTrue(implies("shop", new WebResourcePermission("/admin/users", "GET"), "manager"));
		assertFalse(implies("shop", new WebResourcePermission("/admin/users", "GET"), "clerk"));
		assertFalse(implies("shop", new WebResourcePermission("/admin/secret", "GET"), "manager"));
	}

	@Test
	void configurationOutOfServiceLeavesItToTheJvmPolicy() throws Exception {
		PolicyConfigurationFactory factory = PolicyConfigurationFactory.getPolicyConfigurationFactory();
		configure("draft");
		// configure leaves draft uncommitted, so it is not in service and implies answers false.
		assertFalse(factory.inService("draft"));
		assertFalse(implies("draft", new WebResourcePermission("/public/index", "GET")));
		// Passing false reopens the configuration without removing its statements, so commit puts
		// the earlier grants in service.
		factory.getPolicyConfiguration("draft", false).commit();
		assertTrue(implies("draft", new WebResourcePermission("/public/index", "GET")));
		// Context IDs keep their policies apart: other has no configuration at all.
		assertFalse(implies("other", new WebResourcePermission("/public/index", "GET")));
		// Reopening a committed configuration takes it out of service, and delete keeps it out.
		PolicyConfiguration reopened = factory.getPolicyConfiguration("draft", false);
		assertFalse(factory.inService("draft"));
		reopened.delete();
		assertFalse(factory.inService("draft"));
	}

	@Test
	void removeRoleStarRemovesEveryRoleUnlessOneIsNamedStar() throws Exception {
		PolicyConfigurationFactory factory = PolicyConfigurationFactory.getPolicyConfigurationFactory();
		PolicyConfiguration pc = configure("roles");
		pc.addToRole("clerk", new WebResourcePermission("/desk/*", "GET"));
		// With no role literally named "*", removing "*" drops every role, so neither manager nor
		// clerk keeps a grant after commit.
		pc.removeRole("*");
		pc.commit();
		assertFalse(implies("roles", new WebResourcePermission("/admin/users", "GET"), "manager"));
		assertFalse(implies("roles", new WebResourcePermission("/desk/in", "GET"), "clerk"));
		pc = factory.getPolicyConfiguration("roles", true);
		pc.addToRole("*", new WebResourcePermission("/star/*", "GET"));
		pc.addToRole("clerk", new WebResourcePermission("/desk/*", "GET"));
		pc.removeRole("*");
		pc.commit();
		assertFalse(implies("roles", new WebResourcePermission("/star/x", "GET"), "*"));
		assertTrue(implies("roles", new WebResourcePermission("/desk/in", "GET"), "clerk"));
	}
}
