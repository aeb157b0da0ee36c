/*
 * Splits a character stream into zip files in one directory and counts each newline as one record.
 * Writes go into a hidden temporary zip. Its single entry is named from the UTC time and a file
 * counter when the zip is opened. When a later write finds the record limit reached, or on close,
 * the entry is finished and the temporary file is renamed to that name plus ".zip". Each public
 * method locks the instance, which guards the shared counters and streams.
 */
package com.amazon.horizon.android.sensorsourcing.lib.transport;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApportioningWriter extends Writer {
    private static final String FINAL_FILE_FORMAT = "horizon-%04d.%02d.%02d-%02d%02d%02d.%d.txt";
    private static final String TMP_FILE_PREFIX = ".horizon.txt";

    private final int mMaxRecordsPerFile;
    private final File mDirectory;
    private File mTmpFile;
    private String mNextFileName;
    private int mRecordCount;
    private int mFileCount;
    private OutputStreamWriter mOutputStreamWriter;
    private ZipOutputStream mZipOutputStream;

    public ApportioningWriter(final File directory, final int maxRecordsPerFile) {
        if (null == directory) {
            throw new IllegalArgumentException("Directory should not be null!");
        }

        if (maxRecordsPerFile <= 0) {
            throw new IllegalArgumentException("Max records per file must be at-least 1!");
        }

        mMaxRecordsPerFile = maxRecordsPerFile;
        mDirectory = directory;
        mTmpFile = null;
        mNextFileName = null;
        mRecordCount = 0;
        mFileCount = 0;

    }

    /**
     * Finishes the zip entry and renames the temporary file to its final name. Without an open
     * temporary file (nothing written since the last close) there is nothing to do.
     */
    public void close() throws IOException {
        synchronized (this) {
            if (null != mTmpFile) {
                renameFile();
                mTmpFile = null;
                mRecordCount = 0;
            }
        }
    }

    public void flush() throws IOException {
        synchronized (this) {
            if (null != mTmpFile) {
                mOutputStreamWriter.flush();
            }
        }
    }

    public void write(final char[] buf,
                      final int offset,
                      final int count) throws IOException {
        synchronized (this) {
            if (null == mTmpFile) {
                createTmpFile();
            }

            // The limit is checked before the new text is counted. With a limit of 2 and one write
            // holding three newlines, all three records land in the current file, and the next
            // write starts a new file.
            if (mRecordCount >= mMaxRecordsPerFile) {
                renameFile();
                createTmpFile();
                mRecordCount = 0;
            }

            // A write without a newline adds no record, so a record split across writes is counted
            // once, when its newline arrives.
            for (int i = offset; i < offset + count; i++) {
                if (buf[i] == '\n') {
                    mRecordCount++;
                }
            }

            mOutputStreamWriter.write(buf, offset, count);
        }
    }

    private void createTmpFile() throws IOException {

        // mkdir returns false when the directory already exists, so an error is raised only if
        // there is also no directory afterwards.
        if (!mDirectory.mkdir() && !mDirectory.isDirectory()) {
            throw new IOException("Directory Non-existent or Cannot create output Directory.");
        }

        mNextFileName = generateNextFileName();
        // Each temporary file reuses the same dot-prefixed name. The transport state skips names
        // starting with "." when listing. The previous temporary file has been renamed before this
        // is reached again.
        mTmpFile = new File(mDirectory, TMP_FILE_PREFIX);
        mZipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(mTmpFile)));
        mZipOutputStream.putNextEntry(new ZipEntry(mNextFileName));
        mOutputStreamWriter = new OutputStreamWriter(mZipOutputStream);
    }


    private void renameFile() throws IOException {
        // The current name was generated when its file was created, so the counter only affects
        // later files: the first file gets ".0.txt", and the one created after the first rename
        // gets ".1.txt".
        mFileCount += 1;
        final String nextFileName = mNextFileName + ".zip";
        final File newFile = new File(mDirectory, nextFileName );

        // The entry is closed before the writer so the zip contents are complete. Closing the
        // writer also closes the zip and file streams beneath it.
        mOutputStreamWriter.flush();
        mZipOutputStream.closeEntry();
        mOutputStreamWriter.close();

        if (!mTmpFile.renameTo(newFile)) {
            throw new IOException("Renaming of file failed!");
        }
    }

    private String generateNextFileName() {
        // Calendar months are zero-based, hence the +1. Fields are zero-padded to fixed widths.
        final Calendar time = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        return String.format(Locale.US,
                FINAL_FILE_FORMAT,
                time.get(Calendar.YEAR),
                time.get(Calendar.MONTH) + 1,
                time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE),
                time.get(Calendar.SECOND),
                mFileCount);
    }
}
