package com.fenlerel.util;

/**
 * The same debug checks as {@link com.fenlerel.debug.Assert}, under the name some files import.
 */
public class Assert extends com.fenlerel.debug.Assert
{
}
