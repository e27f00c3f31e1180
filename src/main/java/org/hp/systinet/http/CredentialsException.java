package org.hp.systinet.http;

import java.net.URI;

/**
 * No credentials are left to authenticate a request with.
 */
public class CredentialsException extends Exception {

    private static final long serialVersionUID = 2912475602186113493L;

    /**
     * Why no credentials are left.
     */
    public enum ErrorCode {
        /** No credentials were given and there is no credential store. */
        NO_CREDENTIALS,
        /** All credentials tried were refused. */
        WRONG_CREDENTIALS,
        /** The credential store is disabled. */
        CREDENTIAL_STORE_DISABLED,
        /** The credential store holds nothing for the URL. */
        NO_STORED_CREDENTIALS
    }

    private final ErrorCode errorCode;

    /**
     * Creates a new exception.
     *
     * @param uri URI of the request
     * @param realm authentication realm
     * @param errorCode why no credentials are left
     */
    public CredentialsException(URI uri, String realm, ErrorCode errorCode) {
        super(errorCode + ": " + URLHelper.hidePassword(uri.toString()) + ", realm '" + realm + '\'');
        this.errorCode = errorCode;
    }

    /**
     * Gets why no credentials are left.
     *
     * @return error code
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
