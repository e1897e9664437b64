package com.obnefen.eas.api.clientcontainer;

/**
 * Added through EventNotificator.registerListener and removed through unregisterListener.
 */
public interface ObnefenAppClientMessageListener {

    /**
     * This method is called, whenever a new message has been received
     */
    public void newMessage(MessageEvent event);
}
