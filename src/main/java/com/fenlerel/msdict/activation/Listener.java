package com.fenlerel.msdict.activation;

/**
 * Told the licence server's answer to a VoucherVerifier request: the result code (0 accepted) or
 * the error that kept the answer from arriving.
 */
public interface Listener {
    void onResult(int result);

    void onError(Throwable error);
}
