/*
 * Declares no members, so all behaviour comes from AbstractCorbaURLContextFactory.
 */
package com.obnefen.eas.naming.protocol.corbaname;

import com.obnefen.eas.naming.AbstractCorbaURLContextFactory;

public class corbanameURLContextFactory extends AbstractCorbaURLContextFactory {
}
