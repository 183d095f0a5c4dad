/*
 * Appends timestamped lines to a log file on external storage and mirrors each message to logcat.
 * One lazily created instance is shared. Each log call locks on the file object, deletes the file
 * once it passes the size limit, then opens, appends and closes it.
 */
package de.eltatra.zeiterfassung.terminal;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Locale;

public class Logger {
  private static Logger instance;
  private File file;
  private static final String TAG = "Logger";


  private Logger() {
    file = new File(Environment.getExternalStorageDirectory() + "/AZETerminal.log");
  }

  public static Logger getInstance() {
    if (instance == null) {
      instance = new Logger();
    }
    return instance;
  }

  private boolean logFileIsTooBig() {
    // Integer division turns bytes into whole MiB, so the file is deleted only once it reaches
    // 2049 MiB; 2048 MiB plus a few bytes still counts as 2048.
    return (file.length() / 1024 / 1024 > 2048);
  }

  public void log(String message) {
    Log.d("LOGGER", message);
    synchronized (file) {
      if (logFileIsTooBig()) {
        file.delete();
      }
      PrintWriter printWriter = null;
      try {
        if (!file.exists()) {
          file.createNewFile();
        }
        // Append mode keeps earlier lines, and the finally block closes the writer even when
        // writing fails.
        printWriter = new PrintWriter(new FileOutputStream(file, true));
        Calendar now = Calendar.getInstance();
        printWriter.println(
                String.format("[%s %s] - %s", getDate(now), getTime(now), message)
        );
      } catch (IOException ex) {
        Log.e(TAG, ex.getMessage());
      } finally {
        if (printWriter != null) {
          printWriter.close();
        }
      }
    }
  }

  public void log(Exception ex) {
    // Logs the full stack trace text as a single message, so it gets one timestamp.
    log(Log.getStackTraceString(ex));
  }

  private String getDate(Calendar now) {
    int day = now.get(Calendar.DAY_OF_MONTH);
    // Calendar.MONTH is zero-based, so month index 2 becomes 3 and day 5 renders as "05.03."
    // followed by the year.
    int month = now.get(Calendar.MONTH) + 1;
    int year = now.get(Calendar.YEAR);

    return String.format(Locale.GERMANY, "%02d.%02d.%d", day, month, year);
  }

  private String getTime(Calendar now) {
    int minutes = now.get(Calendar.MINUTE);
    int hours = now.get(Calendar.HOUR_OF_DAY);
    int seconds = now.get(Calendar.SECOND);

    return String.format(Locale.GERMANY, "%02d:%02d:%02d", hours, minutes, seconds);
  }
}
