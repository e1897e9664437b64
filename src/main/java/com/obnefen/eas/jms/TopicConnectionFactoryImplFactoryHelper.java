package com.obnefen.eas.jms;

/**
 * The same connection factory serves topics: the broker is named by the Reference's "brokerURL"
 * address.
 */
public class TopicConnectionFactoryImplFactoryHelper
	extends QueueConnectionFactoryImplFactoryHelper
{
}
