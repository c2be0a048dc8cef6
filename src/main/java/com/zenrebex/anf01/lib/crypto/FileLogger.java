/*
 * Appends timestamped lines to a per-day text file in a given folder, but only while
 * Config.debugMode is on and external storage reports mounted. getInstance keeps one shared
 * instance and opens the static writer on demand, naming the file workDir + "/" + yyyy-MM-dd +
 * ".txt" from the date at open time. writeLine and writeClassLine append and flush, and close
 * drops the writer so a later getInstance opens a new file. A null writer turns every write into a
 * silent no-op, so callers must go through getInstance first.
 */
package com.zenrebex.anf01.lib.crypto;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
    private static final String logTag = "LogWriter";
    private static FileLogger instance = null;
    /**
     * Static, so every holder of the instance shares one open file; it becomes non-null only
     * inside getInstance, which then also sets timeFormat, the formatter the write methods use.
     */
    private static Writer writer = null;
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat timeFormat;

    /**
     * Prefixes the line with the time and the class's simple name, and does nothing while the
     * writer is null.
     */
    public void writeClassLine(Class<?> paramClass, String paramString) throws IOException {
        if (writer != null) {
            writer.append(timeFormat.format(new Date()));
            writer.append(paramClass.getSimpleName() + " ");
            writer.append(paramString);
            writer.append("\n");
            writer.flush();
        }
    }

    public void close() throws IOException {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    /**
     * Returns the single shared instance but opens a file only when debugMode is true, no writer
     * is open and storage reports mounted; it creates the folder if missing and opens in append
     * mode, so reopening on the same day adds to one file.
     */
    public static FileLogger getInstance(String workDir, String age) throws IOException {
        if (instance == null) {
            instance = new FileLogger(workDir, age);
        }
        if (!Config.debugMode) {
            return instance;
        }
        if (writer == null) {
            if (!Environment.getExternalStorageState().equals("mounted")) {
                return instance;
            }
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            File workFolder = new File(workDir);

            if (!workFolder.exists()) {
                workFolder.mkdirs();
            }
            String path = workDir + "/" + dateFormat.format(new Date()) + ".txt";
            File file = new File(path);
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
        }
        timeFormat = new SimpleDateFormat("[yy-MM-dd HH:mm:ss]: ");
        return instance;
    }

    /**
     * Private, so instances come only from getInstance, which calls it only while instance is
     * null; the shared writer is reset at that point.
     */
    private FileLogger(String folder, String name) {
        writer = null;
    }

    /**
     * Echoes the text through ByteCodec.logMessage before writing it; flushing each line keeps the
     * file current if the process ends.
     */
    public void writeLine(String logStr) throws IOException {
        if (writer != null) {
            ByteCodec.logMessage(logTag, "logStr::" + logStr);
            writer.append(timeFormat.format(new Date()) + " ");
            writer.append(logStr);
            writer.append("\n");
            writer.flush();
        }
    }
}
