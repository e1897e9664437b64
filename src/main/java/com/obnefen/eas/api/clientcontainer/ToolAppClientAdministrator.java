package com.obnefen.eas.api.clientcontainer;

/**
 * A Message published here with no receivers is a broadcast to all clients.
 */
public interface ToolAppClientAdministrator
{
    /**
     * Method list the all client names that has active listeners on this endpoint
     */
    public ApplicationClientStat[] listClients();

    /**
     * Method publish a message from this server
     */
    public void publishMessage(Message msg);
}
