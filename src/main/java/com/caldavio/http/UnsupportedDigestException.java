package com.caldavio.http;

/**
 * The <code>UnsupportedDigestException</code> is the base class for
 * unsupported parameters in a WWW-Authenticate header.
 */

public class UnsupportedDigestException extends Exception
{
    /**
     * Blank constructor.
     */
    public UnsupportedDigestException()
    {
        super();
    }

    /**
     * Constructor with an explanatory message included.
     *
     * @param  s    explanatory text
     */
    public UnsupportedDigestException(String s)
    {
        super(s);
    }
}
