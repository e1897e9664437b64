package com.obnefen.eas.api.cluster;

/**
 * This interface makes information about a server accesible
 * to the call router. See <code>Server</code>.
 */
public interface ServerInfo
{
    /**
     * <code>Server</code> belongs to a <code>Domain</code>.
     * Servers need to be known by the router, in order for it to select
     * optimal <code>CallProfile</code>s, 
     * based on domain membership etc.
     */
    public String getDomainName();
    
    /**
     * The router receives this information as the originator argument of CallRouter.selectProfile.
     */
    public String getServerName();
    
    /**
     * Returns a number which indicate the load on the server. 
     * Such loadfactor must maintain it self by runtime.
     */
    public int getLoadFactor();
}
