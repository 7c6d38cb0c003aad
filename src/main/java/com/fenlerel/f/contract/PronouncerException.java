package com.fenlerel.f.contract;

/**
 * Error of the pronunciation framework. The code tells what failed: 1 no sink, 2 no pronouncer or
 * dictionary, 3 input or output, 4 bad content type or close error, 6 bad word list version, 8
 * error text sent by the server.
 */
public class PronouncerException extends Exception {

	private static final long serialVersionUID = 1L;

	protected int errorCode;

	public PronouncerException(int code) {
		super("Pronouncer error " + code);
		this.errorCode = code;
	}

	public PronouncerException(int code, String message) {
		super(message);
		this.errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
