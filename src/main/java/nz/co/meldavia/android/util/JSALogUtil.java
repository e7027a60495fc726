package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides several utility functions related to log output functionality.
 */
public final class JSALogUtil
{

	/**
	 * A string denoting a completed network transaction.
	 */
	public static final String LOG_MESSAGE_NETWORK = "network access complete";
	
	/**
	 * A string denoting a completed database insert transaction.
	 */
	public static final String LOG_MESSAGE_DATABASE_INSERT = "database insert complete";
	
	/**
	 * A string denoting a completed database retrieval transaction.
	 */
	public static final String LOG_MESSAGE_DATABASE_RETRIEVAL = "database retrieval complete";
	
	/**
	 * A string denoting a completed json parsing transaction.
	 */
	public static final String LOG_MESSAGE_JSON = "json complete";
	
	/**
	 * A generic completion message string.
	 */
	public static final String LOG_MESSAGE_COMPLETE = "complete";
	
	/**
	 * A generic start message string.
	 */
	public static final String LOG_MESSAGE_START = "start";
	
	/**
	 * The system specific line separator.
	 */
	public static final String LINE_SEPARATOR;
	/**
	 * This is a running sequence number prefixed to every message. It is only incremented inside
	 * the synchronized nextIndex.
	 */
	private static volatile long sIndex;
	private static Pattern sMethodNamePattern;
	/**
	 * This matches "Class.method" just before the opening parenthesis of a stack element's text.
	 * The class part is the simple name only, because the package dots cannot be part of a match.
	 */
	private static final String METHOD_NAME_PATTERN = "([^.]*\\.[^.]*)\\(";
	/**
	 * This map is keyed by time ID and holds the last logged time in milliseconds. It is a plain
	 * HashMap, and every access goes through synchronized static methods.
	 */
	private static Map<String, Long> sTimeMap = new HashMap<String, Long>();
	private static final String DEFAULT_TIME_ID = "time";
	private static final String TIME_LOG_TAG = "Time";

	/**
	 * The logcat debug log level specification
	 */
	public static final String LOGCAT_FILTERSPEC_DEBUG = "D";
	
	/**
	 * The logcat error log level specification
	 */
	public static final String LOGCAT_FILTERSPEC_ERROR = "E";
	
	/**
	 * The logcat fatal log level specification
	 */
	public static final String LOGCAT_FILTERSPEC_FATAL = "F";
	
	/**
	 * The logcat info log level specification
	 */
	public static final String LOGCAT_FILTERSPEC_INFO = "I";
	
	/**
	 * The logcat silent log level specification
	 */
	public static final String LOGCAT_FILTERSPEC_SILENT = "S";
	
	/**
	 * The logcat verbose log level specification
	 */
	public static final String LOGCAT_FILTERSPEC_VERBOSE = "V";
	
	/**
	 * The logcat warning log level specification
	 */
	public static final String LOGCAT_FILTERSPEC_WARN = "W";

	static
	{
		// This is read once when the class loads and reused for every exported log line.
		LINE_SEPARATOR = System.getProperty("line.separator");
	}
	
	/**
	 * Resets the time for the default ID.
	 */
	public static synchronized void resetTime()
	{
		resetTime(DEFAULT_TIME_ID);
	}

	/**
	 * Resets the time for the given class's simple name. 
	 * @param theClass
	 * The class to reset the time for.
	 */
	public static synchronized void resetTime(Class<?> theClass)
	{
		resetTime(theClass.getSimpleName());
	}
	
	/**
	 * Resets the time for the given ID.
	 * @param theId
	 * The ID to reset the time for.
	 */
	public static synchronized void resetTime(String theId)
	{
		// Removing the entry, rather than storing the current time, means the next logTime for
		// this ID prints no duration.
		sTimeMap.remove(theId);
	}
		
	/**
	 * Logs the time difference since the last time logged for the given class's simple name as an info statement.
	 * @param theClass
	 * The class topic to log the time elapsed to.
	 */
	public static synchronized void logTime(Class<?> theClass)
	{
		// The simple class name serves both as the timing ID and as the log topic. Classes with
		// the same simple name in different packages therefore share one timer.
		logTime(theClass.getSimpleName(), null, new String[] { theClass.getSimpleName() });
	}

	/**
	 * Logs the time difference since the last time logged for the given class's simple name and optional message as an info statement.
	 * @param theClass
	 * The class topic to log the time elapsed to.
	 * @param theMessage
	 * An optional message to append to the time statement.
	 */
	public static synchronized void logTime(Class<?> theClass, Object theMessage)
	{
		// The single name is passed as a one-element varargs topic list.
		logTime(theClass.getSimpleName(), theMessage, theClass.getSimpleName());
	}
	
	/**
	 * Logs the time difference since the last time logged for the default ID with no message.
	 */
	public static synchronized void logTime()
	{
		logTime(DEFAULT_TIME_ID, null, new String[] { JSALogUtil.class.getSimpleName() });
	}

	/**
	 * Logs the time difference since the last time logged for the default ID and an optional message.
	 * @param theMessage
	 * An optional message to append to the time statement.
	 */
	public static synchronized void logTime(Object theMessage)
	{
		logTime(DEFAULT_TIME_ID, theMessage, JSALogUtil.class.getSimpleName());
	}

	/**
	 * Logs the time difference since the last time logged for the default ID and an optional message to a given log topic.
	 * @param theMessage
	 * An optional message to append to the time statement.
	 * @param theTopics
	 * An array of topic string to write the time message to. 
	 */
	public static synchronized void logTime(Object theMessage, String... theTopics)
	{
		logTime(DEFAULT_TIME_ID, theMessage, theTopics);
	}
	
	/**
	 * Logs the time difference since the last time logged the given ID and an optional message to a given log topic.
	 * @param theId
	 * The ID to log the time information for.
	 * @param theMessage
	 * An optional message to append to the time statement.
	 * @param theTopics
	 * An array of topic string to write the time message to. 
	 */
	public static synchronized void logTime(String theId, Object theMessage, String... theTopics)
	{
		// The new timestamp is stored before the duration is formatted, so every call becomes the
		// reference point for the next call with the same ID.
		Long previousTime = sTimeMap.get(theId);
		long currentTime = System.currentTimeMillis();
		sTimeMap.put(theId, currentTime);
		String duration = null;
		// On the first call for an ID, or the first call after resetTime, there is no previous
		// time. In that case the message is logged without a duration.
		if (previousTime != null)
		{
			// This uses wall-clock milliseconds. For example, a previous time of 1000 and a
			// current time of 3500 give a 2500 ms difference, which is handed to the formatter.
			duration = JSATimeUtil.humanReadableDuration(currentTime - previousTime, true);
		}
		if (duration != null)
		{
			// With no message, the duration alone becomes the message. Otherwise the duration is
			// appended in parentheses, e.g. "loaded (2 seconds 500 milliseconds)".
			if (theMessage == null)
			{
				theMessage = duration;
			}
			else
			{
				theMessage = theMessage + " (" + duration + ")";
			}
		}
		// Each topic is first written under the shared "Time" tag, prefixed with the topic name,
		// so all timings can be filtered together. The message is then written once more under the
		// topics themselves. A single logTime call therefore uses one index value per topic, plus
		// one.
		for (String topic : theTopics)
		{
			i(topic + ": " + theMessage, TIME_LOG_TAG);
		}		
		i(theMessage, theTopics);
	}
	
	/**
	 * Logs the current method name and the time difference since the last time logged for the default ID as an info statement.
	 */
	public static synchronized void logTimeCurrentMethod()
	{
		// Depth 2 skips this method's own frame so that the method that called
		// logTimeCurrentMethod is named.
		logTime(getCurrentMethodName(2) + " : ");
	}
	
	/**
	 * Logs the current method name, the time difference since the last time logged for the default ID, and an optional message as an info statement.
	 * @param theMessage
	 * An optional message to append to the time message.
	 */
	public static synchronized void logTimeCurrentMethod(Object theMessage)
	{
		logTime(getCurrentMethodName(2) + " : " + theMessage);
	}
	
	/**
	 * Logs the current method name, the time difference since the last time logged for the default ID, and an optional message as an info statement to the given topics.
	 * @param theMessage
	 * An optional message to append to the time message.
	 * @param theTopics
	 * An array of topic string to write the time message to. 
	 */
	public static synchronized void logTimeCurrentMethod(Object theMessage, String... theTopics)
	{
		logTime(getCurrentMethodName(2) + " : " + theMessage, theTopics);
	}

	/**
	 * Writes the given message to the default log topic.
	 * @param theMessage
	 * The message to write to the log.
	 */
	public static synchronized void i(Object theMessage)
	{
		i(theMessage, JSALogUtil.class);
	}
	
	/**
	 * Writes the given message to the given log topics.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void i(Object theMessage, String... theTopics)
	{
		// The index is taken once before the loop, so every topic written by this single call
		// shows the same number.
		String index = nextIndex();
		for (String topic : theTopics)
		{
			// A null message logs only the index, instead of the text "null" after it.
			Log.i(topic, theMessage != null ? index + theMessage : index);
		}
	}
	
	/**
	 * Writes the given message to the given log topics.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void i(Object theMessage, Class<?>... theTopics)
	{
		String index = nextIndex();
		for (Class<?> topic : theTopics)
		{
			Log.i(topic.getSimpleName(), theMessage != null ? index + theMessage : index);
		}
	}

	/**
	 * Writes the given message to the given log topics.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 */
	public static synchronized void i(Object theMessage, Throwable theThrowable)
	{
		i(theMessage, theThrowable, JSALogUtil.class);
	}

	/**
	 * Writes the given message to the given log topics.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void i(Object theMessage, Throwable theThrowable, Class<?>... theTopics)
	{
		String index = nextIndex();
		for (Class<?> topic : theTopics)
		{
			Log.i(topic.getSimpleName(), theMessage != null ? index + theMessage : index, theThrowable);
		}
	}

	/**
	 * Writes the given message to the given log topics.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void i(Object theMessage, Throwable theThrowable, String... theTopics)
	{
		String index = nextIndex();
		for (String topic : theTopics)
		{
			Log.i(topic, theMessage != null ? index + theMessage : index, theThrowable);
		}
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 */
	public static synchronized void e(Object theMessage)
	{
		e(theMessage, JSALogUtil.class);
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void e(Object theMessage, String... theTopics)
	{
		String index = nextIndex();
		for (String topic : theTopics)
		{
			Log.e(topic, theMessage != null ? index + theMessage : index);
		}
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void e(Object theMessage, Class<?>... theTopics)
	{
		String index = nextIndex();
		for (Class<?> topic : theTopics)
		{
			Log.e(topic.getSimpleName(), theMessage != null ? index + theMessage : index);
		}
	}

	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 */
	public static synchronized void e(Object theMessage, Throwable theThrowable)
	{
		e(theMessage, theThrowable, JSALogUtil.class);
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void e(Object theMessage, Throwable theThrowable, Class<?>... theTopics)
	{
		String index = nextIndex();
		for (Class<?> topic : theTopics)
		{
			Log.e(topic.getSimpleName(), theMessage != null ? index + theMessage : index, theThrowable);
		}
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void e(Object theMessage, Throwable theThrowable, String... theTopics)
	{
		String index = nextIndex();
		for (String topic : theTopics)
		{
			Log.e(topic, theMessage != null ? index + theMessage : index, theThrowable);
		}
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 */
	public static synchronized void v(Object theMessage)
	{
		v(theMessage, JSALogUtil.class);
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void v(Object theMessage, String... theTopics)
	{
		String index = nextIndex();
		for (String topic : theTopics)
		{
			Log.v(topic, theMessage != null ? index + theMessage : index);
		}
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void v(Object theMessage, Class<?>... theTopics)
	{
		String index = nextIndex();
		for (Class<?> topic : theTopics)
		{
			Log.v(topic.getSimpleName(), theMessage != null ? index + theMessage : index);
		}
	}

	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 */
	public static synchronized void v(Object theMessage, Throwable theThrowable)
	{
		v(theMessage, theThrowable, JSALogUtil.class);
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void v(Object theMessage, Throwable theThrowable, Class<?>... theTopics)
	{
		String index = nextIndex();
		for (Class<?> topic : theTopics)
		{
			Log.v(topic.getSimpleName(), theMessage != null ? index + theMessage : index, theThrowable);
		}
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void v(Object theMessage, Throwable theThrowable, String... theTopics)
	{
		String index = nextIndex();
		for (String topic : theTopics)
		{
			Log.v(topic, theMessage != null ? index + theMessage : index, theThrowable);
		}
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 */
	public static synchronized void d(Object theMessage)
	{
		d(theMessage, JSALogUtil.class);
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void d(Object theMessage, String... theTopics)
	{
		String index = nextIndex();
		for (String topic : theTopics)
		{
			Log.d(topic, theMessage != null ? index + theMessage : index);
		}
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void d(Object theMessage, Class<?>... theTopics)
	{
		String index = nextIndex();
		for (Class<?> topic : theTopics)
		{
			Log.d(topic.getSimpleName(), theMessage != null ? index + theMessage : index);
		}
	}

	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 */
	public static synchronized void d(Object theMessage, Throwable theThrowable)
	{
		d(theMessage, theThrowable, JSALogUtil.class);
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void d(Object theMessage, Throwable theThrowable, Class<?>... theTopics)
	{
		String index = nextIndex();
		for (Class<?> topic : theTopics)
		{
			Log.d(topic.getSimpleName(), theMessage != null ? index + theMessage : index, theThrowable);
		}
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void d(Object theMessage, Throwable theThrowable, String... theTopics)
	{
		String index = nextIndex();
		for (String topic : theTopics)
		{
			Log.d(topic, theMessage != null ? index + theMessage : index, theThrowable);
		}
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 */
	public static synchronized void w(Object theMessage)
	{
		w(theMessage, JSALogUtil.class);
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void w(Object theMessage, String... theTopics)
	{
		String index = nextIndex();
		for (String topic : theTopics)
		{
			Log.w(topic, theMessage != null ? index + theMessage : index);
		}
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void w(Object theMessage, Class<?>... theTopics)
	{
		String index = nextIndex();
		for (Class<?> topic : theTopics)
		{
			Log.w(topic.getSimpleName(), theMessage != null ? index + theMessage : index);
		}
	}

	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 */
	public static synchronized void w(Object theMessage, Throwable theThrowable)
	{
		w(theMessage, theThrowable, JSALogUtil.class);
	}
	
	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void w(Object theMessage, Throwable theThrowable, Class<?>... theTopics)
	{
		String index = nextIndex();
		for (Class<?> topic : theTopics)
		{
			Log.w(topic.getSimpleName(), theMessage != null ? index + theMessage : index, theThrowable);
		}
	}

	/**
	 * Writes the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void w(Object theMessage, Throwable theThrowable, String... theTopics)
	{
		String index = nextIndex();
		for (String topic : theTopics)
		{
			Log.w(topic, theMessage != null ? index + theMessage : index, theThrowable);
		}
	}

	/**
	 * Writes "WTF!!" with the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 */
	public static synchronized void wtf(Object theMessage)
	{
		wtf(theMessage, JSALogUtil.class);
	}
	
	/**
	 * Writes "WTF!!" with the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void wtf(Object theMessage, String... theTopics)
	{
		String index = nextIndex();
		for (String topic : theTopics)
		{
			// This "wtf" family writes at the warning level with a "WTF!! " marker after the
			// index. A null message leaves only the marker.
			Log.w(topic, theMessage != null ? index + "WTF!! " + theMessage : index + "WTF!! ");
		}
	}
	
	/**
	 * Writes "WTF!!" with the given message to the given log topic.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void wtf(Object theMessage, Class<?>... theTopics)
	{
		String index = nextIndex();
		for (Class<?> topic : theTopics)
		{
			Log.w(topic.getSimpleName(), theMessage != null ? index + "WTF!! " + theMessage : index + "WTF!! ");
		}
	}

	/**
	 * Writes "WTF!!" with the given message to the given log topics.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 */
	public static synchronized void wtf(Object theMessage, Throwable theThrowable)
	{
		wtf(theMessage, theThrowable, JSALogUtil.class);
	}
	
	/**
	 * Writes "WTF!!" with the given message to the given log topics.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void wtf(Object theMessage, Throwable theThrowable, Class<?>... theTopics)
	{
		String index = nextIndex();
		for (Class<?> topic : theTopics)
		{
			Log.w(topic.getSimpleName(), theMessage != null ? index + "WTF!! " + theMessage : index + "WTF!! ", theThrowable);
		}
	}

	/**
	 * Writes "WTF!!" with the given message to the given log topics.
	 * @param theMessage
	 * The message to write to the log.
	 * @param theThrowable
	 * The error or exception to be appended to the log statement.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void wtf(Object theMessage, Throwable theThrowable, String... theTopics)
	{
		String index = nextIndex();
		for (String topic : theTopics)
		{
			Log.w(topic, theMessage != null ? index + "WTF!! " + theMessage : index + "WTF!! ", theThrowable);
		}
	}

	/**
	 * Writes a stack trace for the current method at the verbose level to the default log topic.
	 */
	public static synchronized void stackTrace()
	{		
		// An offset of 4 is shared by all stackTrace wrappers. They must each call getStackTrace
		// directly from their own body for the same frames to be skipped.
		v(getStackTrace(null, 4), JSALogUtil.class);
	}
	
	/**
	 * Writes a stack trace for the current method with appended information at the verbose level to the default log topic.
	 * @param theMessage
	 * The message to prepend to the stack trace.
	 */
	public static synchronized void stackTrace(Object theMessage)
	{
		v(getStackTrace(theMessage, 4), JSALogUtil.class);
	}
	
	/**
	 * Writes a stack trace for the current method with appended information at the verbose level to the given log topics.
	 * @param theMessage
	 * The message to prepend to the stack trace.
	 * @param theTopics
	 * The topics to write the stack trace to.
	 */
	public static synchronized void stackTrace(Object theMessage, String... theTopics)
	{
		v(getStackTrace(theMessage, 4), theTopics);
	}
	
	/**
	 * Writes a stack trace for the current method with appended information at the verbose level to the given log topics.
	 * @param theMessage
	 * The message to prepend to the stack trace.
	 * @param theTopics
	 * The topics to write the stack trace to.
	 */
	public static synchronized void stackTrace(Object theMessage, Class<?>... theTopics)
	{
		v(getStackTrace(theMessage, 4), theTopics);
	}
	
	/**
	 * Writes a stack trace for the current method at the verbose level to the default log topic including the given throwable.
	 * @param theThrowable
	 * The throwable to include in the stack trace.
	 */
	public static synchronized void stackTrace(Object theMessage, Throwable theThrowable)
	{
		v(getStackTrace(theMessage, 4), theThrowable, JSALogUtil.class);
	}
	
	/**
	 * Writes a stack trace for the current method with appended information at the verbose level to the given log topics.
	 * @param theMessage
	 * The message to prepend to the stack trace.
	 * @param theTopics
	 * The topics to write the stack trace to.
	 */
	public static synchronized void stackTrace(Object theMessage, Throwable theThrowable, Class<?>... theTopics)
	{
		v(getStackTrace(theMessage, 4), theThrowable, theTopics);
	}
	
	/**
	 * Writes a stack trace for the current method with appended information at the verbose level to the given log topics.
	 * @param theMessage
	 * The message to prepend to the stack trace.
	 * @param theTopics
	 * The topics to write the stack trace to.
	 */
	public static synchronized void stackTrace(Object theMessage, Throwable theThrowable, String... theTopics)
	{
		v(getStackTrace(theMessage, 4), theThrowable, theTopics);
	}
	
	/**
	 * Writes a stack trace for the current method of the specified limit at the verbose level to the default log topic.
	 * @param theLimit
	 * The maximum number of stack trace elements to include.
	 */
	public static synchronized void stackTraceLimit(int theLimit)
	{
		v(getStackTrace(null, 4, theLimit), JSALogUtil.class);
	}
	
	/**
	 * Writes a stack trace for the current method with appended information at the verbose level to the default log topic.
	 * @param theMessage
	 * The message to prepend to the stack trace.
	 */
	public static synchronized void stackTraceLimit(int theLimit, Object theMessage)
	{
		v(getStackTrace(theMessage, 4, theLimit), JSALogUtil.class);
	}
	
	/**
	 * Writes a stack trace for the current method of the specified limit with appended information at the verbose level to the given log topics.
	 * @param theMessage
	 * The message to prepend to the stack trace.
	 * @param theTopics
	 * The topics to write the stack trace to.
	 */
	public static synchronized void stackTraceLimit(int theLimit, Object theMessage, String... theTopics)
	{
		v(getStackTrace(theMessage, 4, theLimit), theTopics);
	}

	/**
	 * Writes a stack trace for the current method of the specified limit with appended information at the verbose level to the given log topics.
	 * @param theMessage
	 * The message to prepend to the stack trace.
	 * @param theTopics
	 * The topics to write the stack trace to.
	 */
	public static synchronized void stackTraceLimit(int theLimit, Object theMessage, Class<?>... theTopics)
	{
		v(getStackTrace(theMessage, 4, theLimit), theTopics);
	}
	
	/**
	 * Writes a stack trace for the current method of the speficied limit at the verbose level to the default log topic including the given throwable.
	 * @param theThrowable
	 * The throwable to include in the stack trace.
	 */
	public static synchronized void stackTraceLimit(int theLimit, Object theMessage, Throwable theThrowable)
	{
		v(getStackTrace(theMessage, 4, theLimit), theThrowable, JSALogUtil.class);
	}
	
	/**
	 * Writes a stack trace for the current method of the specified limit with appended information at the verbose level to the given log topics.
	 * @param theMessage
	 * The message to prepend to the stack trace.
	 * @param theTopics
	 * The topics to write the stack trace to.
	 */
	public static synchronized void stackTraceLimt(int theLimit, Object theMessage, Throwable theThrowable, Class<?>... theTopics)
	{
		v(getStackTrace(theMessage, 4, theLimit), theThrowable, theTopics);
	}
	
	/**
	 * Writes a stack trace for the current method of the specified limit with appended information at the verbose level to the given log topics.
	 * @param theMessage
	 * The message to prepend to the stack trace.
	 * @param theTopics
	 * The topics to write the stack trace to.
	 */
	public static synchronized void stackTraceLimit(int theLimit, Object theMessage, Throwable theThrowable, String... theTopics)
	{
		v(getStackTrace(theMessage, 4, theLimit), theThrowable, theTopics);
	}

	
	private static synchronized String getStackTrace(Object theMessage, int theOffset)
	{
		// Integer.MAX_VALUE acts as "no limit", so the whole remaining trace is kept.
		return getStackTrace(theMessage, theOffset, Integer.MAX_VALUE);
	}

	private static synchronized String getStackTrace(Object theMessage, int theOffset, int theLimit)
	{
		// Thread.getStackTrace includes frames belonging to the thread machinery and to this class
		// ahead of the caller's frames. The offset passed in drops those frames. Adding or
		// removing a wrapper level between the public method and this point shifts which frames
		// are dropped.
		List<StackTraceElement> traces = JSAArrayUtil.toArrayList(Thread.currentThread().getStackTrace());
		// Clamping the start to the list size means a stack shorter than the offset yields an
		// empty list instead of an out-of-range error.
		traces = JSAArrayUtil.subList(traces, Math.min(traces.size(), theOffset), traces.size());
		traces = JSAArrayUtil.trim(traces, theLimit);
		// The output is the optional message line, then "threadId:threadName", then one frame per
		// line.
		return (theMessage != null ? (theMessage + "\n") : "") + Thread.currentThread().getId() + ":" + Thread.currentThread().getName() + "\n" + JSAArrayUtil.join(traces, "\n");
	}

	/**
	 * Displays a verbose log message for the given object which includes its identity hash code.
	 * @param theObject
	 * The object to log the identity for.
	 */
	public static synchronized void id(Object theObject)
	{
		v(getIdentityMessage(theObject), JSALogUtil.class);
	}

	/**
	 * Displays a verbose log message for the given object with a message label which includes the object's identity hash code.
	 * @param theObject
	 * The object to log the identity for.
	 * @param theMessage
	 * The label appended to the log output.
	 */
	public static synchronized void id(Object theObject, Object theMessage)
	{
		v(getIdentityMessage(theObject) + " : " + theMessage, JSALogUtil.class);
	}
	
	/**
	 * Displays a verbose log message for the given object which includes its identity hash code.
	 * @param theObject
	 * The object to log the identity for.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void id(Object theObject, Class<?>... theTopics)
	{
		v(getIdentityMessage(theObject), theTopics);
	}

	/**
	 * Displays a verbose log message for the given object with a message label which includes the object's identity hash code.
	 * @param theObject
	 * The object to log the identity for.
	 * @param theMessage
	 * The label appended to the log output.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void id(Object theObject, Object theMessage, Class<?>... theTopics)
	{
		v(getIdentityMessage(theObject) + " : " + theMessage, theTopics);
	}
	
	/**
	 * Displays a verbose log message for the given object which includes its identity hash code.
	 * @param theObject
	 * The object to log the identity for.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void id(Object theObject, String... theTopics)
	{
		v(getIdentityMessage(theObject), theTopics);
	}

	/**
	 * Displays a verbose log message for the given object with a message label which includes the object's identity hash code.
	 * @param theObject
	 * The object to log the identity for.
	 * @param theMessage
	 * The label appended to the log output.
	 * @param theTopics
	 * The topics to write the message to.
	 */
	public static synchronized void id(Object theObject, Object theMessage, String... theTopics)
	{
		v(getIdentityMessage(theObject) + " : " + theMessage, theTopics);
	}

	private static String getIdentityMessage(Object theObject)
	{
		// identityHashCode ignores any overridden hashCode, so two equal but distinct objects
		// still print different values. A null object prints "[0]".
		return "[" + System.identityHashCode(theObject) + "]";
	}

	/**
	 * Logs the current method name to the default log topic.
	 */
	public static synchronized void currentMethod()
	{
		// Depth 2 names the method that called currentMethod, not currentMethod itself.
		v(getCurrentMethodName(2), JSALogUtil.class);
	}

	/**
	 * Logs the current method name with a given message to the default log topic.
	 * @param theMessage
	 * The message to append to the current method name.
	 */
	public static synchronized void currentMethod(Object theMessage)
	{
		v(getCurrentMethodName(2) + " : " + theMessage, JSALogUtil.class);
	}
	
	/**
	 * Logs the current method name to the given log topics.
	 * @param theTopics
	 * The topics to log the current method name to.
	 */
	public static synchronized void currentMethod(Class<?>... theTopics)
	{
		v(getCurrentMethodName(2), theTopics);
	}

	/**
	 * Logs the current method name with a given message to the given log topics.
	 * @param theMessage
	 * The message to append to the current method name.
	 * @param theTopics
	 * The topics to write the log statement to. 
	 */
	public static synchronized void currentMethod(Object theMessage, Class<?>... theTopics)
	{
		v(getCurrentMethodName(2) + " : " + theMessage, theTopics);
	}

	/**
	 * Logs the current method name to the given log topics.
	 * @param theTopics
	 * The topics to log the current method name to.
	 */
	public static synchronized void currentMethod(String... theTopics)
	{
		v(getCurrentMethodName(2), theTopics);
	}

	/**
	 * Logs the current method name with a given message to the given log topics.
	 * @param theMessage
	 * The message to append to the current method name.
	 * @param theTopics
	 * The topics to write the log statement to. 
	 */
	public static synchronized void currentMethod(Object theMessage, String... theTopics)
	{
		v(getCurrentMethodName(2) + " : " + theMessage, theTopics);
	}

	/**
	 * Logs the current method name with the input object's identity hash code to the default log topic.
	 * @param theObject
	 * The object to log the identity hash code for.
	 */
	public static synchronized void currentMethodId(Object theObject)
	{
		// The output has the form "Class.method [identityHash]", with " : message" added by the
		// overloads that take a message.
		v(getCurrentMethodName(2) + " " + getIdentityMessage(theObject), JSALogUtil.class);
	}

	/**
	 * Logs the current method name with the input object's identity hash code and a given message to the default log topic.
	 * @param theObject
	 * The object to log the identity hash code for.
	 * @param theMessage
	 * The message to append to the log output.
	 */
	public static synchronized void currentMethodId(Object theObject, Object theMessage)
	{
		v(getCurrentMethodName(2) + " " + getIdentityMessage(theObject) + " : " + theMessage, JSALogUtil.class);
	}
	
	/**
	 * Logs the current method name with the input object's identity hash code to the given log topics.
	 * @param theObject
	 * The object to log the identity hash code for.
	 * @param theTopics
	 * The topics to log the output to.
	 */
	public static synchronized void currentMethodId(Object theObject, Class<?>... theTopics)
	{
		v(getCurrentMethodName(2) + " " + getIdentityMessage(theObject), theTopics);
	}

	/**
	 * Logs the current method name with the input object's identity hash code and a given message to the given log topics.
	 * @param theObject
	 * The object to log the identity hash code for.
	 * @param theMessage
	 * The message to append to the log output.
	 * @param theTopics
	 * The topics to log the output to.
	 */
	public static synchronized void currentMethodId(Object theObject, Object theMessage, Class<?>... theTopics)
	{
		v(getCurrentMethodName(2) + " " + getIdentityMessage(theObject) + " : " + theMessage, theTopics);
	}
	
	/**
	 * Logs the current method name with the input object's identity hash code to the given log topics.
	 * @param theObject
	 * The object to log the identity hash code for.
	 * @param theTopics
	 * The topics to log the output to.
	 */
	public static synchronized void currentMethodId(Object theObject, String... theTopics)
	{
		v(getCurrentMethodName(2) + " " + getIdentityMessage(theObject), theTopics);
	}

	/**
	 * Logs the current method name with the input object's identity hash code and a given message to the given log topics.
	 * @param theObject
	 * The object to log the identity hash code for.
	 * @param theMessage
	 * The message to append to the log output.
	 * @param theTopics
	 * The topics to log the output to.
	 */
	public static synchronized void currentMethodId(Object theObject, Object theMessage, String... theTopics)
	{
		v(getCurrentMethodName(2) + " " + getIdentityMessage(theObject) + " : " + theMessage, theTopics);
	}

	/**
	 * Gets the current method name.
	 * @return
	 * The current method name.
	 */
	public static String getCurrentMethodName()
	{
		return getCurrentMethodName(2);
	}

	/**
	 * Gets the "Class.method" name of the stack frame at the given depth.
	 * @param theDepth
	 * The index into the current stack trace.
	 * @return
	 * The method name, or the whole stack trace element if it could not be parsed.
	 */
	public static synchronized String getCurrentMethodName(int theDepth)
	{
		// Frame 0 of a fresh Throwable's trace is this method. Frame 1 is whoever called it, and
		// each extra level of depth walks one caller further out. The wrappers in this class pass
		// 2 so that their own frame is skipped and the user's method is reported. A depth beyond
		// the end of the trace throws ArrayIndexOutOfBoundsException.
		StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
		String methodName = stackTraceElements[theDepth].toString();
		// The pattern is compiled lazily on first use. The method is synchronized, so two threads
		// cannot race on this assignment.
		if (sMethodNamePattern == null)
		{
			sMethodNamePattern = Pattern.compile(METHOD_NAME_PATTERN);
		}
		// find() scans forward until a dot-separated pair is directly followed by "(". For
		// example, "com.x.Foo.bar(Foo.java:12)" first fails at "com.x", then matches at
		// "Foo.bar(", so group 1 is "Foo.bar". If nothing matches, the full element text is
		// returned unchanged.
		Matcher matcher = sMethodNamePattern.matcher(methodName);
		if (matcher.find())
		{
			methodName = matcher.group(1);
		}
		return methodName;
	}

	private static synchronized String nextIndex()
	{
		// The space flag plus width 4 pads the counter so that log columns line up, e.g. 7 becomes
		// "[   7] " and 1234 becomes "[ 1234] ". Locale.ENGLISH keeps the digits ASCII whatever
		// the device locale is. The counter is shared by every log call, so each call consumes
		// exactly one value.
		return String.format(Locale.ENGLISH, "[% 4d] ", sIndex++);
	}

	/**
	 * Offers the current log for sending by email without a preset recipient.
	 * @param theActivityContext
	 * A context to be passed to the Android email Intent.
	 * @return true if successful.
	 */
	public static boolean emailLog(Context theActivityContext)
	{
		// The export folder is "temp" under the external storage root. Its creation result is not
		// checked here, and any failure surfaces when the file is written below.
		File exportFolder = JSAFileUtil.buildFolderStructureNoException(Environment.getExternalStorageDirectory().getAbsolutePath(), "temp");
		return emailLog(theActivityContext, exportFolder, null);
	}

	/**
	 * Emails the current log to the indicated email address.
	 * @param theActivityContext
	 * A context to be passed to the Android email Intent.
	 * @param theEmailRecipient
	 * The email address of the recipient.
	 * @return true if successful.
	 */
	public static boolean emailLog(Context theActivityContext, String theEmailRecipient)
	{
		File exportFolder = JSAFileUtil.buildFolderStructureNoException(Environment.getExternalStorageDirectory().getAbsolutePath(), "temp");
		return emailLog(theActivityContext, exportFolder, theEmailRecipient);
	}
	
	/**
	 * Emails the current log to the indicated email address.
	 * @param theActivityContext
	 * A context to be passed to the Android email Intent.
	 * @param theEmailRecipient
	 * The email address of the recipient.
	 * @return true if successful.
	 */
	public static boolean emailLog(Context theActivityContext, File theFolder, String theEmailRecipient)
	{
		return emailLog(theActivityContext, theFolder, theEmailRecipient, LogcatFormat.TIME, null);
	}

	/**
	 * Emails the current log to the indicated email address.
	 * @param theActivityContext
	 * A context to be passed to the Android email Intent.
	 * @param theEmailRecipient
	 * The email address of the recipient.
	 * @return true if successful.
	 */
	public static boolean emailLog(Context theActivityContext, File theFolder, String theEmailRecipient, LogcatFormat theFormat, String[] theFilterSpec)
	{
		boolean success = true;
		try
		{
			// A fixed file name is used, so each export targets the same path inside the folder.
			File logFile = new File(JSAFileUtil.buildPath(theFolder.getAbsolutePath(), "logcat.txt"));
			// The log is written to the file before the intent is built, so the attachment exists
			// by the time a sending app reads it.
			writeLogToFile(logFile, theFormat, theFilterSpec);
			Uri uri = Uri.fromFile(logFile);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("*/*");
			String title = theActivityContext.getPackageName() + " logcat dump";
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			// Without a recipient the EXTRA_EMAIL field is left out, and the user picks the
			// address in the sending app.
			if (theEmailRecipient != null)
			{
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { theEmailRecipient });
			}
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			// NEW_TASK allows the send to be started from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Intent chooserIntent = Intent.createChooser(intent, "send email");
			// The chooser is the intent actually started, so it needs the flag too. The flag on
			// the inner intent alone does not cover it.
			chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			theActivityContext.startActivity(chooserIntent);
		}
		catch (Exception theException)
		{
			// Any failure, including a write failure or a missing handling activity, is logged and
			// reported as false instead of being thrown to the caller.
			JSALogUtil.e("error emailing logcat dump", theException, JSALogUtil.class);
			success = false;
		}
		return success;
	}

	/**
	 * Reads the system log and writes the results to the given file with the default time stamp format and returns a flag indicating whether write was successful.
	 * @param theDestination
	 * The file to write the log output to.
	 * @return
	 * True if write was successful, false if not.
	 */
	public static boolean writeLogToFileNoException(File theDestination)
	{
		boolean result = false;
		try
		{
			writeLogToFile(theDestination);
			result = true;
		}
		catch (IOException theException)
		{
			// do nothing this is intentional
		}
		return result;
	}

	/**
	 * Reads the system log and writes the results to the given file with the given format and returns a flag indicating whether write was successful.
	 * @param theDestination
	 * The file to write the log output to.
	 * @param theFormat
	 * @param theFilterSpecs
	 * @return
	 * True if write was successful, false if not.
	 */
	public static boolean writeLogToFileNoException(File theDestination, LogcatFormat theFormat, String[] theFilterSpecs)
	{
		boolean result = false;
		try
		{
			// Only IOException is swallowed here. A null destination or format still throws
			// IllegalArgumentException out of this method.
			writeLogToFile(theDestination, theFormat, theFilterSpecs);
			result = true;
		}
		catch (IOException theException)
		{
			// do nothing this is intentional
		}
		return result;
	}

	/**
	 * Reads the system log and writes to the given destination file with the default format.
	 * @param theDestination
	 * The file to write the log output to.
	 * @throws IOException
	 * Throws if the destination could not be written for some reason.
	 */
	public static void writeLogToFile(File theDestination) throws IOException
	{
		writeLogToFile(theDestination, LogcatFormat.TIME, null);
	}

	/**
	 * Reads the system log and writes to the given destination file.
	 * @param theDestination
	 * The destination of the log file, must not be null.
	 * @param theFormat
	 * The log format to use for output, must not be null.
	 * @param theFilterSpecs
	 * An optional String array of filters.
	 * @throws IOException
	 * Throws IOException if the file could not be written for some reason.
	 * @throws IllegalArgumentException
	 * If the destination or the format is null.
	 */
	public static void writeLogToFile(File theDestination, LogcatFormat theFormat, String[] theFilterSpecs) throws IOException
	{
		// The null checks come first, so no process is launched for bad arguments.
		if (theDestination == null || theFormat == null)
		{
			throw new IllegalArgumentException();
		}
		// "-d" makes logcat dump the current buffer and exit. Without it, the read loop below
		// would never reach end of stream.
		List<String> command = JSAArrayUtil.toArrayList(new String[] { "logcat", "-d" });
		// The format option and its name are added to the command right after the dump flag.
		command.add("-v");
		command.add(theFormat != null ? theFormat.mValue : LogcatFormat.TIME.mValue);
		if (theFilterSpecs != null && theFilterSpecs.length > 0)
		{
			// All filter specs are joined with spaces and added as one command element.
			command.add(JSAArrayUtil.join(theFilterSpecs, " "));
		}
		Process process = Runtime.getRuntime().exec(JSAArrayUtil.toArray(command, String.class));
		// Output is read through the default charset until logcat closes its stream.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuilder log = new StringBuilder();
		String line;
		try
		{
			while ((line = bufferedReader.readLine()) != null)
			{
				// Lines are rejoined with the platform separator, because readLine strips the original
				// line endings.
				log.append(line).append(LINE_SEPARATOR);
			}
		}
		finally
		{
			bufferedReader.close();
			process.destroy();
		}
		// The whole log is collected in memory first, so the destination is only written once
		// reading has finished.
		JSAFileUtil.writeFile(theDestination, log.toString());
	}

	/**
	 * 
	 * The log format instances represent the supported formats from the logcat Android tool.
	 *
	 */
	public enum LogcatFormat
	{
		/**Display priority/tag and PID of originating process*/
		BRIEF		("brief"),	
		
		/**Display PID only*/
		PROCESS		("process"),
		
		/**Display priority/tag only*/
		TAG			("tag"),
		
		/**Display PID, TID, priority/tag*/
		THREAD		("thread"),
		
		/**Display raw log message, no other metadata fields*/
		RAW			("raw"),
		
		/**Display fields and unmodified details, includes the date and time of log entry plus the priority, tag, PID of the originating process and the actual log message*/
		TIME		("time"),
		
		/**Display date, invocation time, priority/tag, PID, TID of the thread issuing the message, and package of the application*/
		THREADTIME	("threadtime"),
		
		/**Display all metadata fields and separate messages with blank lines*/
		LONG		("long");
		
		/**
		 * This is the exact format name handed to the logcat command.
		 */
		private final String mValue;

		private LogcatFormat(String theValue)
		{
			mValue = theValue;
		}
	}

}
