package com.obnefen.eas.api.rmi;

import java.rmi.MarshalException;

/**
 * Thrown if remote invocation failed due to serialization or deserialization
 * errors.
 */
public class RemoteInvocationFailedException extends MarshalException
{
	public RemoteInvocationFailedException(String s)
	{
		super(s);
	}

	/**
	 * The cause is kept as the detail exception, so the underlying serialization failure remains
	 * visible to callers.
	 */
	public RemoteInvocationFailedException(String s, Exception ex)
	{
		super(s, ex);
	}
}
