/*
 * Stand-in (stubs/) for the storage service SDK, whose service can't be had here: a bucket is the
 * folder <java.io.tmpdir>/s3/<bucket>.
 */
package com.amazonaws.auth;

/** Temporary credentials; the local bucket checks only the access key. */
public class BasicSessionCredentials implements AWSCredentials {
    private final String mAccessKey;

    public BasicSessionCredentials(String accessKey, String secretKey, String sessionToken) {
        mAccessKey = accessKey;
    }

    @Override
    public String getAWSAccessKeyId() {
        return mAccessKey;
    }
}
