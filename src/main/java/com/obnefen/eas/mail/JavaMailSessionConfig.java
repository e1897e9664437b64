/*
 * Holds the sender address, user name and mail host for a JavaMail session. getMailProperties
 * turns them into a Properties object. getReference turns them into a JNDI Reference that names
 * MailSessionObjectFactory, so looking up a bound instance yields a Session built from the same
 * three values.
 */
package com.obnefen.eas.mail;

import java.io.Serializable;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

public class JavaMailSessionConfig implements Referenceable, Serializable
{
	private String username = "";
	private String mailFrom = "";
	private String mailHost = "";

	/**
	 * These keys must match the literal names that MailSessionObjectFactory reads back from the
	 * reference. They are also standard JavaMail property names.
	 */
	private static String MAIL_FROM = "mail.from";
	private static String MAIL_USER = "mail.user";
	private static String MAIL_HOST = "mail.host";

	/**
	 * Values are stored exactly as passed, so a caller can replace the empty-string defaults with
	 * null.
	 */
	public JavaMailSessionConfig(String username, String mailFrom, String mailHost) {
		this.username = username;
		this.mailFrom = mailFrom;
		this.mailHost = mailHost;
	}

	public String getUsername()
	{
		return username;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public String getMailHost()
	{
		return mailHost;
	}

	public Properties getMailProperties()
	{
		Properties mailProperties = new Properties();
		mailProperties.put(MAIL_FROM, getMailFrom());
		mailProperties.put(MAIL_USER, getUsername());
		mailProperties.put(MAIL_HOST, getMailHost());
		return mailProperties;
	}

	public Reference getReference() throws NamingException {
		// The reference records this class's name, which the factory checks before building
		// anything. It also records the factory's class name. The null factory location means the
		// factory must be found on the classpath.
		Reference ref = new Reference(
				getClass().getName(),
				(mailSessionFactoryClass!=null?mailSessionFactoryClass:(mailSessionFactoryClass = forName("com.obnefen.eas.mail.MailSessionObjectFactory"))).getName(),
				null);
		ref.add(new StringRefAddr(MAIL_FROM, getMailFrom()));
		ref.add(new StringRefAddr(MAIL_USER, getUsername()));
		ref.add(new StringRefAddr(MAIL_HOST, getMailHost()));
		return ref;
	}
	
	/**
	 * Resolved on the first getReference call and reused afterwards.
	 */
	static Class mailSessionFactoryClass;

	// Loads a class by name, turning a missing class into a NoClassDefFoundError
	private static Class forName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
