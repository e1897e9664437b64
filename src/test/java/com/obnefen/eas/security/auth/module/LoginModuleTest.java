/*
 * Creates a keystore with one RSA key under alias "me" using the running JDK's keytool, plus an
 * empty keystore and a JAAS configuration file naming three login modules. Each test drives logins
 * through LoginContext with that configuration and a scripted callback handler. The tests check
 * the principals and credentials placed in the Subject and that logout removes them. setUp fills
 * the static fields every test reads, so it must run first.
 */
package com.obnefen.eas.security.auth.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.URIParameter;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.security.auth.UserPrincipal;

/** JAAS logins through a LoginContext and a login configuration file. */
class LoginModuleTest {

	@TempDir
	static Path dir;
	static Configuration config;
	static File keys;
	static File empty;

	@BeforeAll
	static void setUp() throws Exception {
		keys = dir.resolve("keys.jks").toFile();
		// -keypass equals -storepass, so one password opens both store and key; the handler
		// answers every PasswordCallback with that same password.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "me",
				"-keyalg", "RSA", "-dname", "CN=Tester,O=Test", "-keystore", keys.getPath(), "-storetype", "JKS",
				"-storepass", "storepw", "-keypass", "storepw").inheritIO().start();
		// A nonzero exit from keytool fails setup before any test runs.
		assertEquals(0, keytool.waitFor());
		empty = dir.resolve("empty.jks").toFile();
		KeyStore store = KeyStore.getInstance("JKS");
		// load(null, null) initializes a store with no entries; it is saved under the same store
		// password as the key store.
		store.load(null, null);
		try (FileOutputStream out = new FileOutputStream(empty)) {
			store.store(out, "storepw".toCharArray());
		}
		Path file = dir.resolve("login.conf");
		// X500 reads the keystore, while EAS and EASRemote take users as comma-separated
		// name:password pairs.
		Files.write(file, ("X500 { com.obnefen.eas.security.auth.module.X500CertificateLoginModule required; };\n"
				+ "EAS { com.obnefen.eas.security.auth.module.EASLoginModule required users=\"alice:secret,bob:pw\"; };\n"
				+ "EASRemote { com.obnefen.eas.security.auth.module.EASRemoteLoginModule required users=\"carol:pw\"; };\n")
				.getBytes(StandardCharsets.UTF_8));
		// Each LoginContext is given this Configuration, so only this file is consulted.
		config = Configuration.getInstance("JavaLoginConfig", new URIParameter(file.toUri()));
	}

	/** Answers name callbacks by their prompt and every password callback with the same password. */
	static CallbackHandler handler(String alias, String keystore, String user, String password) {
		return callbacks -> {
			for (Callback cb : callbacks) {
				if (cb instanceof NameCallback) {
					NameCallback name = (NameCallback) cb;
					// Prompts beginning "alias" or "keystore" get those values and any other name
					// prompt gets user; a null value leaves the callback unset, which is how the
					// tests supply no alias. Any callback that is not a NameCallback is cast to
					// PasswordCallback.
					String value = name.getPrompt().startsWith("alias") ? alias : name.getPrompt().startsWith("keystore") ? keystore : user;
					if (value != null) {
						name.setName(value);
					}
				} else {
					((PasswordCallback) cb).setPassword(password.toCharArray());
				}
			}
		};
	}

	@Test
	void x500LoginAndLogout() throws Exception {
		// Login gives the same result with alias "me" and with no alias; in both runs the
		// credential's alias is "me", the store's only entry.
		for (String alias : new String[] { "me", null }) {
			Subject subject = new Subject();
			LoginContext lc = new LoginContext("X500", subject, handler(alias, keys.getPath(), null, "storepw"), config);
			lc.login();
			X500Principal principal = subject.getPrincipals(X500Principal.class).iterator().next();
			assertEquals(new X500Principal("CN=Tester,O=Test"), principal);
			X500PrivateCredential credential = subject.getPrivateCredentials(X500PrivateCredential.class).iterator().next();
			assertEquals("me", credential.getAlias());
			assertEquals(principal, credential.getCertificate().getSubjectX500Principal());
			lc.logout();
			// Logout removes all principals and private credentials from the subject.
			assertTrue(subject.getPrincipals().isEmpty());
			assertTrue(subject.getPrivateCredentials().isEmpty());
		}
	}

	@Test
	void x500LoginFailures() throws Exception {
		// A wrong store password gives FailedLoginException.
		assertThrows(FailedLoginException.class,
				() -> new LoginContext("X500", new Subject(), handler("me", keys.getPath(), null, "wrong"), config).login());
		// An empty store with no alias fails with "no alias provided"; an alias absent from a
		// non-empty store fails with a message naming it.
		LoginException noKey = assertThrows(LoginException.class,
				() -> new LoginContext("X500", new Subject(), handler(null, empty.getPath(), null, "storepw"), config).login());
		assertEquals("no alias provided", noKey.getMessage());
		LoginException noAlias = assertThrows(LoginException.class,
				() -> new LoginContext("X500", new Subject(), handler("other", keys.getPath(), null, "storepw"), config).login());
		assertEquals("no such alias in keystore: other", noAlias.getMessage());
	}

	@Test
	void serverLoginModulesRunThroughKernelModules() throws Exception {
		// Each pair is a configuration entry and a user from its users option whose password is
		// "pw".
		String[][] cases = { { "EAS", "bob" }, { "EASRemote", "carol" } };
		for (String[] c : cases) {
			Subject subject = new Subject();
			LoginContext lc = new LoginContext(c[0], subject, handler(null, null, c[1], "pw"), config);
			lc.login();
			// A successful login adds a UserPrincipal with the user name, logout removes it, and a
			// wrong password gives FailedLoginException.
			assertEquals(new UserPrincipal(c[1]), subject.getPrincipals().iterator().next());
			lc.logout();
			assertTrue(subject.getPrincipals().isEmpty());
			assertThrows(FailedLoginException.class,
					() -> new LoginContext(c[0], new Subject(), handler(null, null, c[1], "wrong"), config).login());
		}
	}
}
