package com.caldavio.http;

/**
 * The <code>UnsupportedAlgorithmException</code> is raised when the Digest
 * class finds a WWW-Authenticate header with an algorithm other than MD5.
 * This digest class only knows MD5.
 */

public class UnsupportedAlgorithmException extends UnsupportedDigestException
{
    /**
     * Blank constructor.
     */
    public UnsupportedAlgorithmException()
    {
        super();
    }

    /**
     * Constructor with an explanatory message included.
     *
     * @param  s    explanatory text
     */
    public UnsupportedAlgorithmException(String s)
    {
        super(s);
    }
}
