// Stand-in for the host platform: an error with its code; the message is formatted with the args.
package kd.bos.exception;

public class KDException extends RuntimeException {

	private final ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		super(String.format(errorCode.getMessage(), args));
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
