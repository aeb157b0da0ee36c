/*
 * Stand-in (stubs/) for the storage service SDK, whose service can't be had here: a bucket is the
 * folder <java.io.tmpdir>/s3/<bucket>.
 */
package com.amazonaws.services.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AmazonS3Client {
    private final AWSCredentials mCredentials;

    public AmazonS3Client(AWSCredentials credentials) {
        mCredentials = credentials;
    }

    /**
     * Stores a copy of the file as the object key in the bucket.
     * @throws AmazonServiceException when no credentials are given
     * @throws AmazonClientException when the file can't be copied
     */
    public void putObject(String bucketName, String key, File file) {
        if (mCredentials == null || mCredentials.getAWSAccessKeyId() == null) {
            throw new AmazonServiceException("InvalidAccessKeyId", "No credentials for " + bucketName);
        }
        final File object = new File(new File(new File(System.getProperty("java.io.tmpdir"), "s3"), bucketName), key);
        try {
            Files.createDirectories(object.getParentFile().toPath());
            Files.copy(file.toPath(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AmazonClientException("Unable to upload " + file, e);
        }
    }
}
