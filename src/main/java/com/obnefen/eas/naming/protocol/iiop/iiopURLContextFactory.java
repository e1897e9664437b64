/*
 * Declares no members, so all behaviour comes from AbstractCorbaURLContextFactory.
 */
package com.obnefen.eas.naming.protocol.iiop;

import com.obnefen.eas.naming.AbstractCorbaURLContextFactory;

public class iiopURLContextFactory extends AbstractCorbaURLContextFactory {
}
