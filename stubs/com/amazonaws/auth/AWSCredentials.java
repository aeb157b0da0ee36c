/*
 * Stand-in (stubs/) for the storage service SDK, whose service can't be had here: a bucket is the
 * folder <java.io.tmpdir>/s3/<bucket>.
 */
package com.amazonaws.auth;

public interface AWSCredentials {
    String getAWSAccessKeyId();
}
