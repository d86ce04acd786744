/*
 * Keeps one process-wide log file open through static state and appends every debug, info, warn
 * and error line to it, also echoing each line to standard output. All public methods funnel into
 * writeMessage, which writes, flushes and adds to a running size count. After an error message the
 * file is renamed to an archive name, and past a size limit it is renamed to the first free
 * numbered name. Either way the writer is cleared, and the next write reopens a fresh file through
 * openLogFile.
 */
package com.lanteza.wms.stats.logging;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {

    /**
     * The stored name is used both for the live file and as a template: openLogFile strips a
     * marker from it, and rolling replaces a marker with rollIndex.
     */
    private static String logFileName = Utils.substring("", 3717);
    private static Logger instance = null;
    private static File logFile = null;
    private static BufferedWriter writer = null;
    /**
     * Set only inside the error methods while they write, so writeMessage archives the file
     * instead of checking the size limit.
     */
    private static boolean inErrorState = false;
    private static long fileSize = 0;
    /**
     * Kept across rolls, so the next search for a free numbered name resumes after the last number
     * used.
     */
    private static int rollIndex = 1;

    private static String serverHome = null;

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }

        return instance;
    }

    /**
     * All instances share the static writer, so a file is opened here only while none is open.
     */
    public Logger() {
        if (writer == null) {
            openLogFile();
        }
    }

    public void debug(String msg) {
        writeMessage(Severity.valueOf(205, "") + msg + "\n");
    }

    public void info(String msg) {
        writeMessage(Severity.valueOf(31, "") + msg + "\n");
    }

    public void warn(String msg) {
        writeMessage(Utils.substring("", 5) + msg + "\n");
    }

    public void error(String msg) {
        Logger.inErrorState = true;
        writeMessage(Utils.substring("", 46) + msg + "\n");
        try {
            // the writer is closed and cleared when the log is archived
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.inErrorState = false;
    }

    /**
     * The throwable is appended through its string form after the message.
     */
    public void error(String msg, Throwable t) {
        Logger.inErrorState = true;
        writeMessage(Severity.valueOf(77, "") + msg + "" + t + Utils.substring("", -108));
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.inErrorState = false;
    }


    /**
     * On IOException the writer stays null, so the next writeMessage call tries to open the file
     * again.
     */
    private static void openLogFile() {
        if (serverHome == null)
            Bootstrap.getServerHome(1);
        String fileName = serverHome + logFileName.replace(Severity.valueOf(169, ""), "");
        logFile = new File(fileName);

        try {
            writer = new BufferedWriter(new FileWriter(logFile));
            fileSize = logFile.length();
        } catch (IOException e) {
            System.out.println(Utils.substring("", 1075) + e);
        }
    }

    /**
     * Clearing the writer and logFile makes the next writeMessage call open a new file through
     * openLogFile.
     */
    private static void archiveLogFile() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
            String archFileName = logFile.getPath() + Utils.substring("", 627);
            File archFile = new File(archFileName);
            logFile.renameTo(archFile);
            logFile = null;
            fileSize = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeMessage(String message) {
        if (writer != null) {
            try {
                writer.write(message);
                writer.flush();
                // Counts characters, not encoded bytes, starting from the length read when the
                // file was opened.
                fileSize += message.length();

                if (inErrorState) {
                    archiveLogFile();
                } else {
                    // The limit is 1024 * 1024 * 100 = 104,857,600 characters.
                    if (fileSize > (1024 * 1024 * 100)) {
                        writer.close();
                        writer = null;
                        int startingRollIndex = rollIndex;
                        File rollFile;
                        // rollIndex is post-incremented on each attempt. For example, starting at
                        // 1 with names 1 and 2 already taken, the file becomes name 3 and
                        // rollIndex ends at 4.
                        do {
                            // Try to find a file name that doesn't already exist
                            String rollFileName = serverHome + logFileName.replace(Utils.substring("", 833), "" + rollIndex++);
                            rollFile = new File(rollFileName);
                        } while (rollFile.exists());
                        logFile.renameTo(rollFile);
                        logFile = null;
                        fileSize = 0;
                    }
                }

            } catch (Exception e) {
            }
            // The message still reaches standard output when the file write throws, since the
            // catch above is empty.
            System.out.println(message);
        } else {
            // The message passed in this call is not written to the file.
            openLogFile();
        }
    }
}
