/*
 * Uploads finished files from the engine's output directory, one at a time. start watches for
 * files moved into the directory, queues the non-hidden files already there, and posts an upload
 * message. Observer events and successful uploads post the same message to a handler on the
 * context's looper, where uploadFiles takes the next path from the shared queue. Each upload
 * builds session credentials from the stored configuration. An invalid configuration sends the
 * engine back to the credentials state. A failed upload ends the chain until another message
 * arrives.
 */
package com.amazon.horizon.android.sensorsourcing.lib.transport;

import android.os.AsyncTask;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amazon.horizon.android.sensorsourcing.lib.transport.configuration.Configuration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TransportFilesState implements TransportEngine.State {
    private static final String TAG = TransportFilesState.class.getName();
    private final static int MSG_UPLOAD_FILE = 0;

    private final TransportEngine mEngine;
    /**
     * Filled from the observer's thread as well as the looper's.
     */
    private final Queue<String> mFilesToUpload;
    private SourceDirObserver mDirObserver;
    private UploadFileTask mUploadTask;
    private final UploadFileTaskCreator mUploadTaskCreator;

    private final Handler mHandler;

    private class SourceDirObserver extends FileObserver {
        public SourceDirObserver(final String path, int mask) {
            super(path, mask);
        }

        @Override
        public void onEvent(int event, final String path) {
            Log.i(TAG, String.format("File %s added.", path));
            enqueueFile(path);
            mHandler.sendEmptyMessage(MSG_UPLOAD_FILE);
        }
    }

    public static class UploadFileTaskCreator {
        public UploadFileTask createInstance(final AWSCredentials credentials,
                                             final UploadFileTask.IResultListener resultListener) {
            return new UploadFileTask(credentials, resultListener);
        }
    }

    public TransportFilesState(final TransportEngine engine) {
        this(engine, new UploadFileTaskCreator());
    }

    public TransportFilesState(final TransportEngine engine, final UploadFileTaskCreator uploadTaskCreator) {
        // uploadFiles always runs on this looper's thread, however the message was posted.
        mHandler = new Handler(engine.getCtx().getAndroidLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean retval = false;
                if (msg.what == MSG_UPLOAD_FILE) {
                    uploadFiles();
                    retval = true;
                }

                return retval;
            }
        });
        mUploadTaskCreator = uploadTaskCreator;
        mFilesToUpload = new ConcurrentLinkedQueue<>();
        mEngine = engine;

        // Files are renamed into the directory once complete.
        mDirObserver = new SourceDirObserver(engine.getOutputDir().getAbsolutePath(), FileObserver.MOVED_TO);
        mUploadTask = null;
    }

    @Override
    public void start() {
        Log.d(TAG, "Start TransportFilesState.");
        // Watching starts before the existing files are listed, so no file arriving in between is
        // missed.
        mDirObserver.startWatching();
        enqueueExistingFiles();
        // This posts a message even when nothing was queued; uploadFiles then returns at once.
        mHandler.sendEmptyMessage(MSG_UPLOAD_FILE);
    }

    @Override
    public void cancel() {
        Log.d(TAG, "Cancelling TransportFileState.");

        if (mDirObserver != null) { mDirObserver.stopWatching(); }
        if (mUploadTask != null) { mUploadTask.cancel(true); }

        // Clears pending upload messages. The queue itself is left as it is.
        mHandler.removeMessages(MSG_UPLOAD_FILE);
    }

    @Override
    public TransportEngine.EngineState type() {
        return TransportEngine.EngineState.TransportFilesState;
    }

    private void enqueueExistingFiles() {
        final File outputDir = mEngine.getOutputDir();
        if (!outputDir.isDirectory() || !outputDir.exists()) {
            return;
        }

        for (final File pendingFile : outputDir.listFiles()) {
            // Hidden temporary file.
            if (!pendingFile.getName().startsWith(".")) {
                enqueueFile(pendingFile);
            }
        }
    }

    /**
     * Synchronized so the contains check and the add happen together when the observer thread and
     * the looper thread both queue paths.
     */
    private synchronized void enqueueFile(final File file) {
        // A file moved in between startWatching and the listing is reported by both: queue it once.
        if (!mFilesToUpload.contains(file.getAbsolutePath())) {
            mFilesToUpload.add(file.getAbsolutePath());
        }
    }

    private void enqueueFile(final String path) {
        File outputDir = mEngine.getOutputDir();
        // Turns the observer's relative name into an absolute path, so it matches paths queued
        // from the directory listing.
        File fileToUpload = new File(outputDir, path);
        enqueueFile(fileToUpload);
    }

    private void uploadFiles() {
        Log.d(TAG, "UploadFile");

        if (!mFilesToUpload.isEmpty()) {
            // The configuration is read again on each pass, so credentials stored by the
            // credentials state are picked up.
            final Configuration configuration = getConfiguration();
            if (!Configuration.isValid(configuration)) {
                // The queue stays filled. The credentials state later builds a new
                // TransportFilesState, which lists the directory again.
                transitionState();
            } else {
                final AWSCredentials credentials = new BasicSessionCredentials(
                        configuration.getAwsAccessKeyId(),
                        configuration.getAwsAccessKeySecret(),
                        configuration.getAwsSessionToken());

                if (!mFilesToUpload.isEmpty()) {
                    // A pending or running task leaves every path queued; when that task succeeds,
                    // its callback posts the next message.
                    if (null == mUploadTask || mUploadTask.getStatus() == AsyncTask.Status.FINISHED) {
                        String top = mFilesToUpload.remove();
                        mUploadTask = mUploadTaskCreator.createInstance(credentials, new UploadFileTask.IResultListener() {
                            @Override
                            public void done(boolean result) {
                                Log.d(TAG, "UploadTask done. Result : " + String.valueOf(result));
                                // On failure the path has already left the queue and the file
                                // stays on disk. It is queued again only when a later start lists
                                // the directory.
                                if (result) {
                                    mHandler.sendEmptyMessage(MSG_UPLOAD_FILE);
                                }
                            }
                        });
                        mUploadTask.execute(top);
                    } else {
                        Log.d(TAG, "Another upload in progress.");
                    }
                }
            }
        }
    }

    private void transitionState() {
        mEngine.transitionTo(TransportEngine.EngineState.GetCredentialsState);
    }

    private Configuration getConfiguration() {
        return Configuration.fromSharedPreferences(mEngine.getSharedPreferences());
    }
}
