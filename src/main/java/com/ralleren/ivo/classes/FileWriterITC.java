/*
 * Writes log messages to per-type text files on a background thread. writeInLogFile stamps each
 * message with a time string, appends it to a static queue shared by every instance, and wakes the
 * thread. run drains the queue under the same lock, writing each entry to <type>_Logs.txt in the
 * IVOLogs folder of the app cache and trimming a file once it reaches about 2 MB. getAllFiles
 * lists that folder after deleting stray files, and returns null until a write has set the folder
 * path.
 */
package com.ralleren.ivo.classes;

import android.util.Log;

import com.ralleren.ivo.MyApplication;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Objects;

public class FileWriterITC extends Thread {
    /**
     * Static and set on every write, so getAllFiles sees a folder only after this process has
     * written at least one entry.
     */
    private static File FileDocDirectoryPath;
    /**
     * Entries look like "type^time\tmessage"; the list is also the monitor for wait/notify between
     * callers and run.
     */
    private static final ArrayList<String> msgs_to_log = new ArrayList<String>();

    public void run() {
        while (true) {
            if (Thread.interrupted()) {
                break;
            }

            synchronized (msgs_to_log) {
                if (!msgs_to_log.isEmpty()) {
                    try {
                        // The lock is held while the files are written, so writeInLogFile callers
                        // block until the whole batch is done.
                        for (String entry : msgs_to_log) {
                            // The limit of 2 splits at the first '^' only, so a message may
                            // contain '^' but a type that contains one is cut there.
                            String[] parts=entry.split("\\^",2);
                            writeLogFile(parts[0],parts[1]);
                        }
                        msgs_to_log.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // wait releases the lock so callers can add entries; the notifyAll just
                        // before it wakes any other thread waiting on this queue.
                        msgs_to_log.notifyAll();
                        msgs_to_log.wait();
                    } catch (InterruptedException ex) {
                        Log.w("FileWriter", "wait on msgs_to_log interrupted");
                        // wait cleared the interrupt flag; set it again so the loop ends.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

    public void writeInLogFile(String msgType, String pMessage) {
        try {
            // Queue the message for the writer thread
            synchronized (msgs_to_log) {
                // The type goes before '^' so run can route the entry to its file; getHHMMSSms
                // supplies the time prefix.
                msgs_to_log.add(msgType + "^" + MyApplication.getInstance().getUtils().getHHMMSSms() + "\t" + pMessage);
                msgs_to_log.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeLogFile(String msgType, String pMessage) {
        SetDirectoryPath();
        // Spaces in the type become underscores, so "Face Recognition" logs to
        // Face_Recognition_Logs.txt; names made here never contain a space, which keeps these
        // files out of removeUnnecessaryFiles.
        String fNameTemp = msgType + "_Logs.txt";
        fNameTemp = fNameTemp.replaceAll(" ", "_");
        Log.d("MyLogFile", fNameTemp);
        File fl = new File(FileDocDirectoryPath, fNameTemp);
        try {
            FileWriter fw = null;
            if (fl.exists()) {
                long logFileSize = fl.length();
                // 2,000,000 bytes is the trim threshold; below it the entry is appended.
                if (logFileSize < 2000000) { // approximately 2MB
                    fw = new FileWriter(fl, true);
                } else {
                    // Truncate older content from the top of the log in order to limit log file size
                    int size = (int) fl.length();
                    char[] fl_content = new char[size];
                    FileReader fr = new FileReader(fl);
                    // size counts bytes; the read returns the chars, fewer where a char took
                    // several bytes.
                    size = fr.read(fl_content, 0, size);
                    fr.close();

                    fw = new FileWriter(fl, false); // remove all previous content
                    // Drops the first quarter of what was read: from 2,400,000 chars it skips
                    // 600,000 and writes the next 1,800,000, and the new entry is appended after
                    // that.
                    fw.write(fl_content, (int) (size * 0.25), (int) (size - size * 0.25));  // write last 75% of content
                }
            } else {
                fw = new FileWriter(fl, false);
            }

            fw.write("\n\n" + pMessage);
            fw.flush();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void SetDirectoryPath() {
        try {
            // mkdir creates only the IVOLogs folder itself, and its result is ignored.
            FileDocDirectoryPath = new File(MyApplication.getContext().getCacheDir() + "/IVOLogs/");
            if (!FileDocDirectoryPath.exists() || !FileDocDirectoryPath.isDirectory()) {
                FileDocDirectoryPath.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no write has set the folder yet, when listing fails, or when nothing
     * remains after the clean-up.
     */
    public static File[] getAllFiles() {
        if (FileDocDirectoryPath != null) {
            if (FileDocDirectoryPath.list() != null) {
                removeUnnecessaryFiles();
                String[] filesList = FileDocDirectoryPath.list();
                Objects.requireNonNull(filesList);
                if (filesList.length > 0) {
                    return FileDocDirectoryPath.listFiles();
                }
            }
        }

        return null;
    }

    static void removeUnnecessaryFiles() {
        try {
            String[] filesList = FileDocDirectoryPath.list();
            Objects.requireNonNull(filesList);
            if (filesList.length > 0) {
                File[] logFiles = FileDocDirectoryPath.listFiles();
                for (File f : Objects.requireNonNull(logFiles)) {
                    // Deletes files whose names contain a space or equal Untitled in any case;
                    // delete failures are ignored.
                    if (f.getName().contains(" ") || f.getName().equalsIgnoreCase("Untitled")) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
