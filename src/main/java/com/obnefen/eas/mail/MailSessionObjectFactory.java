/*
 * Builds a javax.mail.Session when JNDI resolves a Reference produced by
 * JavaMailSessionConfig.getReference. It copies the reference's from, user and host values into
 * Properties and creates a Session from them.
 */
package com.obnefen.eas.mail;

import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class MailSessionObjectFactory implements ObjectFactory
{
	static Class javaMailSessionConfigClass;        

	// Loads a class by name, turning a missing class into a NoClassDefFoundError
	private static Class forName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

    public Object getObjectInstance(Object refObject, Name name, Context nameCtx, Hashtable env) throws Exception {
        if (refObject instanceof Reference) {

            Reference ref = (Reference) refObject;

            // Any Reference whose class name is not JavaMailSessionConfig is declined with null.
            // Returning null is how an ObjectFactory tells JNDI it cannot build the object.
            if (!ref.getClassName().equals((javaMailSessionConfigClass!=null?javaMailSessionConfigClass:(javaMailSessionConfigClass = forName("com.obnefen.eas.mail.JavaMailSessionConfig"))).getName())) {
                return null;
            }

            String mailFrom, mailUser, mailHost;
            mailFrom = (String)(ref.get("mail.from")).getContent();
            mailUser = (String)(ref.get("mail.user")).getContent();
            mailHost = (String)(ref.get("mail.host")).getContent();

            Properties properties = new Properties();
            properties.put("mail.from", mailFrom);
            properties.put("mail.user", mailUser);
            properties.put("mail.host", mailHost);

            // getInstance creates a new session each call rather than the shared default one. No
            // authenticator is attached.
            return Session.getInstance(properties, null);
        }

        // Non-Reference inputs are declined the same way.
        return null;

    }
}
