/*
 * Declares no members, so all behaviour comes from AbstractCorbaURLContextFactory.
 */
package com.obnefen.eas.naming.protocol.corbaloc;

import com.obnefen.eas.naming.AbstractCorbaURLContextFactory;

public class corbalocURLContextFactory extends AbstractCorbaURLContextFactory {
}
