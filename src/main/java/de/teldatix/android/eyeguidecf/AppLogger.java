/*
 * Gathers app and beacon-library log messages in a bounded in-memory buffer and writes that buffer
 * to a size-capped log file each time an error is logged. The static helpers and the altbeacon
 * Logger callbacks all end in writeEntry on the lazily created single instance. Debug entries are
 * dropped, and the others are timestamped into recentLines. An error entry adds version, language
 * and device lines, hands the buffer to LogFileWriter, clears it and sets errorLogged, which then
 * raises logFollowUp messages to error level. File-tree and exception-classification helpers build
 * their messages on top of these.
 */
package de.teldatix.android.eyeguidecf;

import android.os.Build;
import android.util.Log;
import android.view.InflateException;
import android.view.WindowManager;

import de.teldatix.android.eyeguidecf.content.PackType;

import okhttp3.internal.http2.StreamResetException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;

import org.altbeacon.beacon.logging.Logger;

public final class AppLogger implements Logger
{
    /**
     * Timestamp prefix for buffered lines, with millisecond precision, in the default time zone;
     * one instance serves all entries.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Set only by getInstance on first use and not replaced afterwards.
     */
    private static AppLogger instance = null;
    /**
     * Turns true on the first error-level flush, and nothing in this class clears it again;
     * logFollowUp reads it.
     */
    private boolean errorLogged = false;
    private final LogFileWriter fileWriter = new LogFileWriter();
    /**
     * Non-debug entries since the last error flush, oldest first, capped at 200 by appendRecent.
     */
    private final LinkedList<String> recentLines = new LinkedList<>();

    public static synchronized void info(String message) {
        getInstance().writeEntry(LogLevel.I, message);
    }

    private AppLogger() {
    }

    public static AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    @Override
    public void w(String message, String format, Object... args) {
        // Each callback prefixes "BeaconService(message): " and formats the rest with
        // String.format. w, d, e and i log at warning, debug, error and info; v as debug.
        warn("BeaconService(" + message + "): " + String.format(format, args));
    }

    @Override
    public void w(Throwable throwable, String message, String format, Object... args) {
        writeThrowableEntry(LogLevel.W, null, "BeaconService(" + message + "): " + String.format(format, args), throwable);
    }

    @Override
    public void d(String message, String format, Object... args) {
        debug("BeaconService(" + message + "): " + String.format(format, args));
    }

    @Override
    public void v(String message, String format, Object... args) {
        // Going through d gives verbose messages the debug level, so they are never buffered or
        // written to the file.
        d(message, format, args);
    }

    @Override
    public void v(Throwable throwable, String message, String format, Object... args) {
        d(throwable, message, format, args);
    }

    @Override
    public void d(Throwable throwable, String message, String format, Object... args) {
        writeThrowableEntry(LogLevel.D, null, "BeaconService(" + message + "): " + String.format(format, args), throwable);
    }

    @Override
    public void i(Throwable throwable, String message, String format, Object... args) {
        writeThrowableEntry(LogLevel.I, null, "BeaconService(" + message + "): " + String.format(format, args), throwable);
    }

    @Override
    public void e(Throwable throwable, String message, String format, Object... args) {
        // Only a NullPointerException on the BlackBerry BBB100-2 model is downgraded to a warning,
        // which buffers without flushing; every other case is logged at error level and flushes.
        if (
                throwable instanceof NullPointerException
                    && "BlackBerry".equals(Build.MANUFACTURER)
                    && "BBB100-2".equals(Build.MODEL)
        ) {
            w(throwable, message, format, args);
            return;
        }
        logThrowableWithMessage("BeaconService(" + message + "): " + String.format(format, args), throwable);
    }

    @Override
    public void e(String message, String format, Object... args) {
        error("BeaconService(" + message + "): " + String.format(format, args));
    }

    @Override
    public void i(String message, String format, Object... args) {
        info("BeaconService(" + message + "): " + String.format(format, args));
    }

    /**
     * Only INFO, WARNING and SEVERE match exactly, so FINE, CONFIG, null or any other level falls
     * to D and is discarded by writeEntry.
     */
    public void a(Level level, String msg) {
        if (Level.INFO.equals(level)) {
            writeEntry(LogLevel.I, msg);
        } else if (Level.WARNING.equals(level)) {
            writeEntry(LogLevel.W, msg);
        } else if (Level.SEVERE.equals(level)) {
            writeEntry(LogLevel.E, msg);
        } else {
            writeEntry(LogLevel.D, msg);
        }
    }

    public static synchronized void warn(String message) {
        getInstance().writeEntry(LogLevel.W, message);
    }

    // logged as error once an error has been written, so that it also reaches the log file
    public static synchronized void logFollowUp(String message) {
        // Because every error flushes the buffer, each follow-up after the first error is written
        // to the file at once, together with the context lines.
        getInstance().writeEntry(getInstance().errorLogged ? LogLevel.E : LogLevel.I, message);
    }

    public static synchronized void logSource(Class clss, String message) {
        info(formatSource(clss, message));
    }

    public static synchronized void debug(String message) {
        getInstance().writeEntry(LogLevel.D, message);
    }

    public static synchronized void error(String message) {
        getInstance().writeEntry(LogLevel.E, message);
    }

    /**
     * A maxEntries of zero or below logs every frame; a positive value keeps only that many from
     * the top.
     */
    public static synchronized void logCurrentStack(int maxEntries) {
        getInstance().writeEntry(LogLevel.I, formatStackTrace(Thread.currentThread().getStackTrace(), maxEntries));
    }

    public static synchronized void logStackTrace() {
        logCurrentStack(-1);
    }

    /**
     * Logs the ancestor chain and the parent's listing first, then the file's own permission
     * string, e.g. "rw-" for readable, writable, not executable.
     */
    public static synchronized void logFileInfo(File file) {
        logFileTree(file.getParentFile(), true);
        if (file.exists()) {
            String permissions = "" +
                    (file.canRead() ? "r" : "-") +
                    (file.canWrite() ? "w" : "-") +
                    (file.canExecute() ? "x" : "-");
            info(file.getAbsolutePath() + ": " + permissions);
        } else {
            info(file.getAbsolutePath() + ": does not exist");
        }
    }

    // logs the file together with its parent directory
    public static synchronized void logFileTree(File file, boolean childrenOnly) {
        // With backUp true, logFileTreeDetailed first calls logFileTree on the parent, which
        // repeats the step, so every ancestor up to the root is logged, outermost first and
        // without its children, before this file.
        logFileTreeDetailed(file, childrenOnly, false, true);
    }

    public static synchronized void logFileTreeDetailed(File file, boolean childrenOnly, boolean recursive, boolean backUp) {
        // A null file ends the ancestor recursion once getParentFile has passed the root.
        if (file == null) {
            return;
        }
        if (backUp)
            logFileTree(file.getParentFile(), false);
        if (file.exists()) {
            boolean canRead = file.canRead();
            boolean canWrite = file.canWrite();
            boolean canExecute = file.canExecute();
            String permissions = "" +
                    (canRead ? "r" : "-") +
                    (canWrite ? "w" : "-") +
                    (canExecute ? "x" : "-");
            info(file.getAbsolutePath() + ": " + permissions);
            if (!canRead || !canWrite || !canExecute) {
                // if no permissions here, try to reset permissions in external storage area
                File externalDir = EyeGuideCFApp.getInstance().getExternalFilesDir(null);
                // getExternalFilesDir can return null when external storage is unavailable; then
                // no repair is tried.
                if (externalDir != null) {
                    if (file.getAbsolutePath().startsWith(externalDir.getAbsolutePath())) {
                        // Each missing flag is set on its own, and its result or any exception is
                        // logged without stopping the remaining attempts.
                        if (!canRead) {
                            try {
                                if (!file.setReadable(true)) {
                                    info("setReadable failed");
                                } else {
                                    info("setReadable succeeded");
                                }
                            } catch (Exception ex) {
                                logThrowableWithMessage("setReadable failed", ex);
                            }
                        }
                        if (!canWrite) {
                            try {
                                if (!file.setWritable(true)) {
                                    info("setWritable failed");
                                } else {
                                    info("setWritable succeeded");
                                }
                            } catch (Exception ex) {
                                logThrowableWithMessage("setWritable failed", ex);
                            }
                        }
                        if (!canExecute) {
                            try {
                                if (!file.setExecutable(true)) {
                                    info("setExecutable failed");
                                } else {
                                    info("setExecutable succeeded");
                                }
                            } catch (Exception ex) {
                                logThrowableWithMessage("setExecutable failed", ex);
                            }
                        }

                    }
                }
            }
            if (childrenOnly) {
                // list() returns null for a non-directory or on an I/O error, so a plain file or
                // an unreadable directory logs "no files".
                String[] listing = file.list();
                if (listing == null || listing.length <= 0) {
                    info("no files");
                } else {
                    int count = 0;
                    for (String path : listing) {
                        // Subdirectories are expanded with backUp false, so ancestors are not
                        // logged again, and each still counts toward this directory's ten-entry
                        // limit.
                        if (recursive) {
                            // recurse into subdirectories
                            File child = new File(file, path);
                            if (child.isDirectory()) {
                                logFileTreeDetailed(child, childrenOnly, recursive, false);
                            } else {
                                info("file: " + path);
                            }
                        } else {
                            info("file: " + path);
                        }
                        ++count;
                        // The listing stops after the tenth entry: with 25 entries, ten are logged
                        // and then "15 more files"; with exactly 10, no remainder line is added.
                        if (count > 9) {
                            // just log the first few entries
                            if (listing.length > count) {
                                info(Integer.toString(listing.length - count) + " more files");
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            info(file.getAbsolutePath() + ": does not exist");
        }
    }

    public static boolean isNoSpaceError(Throwable caught) {
        return ((caught != null)
                && (caught instanceof IOException)
                && caught.toString().contains("ENOSPC (No space left on device)"));
    }

    public static boolean isObservableWebViewInflateError(Throwable caught) {
        return ((caught instanceof InflateException) && (caught.toString().contains("Error inflating class de.teldatix.android.eyeguidecf.views.ObservableWebView")));
    }

    /**
     * A null message yields false; otherwise either the library search path or the failed dlopen
     * path must lie under /mnt/expand/.
     */
    public static boolean isBadNativeLibraryError(Throwable caught) {
        return (
                (caught instanceof java.lang.UnsatisfiedLinkError)
                        && (caught.getMessage() != null)
                        && (caught.getMessage().contains("nativeLibraryDirectories=[/mnt/expand/")
                                || caught.getMessage().contains("dlopen failed: \"/mnt/expand/"))
        );
    }

    public static boolean isZipError(Throwable caught) {
        return (caught instanceof ZipException);
    }

    public static synchronized void logException(Throwable caught) {
        logThrowableWithMessage("", caught);
    }

    /**
     * Expected network failures become warnings, which only buffer; anything else becomes an error
     * and flushes the file. The specific types are tested before the general IOException branch,
     * where a plain IOException qualifies only by one of the two message texts. clss must be
     * non-null, because its name is read.
     */
    public static synchronized void logTypedException(Class clss, Throwable caught) {

        boolean caughtFitsWarningCriteria = false;

        if (    (caught instanceof UnknownHostException)
                || (caught instanceof ConnectException)
                || (caught instanceof SocketException)
                || (caught instanceof SocketTimeoutException)
                || (caught instanceof EOFException)
                || (caught instanceof SSLException)
                || (caught instanceof StreamResetException)
                ) {
            caughtFitsWarningCriteria = true;
        } else if (caught instanceof IOException) {
            final String message = caught.getMessage();
            caughtFitsWarningCriteria = (
                    message != null
                            && (   message.contains("unexpected end of stream")
                            || message.contains("Unexpected response code for CONNECT:")));
        }

        if (caughtFitsWarningCriteria) {
            logSourceThrowable(LogLevel.W, clss, caught);
        }
        else {
            logSourceException(clss, caught);
        }

    }

    public static synchronized void logThrowableWithMessage(String message, Throwable caught) {
        logThrowableWithSource(null, message, caught);
    }

    /**
     * Both branches write at error level, so each call flushes the buffer to the log file.
     */
    public static synchronized void logThrowableWithSource(Class source, String message, Throwable caught) {

        if ((caught instanceof WindowManager.BadTokenException) && (Build.VERSION.SDK_INT == 25)) {
            writeThrowableEntry(LogLevel.E, source, message, caught);
        } else {
            writeThrowableEntry(LogLevel.E, source, message, caught);
        }

    }

    /**
     * At most two throwables are expanded, the caught one and its direct cause. For A caused by B
     * caused by C, the counter goes from 2 to 1 on moving to B and from 1 to 0 on finding C, so
     * the loop ends before C. A cause equal to its own throwable ends the walk. Each throwable
     * adds its toString and its full stack trace, separated by CRLF.
     */
    public static synchronized void writeThrowableEntry(LogLevel level, Class source, String message, Throwable caught) {
        String line = formatSource(source, message);
        Throwable current = caught;
        int nestingsLevels = 2;
        while ((current != null) && (nestingsLevels > 0)) {
            line = line + "\r\n" + current.toString() + "\r\n" + formatThrowable(current);
            final Throwable next = current.getCause();
            if ((next != null) && (next != current)) {
                --nestingsLevels;
                current = next;
            } else {
                current = null;
            }
        }
        getInstance().writeEntry(level, line);
    }

    public static synchronized void logSourceThrowable(LogLevel level, Class clss, Throwable caught) {
        // Uses the fully qualified class name with no colon, where formatSource uses the simple
        // name.
        writeThrowableEntry(level, null, "Source -> " + clss.getName(), caught);
    }

    public static synchronized void logSourceException(Class clss, Throwable caught) {
        logSourceThrowable(LogLevel.E, clss, caught);
    }

    /**
     * A null class leaves the message unchanged; otherwise "Client" and "timeout" give "Source ->
     * Client: timeout".
     */
    public static synchronized String formatSource(Class clss, String message) {
        if (clss != null) {
            message = "Source -> " + clss.getSimpleName() + ": " + message;
        }
        return message;
    }

    private static String formatThrowable(Throwable caught) {
        return formatStackTrace(caught.getStackTrace(), -1);
    }

    /**
     * Each frame becomes an indented "at ..." line ending in CRLF.
     */
    private static String formatStackTrace(StackTraceElement[] trace, int maxEntries) {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (StackTraceElement element : trace) {
            if ((maxEntries > 0) && (count >= maxEntries)){
                break;
            }
            builder.append("       at ");
            builder.append(element.toString());
            builder.append("\r\n");
            ++count;
        }
        return builder.toString();
    }

    private String currentTimestamp() {
        return timestampFormat.format(new Date());
    }

    private void appendRecent(String entry) {
        // Removing before adding keeps at most 200 entries: at 200, the next call drops the oldest
        // and the size stays 200.
        if (this.recentLines.size() >= 200) {
            this.recentLines.removeFirst();
        }
        this.recentLines.addLast(currentTimestamp() + " " + entry);
    }

    /**
     * Debug entries are neither buffered nor written. For an error, the entry itself is buffered
     * before the context lines, and clearing after writeLines means each file write holds only the
     * entries since the previous error.
     */
    private void writeEntry(LogLevel level, String entry) {
        if (LogLevel.D != level) {
            appendRecent(entry);
        }
        if (LogLevel.E == level) {
            try {
                // If any version, language or device lookup throws, the remaining context lines
                // are skipped, but the flush still happens.
                appendRecent(
                        String.format(
                                "Versions: %s %s %s"
                                , EyeGuideCFApp.getInstance().toIdString(PackType.DATABASE)
                                , EyeGuideCFApp.getInstance().toIdString(PackType.PICTURES)
                                , EyeGuideCFApp.getInstance().toIdString(PackType.WEB)
                        )
                );
                appendRecent("Language: " + StorageManager.INSTANCE.getDeviceLanguage());
                appendRecent("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
                appendRecent("Android version: " + Build.VERSION.RELEASE);
            } catch (Exception ignored) {

            }
            this.fileWriter.writeLines(this.recentLines);
            this.recentLines.clear();
            errorLogged = true;
        }
    }

    /**
     * E alone triggers a file flush; D is never kept.
     */
    private enum LogLevel {
        I
        , W
        , E
        , D
    }

    /**
     * Writes batches of lines to a file in the logs directory named by package, version code and
     * database pack id, with the internal logs directory as a fallback.
     */
    public static final class LogFileWriter {

        public static String defaultFileName() {
            return buildFileName("err");
        }

        /**
         * For package a.b, version code 7 and prefix err, the result is "a_a_b_7_<id>_err_". A
         * failed version lookup drops both the version and the id, a failed id lookup drops only
         * the id, and an earlier failure returns "log.txt". Warnings raised here are W entries,
         * which only buffer, so building a name never reenters writeLines.
         */
        public static String buildFileName(String prefix) {
            String fileName = "log.txt";
            try {
                final String packageName = EyeGuideCFApp.getInstance().getPackageName();
                String full = "a_" + packageName.replace("." , "_");

                try {

                    final int versionCode = EyeGuideCFApp.getInstance().getPackageManager().getPackageInfo(packageName, 0).versionCode;

                    full += "_" + Integer.toString(versionCode);

                    try {
                        full += "_" + EyeGuideCFApp.getInstance().toIdString(PackType.DATABASE);
                    }
                    catch (Exception ex) {
                        warn("Couldn't generate log file name :\r\n" + ex.toString());
                    }
                }
                catch(Exception ex) {
                    warn("Couldn't generate log file name :\r\n" + ex.toString());
                }

                full += "_" + prefix + "_";
                fileName = full;
            } catch (Exception ex) {
                warn("Couldn't generate log file name :\r\n" + ex.toString());
            }

            return fileName;
        }


        public synchronized void writeLines(List<String> lines) {
            StringBuffer builder = new StringBuffer();
            for (String line : lines) {
                builder.append(line);
                builder.append("\r\n");
            }
            try {

                File logFile = new File(StorageManager.INSTANCE.getLogsDir(), defaultFileName());
                byte[] bytesToAdd = (builder.toString()).getBytes();
                // The limit is 102,400 bytes, counting existing length (0 for a missing file); an
                // oversized batch is dropped whole, e.g. 100,000 existing plus 3,000 new is
                // skipped.
                if (logFile.length() + bytesToAdd.length > (100 * 1024)) {
                    // skip writing if the log file would get too big
                } else {
                    StorageManager.INSTANCE.writeBytes(logFile, bytesToAdd, true);
                }
            } catch (Exception ex) {
                // The error text is added to the same batch and retried once in the internal logs
                // directory under the same limit; a second failure reaches only the Android log.
                String errorMessage = "Couldn't write log file :\r\n" + ex.toString();
                Log.e("eyeguideCF", errorMessage);
                builder.append(errorMessage);
                builder.append("\r\n");
                try {
                    File logFile = new File(StorageManager.INSTANCE.getInternalLogsDir(), defaultFileName());
                    byte[] bytesToAdd = (builder.toString()).getBytes();
                    if (logFile.length() + bytesToAdd.length > (100 * 1024)) {
                        // skip writing if the log file would get too big (see above)
                    } else {
                        StorageManager.INSTANCE.writeBytes(logFile, bytesToAdd, true);
                    }
                } catch (Exception lastException) {
                    String lastErrorMessage = "Couldn't write alternative log file :\r\n" + lastException.toString();
                    Log.e("eyeguideCF", lastErrorMessage);
                }
            }
        }
    }
}
