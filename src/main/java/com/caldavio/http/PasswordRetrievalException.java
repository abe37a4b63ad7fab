package com.caldavio.http;

/**
 * The <code>PasswordRetrievalException</code> identifies a case other
 * than bad authorization, such as a failure to retrieve a password.
 */

public class PasswordRetrievalException extends Exception
{
    Throwable m_exc = null;

    /**
     * Blank constructor.
     */
    public PasswordRetrievalException()
    {
        super();
    }

    /**
     * Constructor with explanatory text.
     *
     * @param  s    text
     */
    public PasswordRetrievalException(String s)
    {
        super(s);
    }

    /**
     * Constructor with another exception passed in, either as the main thing
     * or saved for later.
     *
     * @param  exc  other exception (e.g. SQLException)
     */
    public PasswordRetrievalException(Throwable exc)
    {
        m_exc = exc;
    }

    /**
     * Constructor with explanatory text and another exception passed in (e.g.
     * SQLException).
     *
     * @param  text
     *              explanatory text
     * @param  exc
     *              main exception or secondary
     */
    public PasswordRetrievalException(String text, Throwable exc)
    {
        super(text);
        m_exc = exc;
    }

    /**
     * Returns the <code>Throwable</code>, whether it is main exception or a
     * secondary one.  Use <code>printStackTrace</code> on it to get its stack
     * trace.
     *
     * @return  exception reference
     */
    public Throwable getException()
    {
        return m_exc;
    }
}
