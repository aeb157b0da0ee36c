/*
 * Uploads one file to an S3 bucket in the background, keyed by its file name, with the given
 * credentials. The result then deletes the local file and tells the listener whether that deletion
 * succeeded. The background step returns the path on success. It returns null when cancelled, when
 * the file is missing, or when the S3 client reports a service or client error.
 */
package com.amazon.horizon.android.sensorsourcing.lib.transport;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;

public class UploadFileTask extends AsyncTask<String, Void, String> {
    private static final String TAG = UploadFileTask.class.getName();
    private static final String BUCKET_NAME = "horizon-trails";

    public interface IResultListener {
        void done(boolean result);
    }

    private final AWSCredentials mCredentials;
    private final IResultListener mResultListener;

    public UploadFileTask(final AWSCredentials credentials,
                          final IResultListener resultListener) {
        mCredentials = credentials;
        mResultListener = resultListener;
    }

    @Override
    protected String doInBackground(String... params) {
        final AmazonS3Client s3 = new AmazonS3Client(mCredentials);
        final String filePath = params[0];

        if (!isCancelled()) {
            final File fileToUpload = new File(filePath);

            if (!fileToUpload.exists()) {
                // Okay.  We've lost a file for some reason.
                Log.i(TAG, "File does not exist");
                return null;
            }

            try {
                // The key is only the file name, so files with equal names from different
                // directories map to the same object.
                s3.putObject(BUCKET_NAME, fileToUpload.getName(), fileToUpload);
                return filePath;
            } catch (AmazonServiceException ase) {
                Log.w(TAG, ase.getErrorCode());
            } catch (AmazonClientException ace) {
                Log.w(TAG, ace.getMessage());
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(final String filePath) {
        // A cancelled task never calls its listener.
        if (!isCancelled()) {
            boolean result = false;

            // A null path means the upload did not happen, so the listener gets false and the file
            // is kept.
            if (filePath != null && !filePath.isEmpty()) {
                File uploadedFile = new File(filePath);
                result = uploadedFile.delete();
            }

            if (mResultListener != null) {
                mResultListener.done(result);
            }
        }
    }

}
