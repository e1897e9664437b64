/*
 * Describes one call target: its server, host, port and connection flags.
 */
package com.obnefen.eas.api.cluster;

public interface CallProfile
{
    public ServerInfo getServerInfo();

    public String getHostName();

    public int getPort();

    public boolean isLocal();

    public boolean isConnected();

    public boolean isSecure();
}
