package com.dranodor.core.lpb.structures;

/**
 * The error that the bank page reports through the WebView interface.
 */
public class LpbError {
	public int ErrorCode;
	public String ErrorMessage;

	@Override
	public String toString() {
		return ErrorCode + " - " + ErrorMessage;
	}
}
