/*
 * Writes log messages both to Android logcat and to a rotating set of numbered files, and packs
 * the newest files into a zip for export. init must run first: it sets the file name parts,
 * restores the current file index from PrefsStore and picks the threshold. Each public level
 * method checks logLevel, then log() builds the tag and message, calls the matching
 * android.util.Log method and hands the line to appendLine. appendLine asks getWritableLogFile for
 * a file, which rotates when the line would overflow. All state is static, and log() does its work
 * under the class lock.
 */
package unnamed;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.ChatDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileLogger {
	/* 事件的日志等级 */
	private static final int LEVEL_VERBOSE = 2;
	/**
	 * These values match the android.util.Log priorities VERBOSE 2 through ERROR 6.
	 */
	private static final int LEVEL_DEBUG = 3;
	private static final int LEVEL_INFO = 4;
	private static final int LEVEL_WARN = 5;
	private static final int LEVEL_ERROR = 6;

	/* 日志等级限制，低于logLevel的日志不会记录到文件 */
	private static int logLevel = LEVEL_INFO;

	private static String filePrefix; // 日志文件名的前缀，如mingxin
	private static String fileSuffix; // 日志文件名的扩展名
	/**
	 * A write that would push the current file past this many bytes (1 MiB) moves on to the next
	 * file.
	 */
	private static int maxFileSize = 1048576;// 最大日志文件字节数
	private static int maxFileCount = 10;	 // 最大日志文件数
	/**
	 * Ranges over 0..maxFileCount-1 and is saved through PrefsStore whenever it changes, so after
	 * a restart rotation resumes where it stopped.
	 */
	private static int currentFileIndex= 0;	 // 当前日志文件的索引值
	private static boolean useInternalStorage; // 是否使用内部存储

	private static String externalDir = null;
	private static String internalDir = null;

	public static void init(Context context, String filePrefix, String fileSuffix) {
		FileLogger.filePrefix = filePrefix;
		FileLogger.fileSuffix = fileSuffix;
		FileLogger.useInternalStorage = false;
		currentFileIndex = PrefsStore.getLogCurrentNum();

		// The directories are resolved once. Later init calls keep the cached paths unless one of
		// them is still missing or empty.
		if (externalDir == null || internalDir == null
				|| externalDir.length() == 0 || internalDir.length() == 0) {
			File externalPath = context.getExternalFilesDir(null);
			if (externalPath != null) {
				externalDir = externalPath.getAbsolutePath();
			}

			File internalPath = context.getFilesDir();
			if (internalPath != null) {
				internalDir = internalPath.getAbsolutePath();
			}
		}

		updateLogLevel();
	}

	/**
	 * @return the last possible log file index
	 */
	public static int getLastIndex() {
		return maxFileCount - 1;
	}

	/**
	 * @return The current log file index
	 */
	public static int getFileIndex() {
		return currentFileIndex;
	}

	/**
	 * Find the log files directory. Falls back to the internal files
	 * directory only if internal storage is enabled.
	 *
	 * @return Null, if it doesn't exist (external storage not available),
	 *         otherwise the root of the files directory.
	 */
	private static File resolveLogDir() {
		File logDir = null;
		boolean exists = false;

		// External storage is used whenever its directory exists. init always leaves
		// useInternalStorage false, so in that case a missing external directory yields null.
		if (externalDir != null) {
			logDir = new File(externalDir);
			exists = logDir.exists();
		}

		if (!exists) {
			if (useInternalStorage && internalDir != null) {
				logDir = new File(internalDir);	// XXX 是否需要检查null/empty/writable？
				if (!logDir.exists()) {
					logDir = null;
				}
			} else {
				logDir = null;
			}
		}

		return logDir;
	}

	/**
	 * Gets the absolute path to a log file. Returns null, if there is no log
	 * directory.
	 *
	 * @param index
	 *            Index of the log file.
	 * @return Absolute path to a log file.
	 */
	public static File getLogFile(int index) {
		File logFile = null;
		File logDir = resolveLogDir();

		if (logDir != null) {
			// The name is prefix + index + suffix; for example prefix "app", index 3 and suffix
			// ".log" give "app3.log".
			logFile = new File(logDir, filePrefix + index + fileSuffix);
		}

		return logFile;
	}

	/**
	 * Gets the absolute path to a writable log file. Returns null, if there is
	 * no log directory. If the log file exceeds the maximum data size, the next
	 * log file (wrapping around after the maximum file count) is deleted and
	 * used instead.
	 *
	 * @param dataSize
	 *            Size of data that is meant to be written to the log file in
	 *            bytes
	 * @return Absolute path to a writable log file.
	 */
	public static File getWritableLogFile(int dataSize) {
		File logFile = null;
		try {
			logFile = getLogFile(currentFileIndex);
			if (logFile == null) {
				logFile = null;
			} else if (dataSize > 0 && (logFile.length() + dataSize) > maxFileSize) { /*! 限制最大字节数 */
				if (++currentFileIndex >= maxFileCount) {
					currentFileIndex = 0;
				}
				PrefsStore.saveLogCurrentNum(currentFileIndex);
				logFile = getLogFile(currentFileIndex);
				// The file being rotated into holds the oldest entries, so it is emptied before
				// reuse. This keeps the rotation at no more than maxFileCount files.
				logFile.delete();
			}
		} catch (Exception e) {
			// The failure is reported to logcat only, and the line is then dropped because null is
			// returned.
			Log.e("MxLog", stackTraceToString(e));
			logFile = null;
		}

		return logFile;
	}

	private static void appendLine(String level, String tag, String msg) {
		long t = System.currentTimeMillis();
		Time time = new Time();
		time.set(t);
		// The timestamp is built by hand. Time gives the seconds, t modulo 1000 gives zero-padded
		// milliseconds (7 becomes "007"), and " DST" is added while daylight saving is in effect.
		String text = time.format("[%Y-%m-%d %H:%M:%S.");
		text += String.format("%03d", t % 1000);
		text += (time.isDst > 0 ? " DST]" : "]");

		// 每行格式为"[date time.mmm] level tag msg"
		text += String.format(Locale.getDefault(), "%s\t%-24s\t%s\n", level, tag, msg);
		// The size is checked before writing, so a line that would overflow the current file goes
		// into the next file instead.
		File file = getWritableLogFile(text.length());
		if (file != null) {
			try {
				FileOutputStream fos = new FileOutputStream(file, true);
				try {
					fos.write(text.getBytes());
				} finally {
					fos.close();
				}
			} catch (Exception e) {
				Log.e("MxLog", stackTraceToString(e));
			}
		}
	}

	private static String joinArgs(Object... args) {
		// Arguments are joined with a space and a tab. For example, ("id", 42) becomes "id", a
		// space, a tab, then "42"; a null argument is appended as the text null.
		final String SEP = " \t";

		StringBuilder sb = new StringBuilder();
		for (Object arg : args) {
			if (sb.length() > 0)
				sb.append(SEP);
			sb.append(arg);
		}

		return sb.toString();
	}

	private final static int processId = android.os.Process.myPid();
	/**
	 * Fixed at class load from this process's id; each message adds the thread id after the slash.
	 */
	private final static String linePrefix = "[" + processId + "/";

	private static String formatMessage(StackTraceElement stackInfo, String format, Object... args) {
		String msg = "";
		if (stackInfo != null) {
			// Caller details are added only when the tag was taken from the stack frame, giving
			// for example "[1234/5]<87> [onCreate]: " before the text.
			msg += linePrefix;
			msg += Thread.currentThread().getId();
			msg += "]<";
			msg += stackInfo.getLineNumber();
			msg += "> [";
			msg += stackInfo.getMethodName();
			msg += "]: ";
		}

		// A null format means plain joining through joinArgs. Otherwise String.format applies, and
		// a malformed format throws back to the logging caller.
		if (format != null) {
			msg += String.format(format, args);
		} else {
			msg += joinArgs(args);
		}

		return msg;
	}

	/**
	 * Records a message to logcat and to the log file. This method is thread-safe.
	 *
	 * @param level
	 *            如logLevel
	 * @param tag
	 *            时间线索，为null时使用调用者的文件名
	 * @param throwable
	 *            附带的异常，可为null
	 * @param format
	 *            格式串，为null时直接拼接args
	 * @param args
	 *            具体的时间信息
	 */
	private static void log(String level, String tag, Throwable throwable, String format, Object... args) {
		// Frame 4 is read at a fixed depth, so log must be reached through exactly one public
		// level method for this frame to name that method's caller.
		StackTraceElement stackInfo = Thread.currentThread().getStackTrace()[4];

		// The lock keeps the reflection caches, the rotation index and the file appends consistent
		// when several threads log at once.
		synchronized(FileLogger.class) {
			String msg;
			if (tag == null) {
				tag = stackInfo.getFileName();
				// A tag of "Foo.java" becomes "Foo"; a name without that ending is kept whole.
				int stripLen = 5; /*<! file extension ".java" */
				int len = tag.length();
				if ((len > stripLen) && tag.substring(len - stripLen).equals(".java")) {
					tag = tag.substring(0, len - stripLen);
				}
				msg = formatMessage(stackInfo, format, args);
			} else {
				msg = formatMessage(null, format, args);
			}

			try {
				if (throwable == null) {
					// The level letter, lowercased, names the Log method; for example "W" finds
					// Log.w(String, String). Each Method is cached per letter, so the reflective
					// lookup happens only once per level.
					Method m = verboseMethodCache.get(level);
					if (m == null) {
						m = Log.class.getMethod(level.toLowerCase(Locale.US), String.class, String.class);
						verboseMethodCache.put(level, m);
					}
					m.invoke(Log.class, tag, msg);
				} else {
					Method m = throwableMethodCache.get(level);
					if (m == null) {
						m = Log.class.getMethod(level.toLowerCase(Locale.US), String.class, String.class, Throwable.class);
						throwableMethodCache.put(level, m);
					}
					m.invoke(Log.class, tag, msg, throwable);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (throwable == null) {
				appendLine(level, tag, msg);
			} else {
				// With a throwable, its stack trace follows the message on new lines in the file.
				appendLine(level, tag, msg + "\n" + AppContext.stackTraceToString(throwable));
			}
		}
	}

	private static HashMap<String, Method> verboseMethodCache = new HashMap<String, Method>();
	private static HashMap<String, Method> throwableMethodCache = new HashMap<String, Method>();

	/* Verbose */
	public static void verbose(Object... args) {
		// Each public method tests the threshold before any stack or format work, so a filtered
		// call costs only one comparison.
		if (logLevel <= LEVEL_VERBOSE) {
			log("V", null, null, null, args);
		}
	}

	public static void verboseFormat(String format, Object... args) {
		if (logLevel <= LEVEL_VERBOSE) {
			log("V", null, null, format, args);
		}
	}

	/* Debug */
	public static void debugTagged(String tag, String format, Object... args) {
		if (logLevel <= LEVEL_DEBUG) {
			log("D", tag, null, format, args);
		}
	}

	public static void debugThrowable(Throwable throwable) {
		if (logLevel <= LEVEL_DEBUG) {
			log("D", null, throwable, null, new Object[0]);
		}
	}

	public static void debug(Object... args) {
		if (logLevel <= LEVEL_DEBUG) {
			log("D", null, null, null, args);
		}
	}

	public static void debugFormat(String format, Object... args) {
		if (logLevel <= LEVEL_DEBUG) {
			log("D", null, null, format, args);
		}
	}

	public static void debugValues(Object... args) {
		if (logLevel <= LEVEL_DEBUG) {
			log("D", null, null, null, args);
		}
	}

	/* Info */
	public static void infoWithThrowable(String tag, Throwable throwable, String format, Object... args) {
		if (logLevel <= LEVEL_INFO) {
			log("I", tag, throwable, format, args);
		}
	}

	public static void infoThrowable(Throwable throwable) {
		if (logLevel <= LEVEL_INFO) {
			log("I", null, throwable, null, new Object[0]);
		}
	}

	public static void info(Object... args) {
		if (logLevel <= LEVEL_INFO) {
			log("I", null, null, null, args);
		}
	}

	public static void infoFormat(String format, Object... args) {
		if (logLevel <= LEVEL_INFO) {
			log("I", null, null, format, args);
		}
	}

	public static void infoValues(Object... args) {
		if (logLevel <= LEVEL_INFO) {
			log("I", null, null, null, args);
		}
	}

	/* Warn */
	public static void warnWithThrowable(Throwable throwable, String format, Object... args) {
		if (logLevel <= LEVEL_WARN) {
			log("W", null, throwable, format, args);
		}
	}

	public static void warnTagged(String tag, Throwable throwable) {
		if (logLevel <= LEVEL_WARN) {
			log("W", tag, throwable, null, new Object[0]);
		}
	}

	public static void warn(Object... args) {
		if (logLevel <= LEVEL_WARN) {
			log("W", null, null, null, args);
		}
	}

	public static void warnFormat(String format, Object... args) {
		if (logLevel <= LEVEL_WARN) {
			log("W", null, null, format, args);
		}
	}

	public static void warnValues(Object... args) {
		if (logLevel <= LEVEL_WARN) {
			log("W", null, null, null, args);
		}
	}

	/* Error */
	public static void errorWithThrowable(String tag, Throwable throwable, String format, Object... args) {
		if (logLevel <= LEVEL_ERROR) {
			log("E", tag, throwable, format, args);
		}
	}

	public static void errorTagged(String tag, Throwable throwable) {
		if (logLevel <= LEVEL_ERROR) {
			log("E", tag, throwable, null, new Object[0]);
		}
	}

	public static void error(Object... args) {
		if (logLevel <= LEVEL_ERROR) {
			log("E", null, null, null, args);
		}
	}

	public static void errorFormat(String format, Object... args) {
		if (logLevel <= LEVEL_ERROR) {
			log("E", null, null, format, args);
		}
	}

	public static void errorValues(Object... args) {
		if (logLevel <= LEVEL_ERROR) {
			log("E", null, null, null, args);
		}
	}

	/* Internal methods */
	private static String stackTraceToString(Throwable throwable) {
		String trace = null;

		synchronized(FileLogger.class) {
			try {
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				PrintWriter pwriter = new PrintWriter(ostream, true);
				// Printing into an in-memory stream captures the text that printStackTrace would
				// write; null is returned if this fails.
				throwable.printStackTrace(pwriter);
				pwriter.flush();
				trace = ostream.toString();
			} catch (Exception e) {
				// Do nothing.
			}
		}

		return trace;
	}

	public static boolean isLoggable(String tag) {
		// LEVEL_INFO equals Log.INFO, so this asks logcat whether the tag is enabled at info
		// priority, independent of logLevel.
		return Log.isLoggable(tag, FileLogger.LEVEL_INFO);
	}

	public static void updateLogLevel() {
		// Either internal flag from PrefsStore turns on verbose file logging; otherwise only info
		// and above are kept.
		if(PrefsStore.isInternalUpgrade() || PrefsStore.isInternalVersion()){
			logLevel = LEVEL_VERBOSE;
		}else {
			logLevel = LEVEL_INFO;
		}
	}

	private static final class TimestampedFile implements Comparable<Object> {
		long timestamp;
		File file;

		@Override
		public final int compareTo(Object other) {
			TimestampedFile that = (TimestampedFile) other;
			// The comparison is reversed: a newer other returns 1, so Collections.sort orders
			// files newest first.
			return that.timestamp > this.timestamp ? 1 : that.timestamp == this.timestamp ? 0 : -1;
		}

		public TimestampedFile(long timestamp, File file) {
			this.timestamp = timestamp;
			this.file = file;
		}
	}

	/**
	 * maxBytes caps how many of the newest log files are returned; for example, eight matching
	 * files and maxBytes 6 keep the six newest. The chat database file is always appended after
	 * them. This runs only after zipLogFiles has confirmed that the log directory exists.
	 */
	private static ArrayList<File> collectLogFiles(int maxBytes) {
		File logDir = resolveLogDir();
		File[] logFileArray = logDir.listFiles();
		ArrayList<TimestampedFile> sortedFileArray = new ArrayList<TimestampedFile>();
		ArrayList<File> logFileCollected = new ArrayList<File>(); // return value

		// Transfer File array to TimestampedFileList and sort, newest first.
		for (int i = 0; i < logFileArray.length; ++i) {
			String filename = logFileArray[i].getName();
			// Only files whose names begin with this fixed prefix and end in "log" are gathered,
			// whatever filePrefix init received.
			if (filename != null && filename.startsWith("mingxin") && filename.endsWith("log")) {
				sortedFileArray.add(new TimestampedFile(logFileArray[i].lastModified(), logFileArray[i]));
			}
		}
		Collections.sort(sortedFileArray);

		// Keep only the newest log files.
		int i = 0, n = sortedFileArray.size();
		if (maxBytes >= n) {
			maxBytes = n;
		}
		for (; i < maxBytes; ++i) {
			logFileCollected.add(sortedFileArray.get(i).file);
		}

		// Add database file.
		String dbName = ChatDatabase.getInstance().getDatabaseName();
		PhoneCallApplication application = PhoneCallApplication.getInstance();
		logFileCollected.add(application.getDatabasePath(dbName));

		return logFileCollected;
	}

	public static File exportLogs() {
		return zipLogFiles();
	}

	private static File zipLogFiles() {
		File logDir = resolveLogDir();
		if (logDir == null) {
			return null;
		}
		// The zip sits in the log directory under a fixed name, so each export overwrites the
		// previous one.
		File zipFile = new File(logDir, "andoird_ziplog");

		// Dev, test or internal-upgrade builds pack maxFileCount / 2 + 1 = 6 log files; all other
		// builds pack 5. The database is added in both cases.
		int zipLogCnt = (AppHelper.isDevOrTestEnv() || PrefsStore.isInternalUpgrade()) ? (maxFileCount / 2 + 1) : 5;
		ArrayList<File> filelist = collectLogFiles(zipLogCnt);
		byte[] buffer = new byte[1024];

		ZipOutputStream out = null;
		BufferedInputStream in = null;
		try{
			out = new ZipOutputStream(new FileOutputStream(zipFile.getAbsolutePath()));
			for (File f : filelist){
				try{
					ZipEntry entry = new ZipEntry(f.getName());
					entry.setSize(f.length());
					entry.setTime(f.lastModified());
					out.putNextEntry(entry);
					in = new BufferedInputStream(new FileInputStream(f));

					int i;
					while((i = in.read(buffer, 0 ,1024)) != -1){
						out.write(buffer, 0, i);
					}
				} catch (Exception e){
					// A file that cannot be read is skipped, and the zip carries on with the
					// remaining files.
					e.printStackTrace();
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return zipFile;
	}

	public static void captureLogcat() {
		String cmds = "logcat -v time";
		// An array lets the timer's inner class set the flag that the reading loop checks.
		final boolean[] taskDone = {false};
		android.os.Process.myPid();

		// 2秒后停止读取
		new Timer().schedule(new TimerTask() {
			@Override
			public final void run() {
				taskDone[0] = true;
			}
		}, 2000);

		Process process = null;
		FileWriter fWriter = null;
		BufferedReader bReader = null;
		try {
			process = Runtime.getRuntime().exec(cmds);
			debug(process);

			DataOutputStream cmdExec = new DataOutputStream(process.getOutputStream());

			cmdExec.flush();

			// Index -1 names a file outside the 0..maxFileCount-1 rotation, so getWritableLogFile
			// never deletes it.
			File logFile = getLogFile(-1);
			debug(logFile);
			if (logFile == null) {
				return;
			}

			boolean appendToLogFile = true;
			// The capture is appended to the previous one unless the file is missing or has
			// reached 512,000 bytes, in which case the file starts over.
			if (!logFile.exists() || logFile.length() >= 512000) {
				appendToLogFile = false;
			}
			fWriter = new FileWriter(logFile, appendToLogFile);

			bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			for (;;) {
				String line = bReader.readLine();
				if (line == null) {
					break;
				}

				fWriter.write(line + "\r\n");

				// The flag is checked only after a line arrives, so reading stops at the first
				// line after two seconds, or earlier if logcat's output ends.
				if (taskDone[0]) {
					bReader.close();
					fWriter.close();
					process.destroy();
					taskDone[0] = false;
					break;
				}
			}
		} catch (IOException e) {
			errorTagged(null, e);
		} finally {
			if (process != null) {
				process.destroy();
			}
			try {
				// Clearing logcat afterwards means the next capture starts with newer entries
				// only.
				Runtime.getRuntime().exec("logcat -c");
				MainThread.sleepQuietly(100);
				debug("logcat cleared");
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				bReader.close();
				fWriter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
