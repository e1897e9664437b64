/*
 * Reuses the delegating constructor and adds a createContext hook that returns a JavaCompContext
 * for the given id.
 */
package com.obnefen.eas.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

public class JavaCompContextFactory extends DefaultInitialContextFactory {
    
    protected Context createContext(NamingManager nm, String id, Hashtable env)
    throws NamingException
    {
        return new JavaCompContext(nm, id, env);
    }
}
