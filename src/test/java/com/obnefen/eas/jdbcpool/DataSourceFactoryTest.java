/*
 * Binds JNDI References whose factory is EASDataSourceFactory or EASXADataSourceFactory, looks
 * them up through the initial context, and runs SQL on in-memory H2 databases through the results.
 * The pooled reference carries driverClassName, url, username and password; the XA reference names
 * the XADataSource class and carries URL and user. The tests check pooling, shared lookups, XA
 * commit and rollback, and failures for a missing driver or class. DB_CLOSE_DELAY=-1 keeps each
 * named in-memory database alive between connections.
 */
package com.obnefen.eas.jdbcpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.Test;

/** Data sources looked up through the server's initial context, running SQL on H2. */
class DataSourceFactoryTest {

	static Object lookup(String name, Reference ref) throws NamingException {
		// rebind replaces any earlier binding of the name, and a second InitialContext shows the
		// binding is held by the naming service rather than by one context object.
		new InitialContext().rebind(name, ref);
		return new InitialContext().lookup(name);
	}

	static Reference pooled(String driver, String url) {
		// The first argument names the object type; the factory name picks the class that turns
		// the reference into a data source at lookup.
		Reference ref = new Reference("javax.sql.DataSource", EASDataSourceFactory.class.getName(), null);
		ref.add(new StringRefAddr("driverClassName", driver));
		ref.add(new StringRefAddr("url", url));
		ref.add(new StringRefAddr("username", "sa"));
		ref.add(new StringRefAddr("password", ""));
		return ref;
	}

	static Reference xa(String className, String url) {
		Reference ref = new Reference(className, EASXADataSourceFactory.class.getName(), null);
		ref.add(new StringRefAddr("URL", url));
		ref.add(new StringRefAddr("user", "sa"));
		return ref;
	}

	@Test
	void pooledDataSourceRunsSqlAndReturnsConnections() throws Exception {
		DataSource ds = (DataSource) lookup("jdbc-pooled", pooled("org.h2.Driver", "jdbc:h2:mem:pooled;DB_CLOSE_DELAY=-1"));
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE item(id INT PRIMARY KEY, name VARCHAR(20))");
			try (PreparedStatement insert = c.prepareStatement("INSERT INTO item VALUES (?, ?)")) {
				insert.setInt(1, 1);
				insert.setString(2, "pen");
				assertEquals(1, insert.executeUpdate());
			}
			// One connection is borrowed, so the pool counts it active.
			assertEquals(1, ((BasicDataSource) ds).getNumActive());
		}
		try (Connection c = ds.getConnection(); PreparedStatement select = c.prepareStatement("SELECT name FROM item WHERE id = ?")) {
			select.setInt(1, 1);
			ResultSet rs = select.executeQuery();
			assertTrue(rs.next());
			assertEquals("pen", rs.getString(1));
		}
		// Closing returns connections to the pool: none active and one idle after two borrows, so
		// the second borrow reused the first connection.
		assertEquals(0, ((BasicDataSource) ds).getNumActive());
		assertEquals(1, ((BasicDataSource) ds).getNumIdle());
	}

	@Test
	void lookupsOfOneBoundReferenceShareThePool() throws Exception {
		// All five lookups of the same name must return the very same instance.
		DataSource ds = (DataSource) lookup("jdbc-shared", pooled("org.h2.Driver", "jdbc:h2:mem:shared;DB_CLOSE_DELAY=-1"));
		for (int i = 0; i < 5; i++) {
			DataSource again = (DataSource) new InitialContext().lookup("jdbc-shared");
			assertSame(ds, again);
			// Each borrow sees exactly one H2 session, so the shared pool keeps using one physical
			// connection and opens none per lookup.
			try (Connection c = again.getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
			}
		}
	}

	@Test
	void xaBranchesCommitAndRollBack() throws Exception {
		// The reference's class name is the XADataSource implementation that the factory loads and
		// configures with URL and user.
		XADataSource xads = (XADataSource) lookup("jdbc-xa", xa("org.h2.jdbcx.JdbcDataSource", "jdbc:h2:mem:xa;DB_CLOSE_DELAY=-1"));
		XAConnection xac = xads.getXAConnection();
		try {
			Connection c = xac.getConnection();
			// Run outside any branch, so the table exists before both branches.
			c.createStatement().execute("CREATE TABLE account(id INT PRIMARY KEY)");
			XAResource xar = xac.getXAResource();
			runBranch(xar, c, 1, true);
			// Branch 1 is committed and branch 2 rolled back, so only row 1 is left.
			runBranch(xar, c, 2, false);
			ResultSet rs = c.createStatement().executeQuery("SELECT id FROM account ORDER BY id");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertFalse(rs.next());
		} finally {
			xac.close();
		}
	}

	static void runBranch(XAResource xar, Connection c, int id, boolean commit) throws Exception {
		// Each id gives its own global transaction ID byte; the cast wraps at 256, so for example
		// ids 1 and 257 would give the same ID.
		Xid xid = new TestXid(id);
		xar.start(xid, XAResource.TMNOFLAGS);
		try (PreparedStatement insert = c.prepareStatement("INSERT INTO account VALUES (?)")) {
			insert.setInt(1, id);
			insert.executeUpdate();
		}
		// end must come before prepare, commit or rollback; it ends the connection's work on this
		// branch.
		xar.end(xid, XAResource.TMSUCCESS);
		if (commit) {
			// Two-phase completion: prepare must answer XA_OK before commit with onePhase false.
			assertEquals(XAResource.XA_OK, xar.prepare(xid));
			xar.commit(xid, false);
		} else {
			xar.rollback(xid);
		}
	}

	@Test
	void missingDriverOrClassFails() throws Exception {
		// The pooled data source is built even with an unknown driver; the failure comes on the
		// first getConnection, and its message names the driver.
		DataSource ds = (DataSource) lookup("jdbc-nodriver", pooled("org.example.NoDriver", "jdbc:none:x"));
		SQLException ex = assertThrows(SQLException.class, ds::getConnection);
		assertTrue(ex.getMessage().contains("org.example.NoDriver"), ex.getMessage());
		// The XA factory loads its class during lookup, so here the failure is a NamingException
		// whose root cause is ClassNotFoundException.
		NamingException nex = assertThrows(NamingException.class, () -> lookup("jdbc-noclass", xa("org.example.NoXADataSource", "jdbc:none:x")));
		assertTrue(nex.getRootCause() instanceof ClassNotFoundException, String.valueOf(nex.getRootCause()));
	}

	static class TestXid implements Xid {
		final int id;

		TestXid(int id) {
			this.id = id;
		}

		/**
		 * The format ID and the branch qualifier are fixed; only the global transaction ID tells
		 * the branches apart.
		 */
		public int getFormatId() {
			return 1;
		}

		public byte[] getGlobalTransactionId() {
			return new byte[] { (byte) id };
		}

		public byte[] getBranchQualifier() {
			return new byte[] { 1 };
		}
	}
}
