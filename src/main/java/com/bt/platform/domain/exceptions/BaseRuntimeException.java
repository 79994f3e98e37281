package com.bt.platform.domain.exceptions;

/**
 * Unchecked exception carrying an error code beside its message.
 */
public class BaseRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final String code;

	public BaseRuntimeException(String code, String message)
	{
		super(message);
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
