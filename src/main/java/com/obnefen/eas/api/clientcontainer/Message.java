package com.obnefen.eas.api.clientcontainer;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Receivers is a set of client names. An empty set means the message is broadcast to every client.
 */
public class Message implements Serializable
{

    public static final String STOP_CLIENT_MESSAGE = "STOP_CLIENT";

    public static final String RESTART_CLIENT_MESSAGE = "RESTART_CLIENT";
    public static final String SERVER_UNAVAILABLE = "SERVER_UNAVAILABLE";
    public static final String SERVER_AVAILABLE = "SERVER_AVAILABLE";

    public static final boolean SYSTEM_MESSAGE = true;
    public static final boolean NON_SYSTEM_MESSAGE = false;

    private boolean isSystemMessage = false;
    private String subject;
    private String body;
    /**
     * Duplicate names collapse because this is a set. The set stays empty, and the message is a
     * broadcast, unless receivers are added.
     */
    private Set receivers = new HashSet();

    /**
     * @param isSystemMessage indicates whether this is a system message or not.
     */
    public Message(boolean isSystemMessage)
    {
        this(isSystemMessage, null, null, null);
    }

    /**
     * @param isSystemMessage indicates whether this is a system message or not.
     * @param subject is the subject of this message - a system message must have subject != null
     */
    public Message(boolean isSystemMessage, String subject)
    {
        this(isSystemMessage, subject, null, null);
    }

    /**
     * @param isSystemMessage indicates whether this is a system message or not.
     * @param subject is the subject of this message - a system message must have subject != null
     * @param body is the body of this message
     */
    public Message(boolean isSystemMessage, String subject, String body)
    {
        this(isSystemMessage, subject, body, null);
    }

    /**
     * @param isSystemMessage indicates whether this is a system message or not.
     * @param subject is the subject of this message - a system message must have subject != null
     * @param body is the body of this message
     * @param receiver a comma separated String of client names this messages is intended for
     */
    public Message(boolean isSystemMessage, String subject, String body, String receiver)
    {
        this.isSystemMessage = isSystemMessage;
        this.subject = subject;
        this.body = body;
        // A null receiver string leaves the message as a broadcast. Tokens are trimmed, so "a, b"
        // gives "a" and "b", and "a,,b" yields no empty entry. A blank token such as " " in "a,
        // ,b" becomes the empty name.
        if (receiver != null) {
        	StringTokenizer tokenizer = new StringTokenizer(receiver, ",");
        	while(tokenizer.hasMoreTokens())
        	{
        		String token = tokenizer.nextToken();
        		token = token.trim();
        		receivers.add(token);
        	}
        }
    }
    
    public boolean isSystemMessage()
    {
        return isSystemMessage;
    }

    public String getBody()
    {
        return body;
    }
    
    public String getSubject()
    {
        return subject;
    }

    public void setBody(String s)
    {
        body = s;
    }

    public void setSubject(String s)
    {
        subject = s;
    }
    
    /**
     * Returns a new array each call. Its order follows the HashSet, so it is unspecified.
     */
    public String[] getReceivers() {
    	String[] returnValues = new String[receivers.size()]; 
    	receivers.toArray(returnValues);
    	return returnValues;
    }

    /**
     * The name is stored as given, without trimming. Adding a name to a broadcast message turns it
     * into a targeted one.
     */
    public void addReceiver(String receiver) {
    	receivers.add(receiver);
    }

    public boolean isBroadcastMessage() {
    	if (receivers.size() == 0)
    		return true;
    	return false;
    }
    
    /**
     * This is an exact, case-sensitive match. It is always false for a broadcast message, so
     * isBroadcastMessage is tested separately.
     */
    public boolean isClientReceiver (String appClientName)
    {
    	return (receivers.contains(appClientName));
    }	
}
