package com.obnefen.eas.api.clientcontainer;

import java.util.EventObject;

/**
 * Carries a Message from its source to ObnefenAppClientMessageListener.newMessage.
 */
public class MessageEvent extends EventObject
{
    private Message message;

    public MessageEvent(Object source, Message message)
    {
        super(source);
        this.message = message;
    }

    public Message getMessage()
    {
        return message;
    }
}
