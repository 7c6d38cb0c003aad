/*
 * Unchecked exception carrying a numeric error code for decoding failures.
 */
package com.fenlerel.drawing;

public class CodecException extends RuntimeException {

    public int errorCode;

    public CodecException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }
}
