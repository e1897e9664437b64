package com.obnefen.eas.jms;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

/**
 * Identity is kind, temporariness and name. The JNDI name and consumers are transient and play no
 * part in equals.
 */
public abstract class DestinationImpl
	implements Destination, Comparable, Serializable, Referenceable
{
	private static final long serialVersionUID = 7001L;

	protected String name;

	/**
	 * Not serialized, so a deserialized copy has a null JNDI name until setJndiName is called.
	 */
	transient String jndiName;

	static final boolean TOPIC_KIND = true;
	static final boolean QUEUE_KIND = false;

	final boolean kind;

	final boolean isTemporary;

	/**
	 * Created lazily, and only for temporary destinations. Being transient, a deserialized copy
	 * starts with no consumers.
	 */
	transient Set consumers;

	public String toString()
	{
		return ((isTemporary ? "Temporary" : "") + (kind ? "Topic" : "Queue") + ":" + name);
	}

	public void registerConsumer(Object consumer)
	{
		// Consumers are tracked only for temporary destinations. For any other destination the set
		// is never created and hasConsumers stays false.
		if (!isTemporary()) {
			return;
		}

		if (consumers == null) {
			consumers = new HashSet(3);
		}
		consumers.add(consumer);
	}

	/**
	 * Deregister a consumer. This can be done by closing a
	 * MessageConsumer.
	 */
	public void deregisterConsumer(Object consumer)
	{
		if (consumers != null) {
			consumers.remove(consumer);
		}
	}

	protected boolean hasConsumers()
	{
		return (consumers != null && !consumers.isEmpty());
	}

    /**
	 * Returns the name of this <code>DestinationImpl</code>.
	 */
    public String getName()
	{
		return name;
	}

	/**
	 * Returns this destination's JNDI name. May be null.
	 * This can be the case if the DestinationImpl
	 * instance has been constructed directly by the application.
	 */
	public String getJndiName()
	{
		return jndiName;
	}

	/**
	 * Set this destination's JNDI name. This should be set on an instance
	 * of this DestinationImpl obtained via a jndi lookup.
	 */
	public void setJndiName(String jndiName)
	{
		this.jndiName = jndiName;
	}

	public boolean isTopic()
	{
		return (kind == TOPIC_KIND);
	}

	public boolean isQueue()
	{
		return (kind == QUEUE_KIND);
	}

	/**
	 * Is this destination temporary?
	 *
	 * It is temporary if it has been constructed by dynamically
	 * creating a temporary queue/topic using the name of a predefined
	 * queue/topic.
	 */
	public boolean isTemporary()
	{
		return isTemporary;
	}

	protected DestinationImpl(String dest, boolean kind, boolean temp)
	{
		// The name must not be null, because equals, hashCode and compareTo all dereference it.
		if (dest == null) {
			throw new NullPointerException("null destination name");
		}

		this.name = dest;
		this.kind = kind;
		this.isTemporary = temp;
	}

	public boolean equals(Object other)
	{
		if (other == null || !(other instanceof DestinationImpl)) {
			return false;
		} else {
			DestinationImpl dest = (DestinationImpl) other;
			// A queue and a topic with the same name are not equal, nor are a temporary and a
			// permanent destination with the same name.
			return (isTopic() == dest.isTopic() &&
					isTemporary() == dest.isTemporary() &&
					getName().equals(dest.getName()));
		}
	}

	/**
	 * Uses the name only. Equal destinations always share a name, so this agrees with equals.
	 */
	public int hashCode()
	{
		return name.hashCode();
	}

	/**
	 * Orders by name alone, ignoring kind and temporariness. A non-DestinationImpl argument throws
	 * ClassCastException.
	 */
	public int compareTo(Object other)
	{
		DestinationImpl dest = (DestinationImpl) other;
		return name.compareTo(dest.name);
	}

	/**
	 * Check whether this destination is valid for consumption on
	 * the given connection, specifically checking whether
	 * a queue is local to that connection, i.e. there is no
	 * session to any of the queue hosts.
	 * Default impl returns true.
	 */
	public boolean isValidForConsumption(Connection conn)
	{
		return true;
	}

	/**
	 * Check whether this destination is valid for production on
	 * the given connection, specifically checking whether
	 * a queue is local to that connection, i.e. there is no
	 * session to any of the queue hosts.
	 * Default impl returns true.
	 */
	public boolean isValidForProduction(Connection conn)
	{
		return true;
	}

	/**
	 * Create a Reference to this Destination.
	 */
	public abstract Reference getReference()
		throws NamingException;
}
