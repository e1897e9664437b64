/*
 * STAND-IN, for tests and runs only: the server's remote sign-in is not part of this code. It
 * checks users as the KernelEASLoginModule stand-in does.
 */
package com.obnefen.eas.security.auth.module;

public class KernelEASRemoteLoginModule extends KernelEASLoginModule {
}
