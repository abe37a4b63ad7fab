package com.caldavio.http;

/**
 * The <code>BadAuthorizationException</code> is raised when the authorization
 * header does not conform to the HTTP RFC.
 */

public class BadAuthorizationException extends Exception
{
    /**
     * Blank constructor.
     */
    public BadAuthorizationException()
    {
        super();
    }

    /**
     * Constructor with an explanatory message included.
     *
     * @param s  explanatory text
     */
    public BadAuthorizationException(String s)
    {
        super(s);
    }
}
