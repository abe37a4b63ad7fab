package com.caldavio.http;

/**
 * The <code>UnsupportedQOPException</code> is raised when the Digest class
 * finds a WWW-Authenticate header with a quality-of-protection other than
 * auth.  This digest class only knows auth.
 */

public class UnsupportedQOPException extends UnsupportedDigestException
{
    /**
     * Blank constructor.
     */
    public UnsupportedQOPException()
    {
        super();
    }

    /**
     * Constructor with an explanatory message included.
     *
     * @param  s    explanatory text
     */
    public UnsupportedQOPException(String s)
    {
        super(s);
    }
}
