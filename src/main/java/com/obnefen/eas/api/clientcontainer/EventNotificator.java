package com.obnefen.eas.api.clientcontainer;

/**
 * Every client must (at some point) set its name using the setName
 * method. A client that wishes to remain active must also,
 * at regular intervals, call
 * the iAmActive method, in order not to be considered timed out.
 * A client that wishes to be notified of new messages should
 * register a listener using the registerListener method.
 */
public interface EventNotificator
{
    /**
     * This is the lookup name for this interface. Renaming it strands any client that still looks
     * it up by the old string.
     */
    public static final String JNDI_NAME = "EventNotificator";

    /**
     * Used by clients to inform the Container, that the client is still alive
     */
    public void iAmActive();

    /**
     * This method sets the name of the application client
     */
    public void setName(String name);

    /**
     * This method registers a new listener
     */
    public void registerListener(ObnefenAppClientMessageListener listener);

    /**
     * This method unregisters a listener
     */
    public void unregisterListener(ObnefenAppClientMessageListener listener);
}
