package com.caldavio.http;

/**
 * The <code>PasswordRetriever</code> interface supplies the password for a
 * user name during authorization checks.
 */

public interface PasswordRetriever
{
    /**
     * <code>getPassword</code> should return the password for the given
     * user, or null if it is unknown.
     *
     * @param  owner    the user name
     * @return          the password of the user
     * @exception
     *              PasswordRetrievalException
     *              the password could not be retrieved
     */
    public String getPassword(String owner)
        throws PasswordRetrievalException;
}
