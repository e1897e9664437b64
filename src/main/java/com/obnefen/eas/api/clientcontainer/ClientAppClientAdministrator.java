package com.obnefen.eas.api.clientcontainer;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interfaces is intended for remote Clients, wishing to use the polling method
 * of notification instead of the listener approach normally preferred
 */
public interface ClientAppClientAdministrator extends Remote {

    /**
     * @param clientName of the client trying to connect
     * @return a list of messages on the server that concerns the client
     */
    public Message[] checkForNewMessages(String clientName, boolean markAsSeen) throws RemoteException;


    /**
     * Marks the client as disconnected
     * @param who is the name of the client to disconnect.
     */
    public void disconnectClient(String who) throws RemoteException;
}
