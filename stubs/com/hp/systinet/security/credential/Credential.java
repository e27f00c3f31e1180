/*
 * Stand-in for the platform's stored credential, which no registry serves.
 */
package com.hp.systinet.security.credential;

/**
 * A stored user name and password.
 */
public class Credential {

    private final String userName;
    private final String password;

    /**
     * Creates a credential.
     *
     * @param userName user name
     * @param password password
     */
    public Credential(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * @return user name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return password
     */
    public String getPassword() {
        return password;
    }
}
