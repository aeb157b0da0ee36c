/*
 * Stand-in (stubs/) for the storage service SDK, whose service can't be had here: a bucket is the
 * folder <java.io.tmpdir>/s3/<bucket>.
 */
package com.amazonaws;

/** A request that the service refused, with the service's error code. */
public class AmazonServiceException extends AmazonClientException {
    private final String mErrorCode;

    public AmazonServiceException(String errorCode, String message) {
        super(message, null);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
