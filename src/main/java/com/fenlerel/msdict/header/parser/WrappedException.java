/*
 * Carries a MappingException inside an unchecked RuntimeException; throwCause rethrows the stored
 * exception itself.
 */
package com.fenlerel.msdict.header.parser;

import com.fenlerel.msdict.header.MappingException;

class WrappedException extends RuntimeException {
    public WrappedException(MappingException innerException)
    {
        cause = innerException;
    }

    void throwCause() throws MappingException
    {
        // A null cause here raises NullPointerException instead.
        throw cause;
    }

    protected MappingException cause;
}
