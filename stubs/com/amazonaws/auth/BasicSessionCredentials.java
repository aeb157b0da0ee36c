/*
 * Stand-in (stubs/) for the storage service SDK, whose service can't be had here: a bucket is the
 * folder <java.io.tmpdir>/s3/<bucket>.
 */
package com.amazonaws.auth;

/** Temporary credentials: access key, secret key and session token. */
public class BasicSessionCredentials implements AWSCredentials {
    private final String mAccessKey;
    private final String mSecretKey;
    private final String mSessionToken;

    public BasicSessionCredentials(String accessKey, String secretKey, String sessionToken) {
        mAccessKey = accessKey;
        mSecretKey = secretKey;
        mSessionToken = sessionToken;
    }

    @Override
    public String getAWSAccessKeyId() {
        return mAccessKey;
    }

    @Override
    public String getAWSSecretKey() {
        return mSecretKey;
    }

    public String getSessionToken() {
        return mSessionToken;
    }
}
