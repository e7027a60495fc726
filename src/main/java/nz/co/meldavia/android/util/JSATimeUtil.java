package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * utility and helper methods for dealing with times and dates
 */
public class JSATimeUtil {

	/**
	 * convenience constant storing the string representation of the
	 * default date output format (including the time zone offset)
	 * 
	 * @see #encodeDate(Date)
	 * @see #decodeDate(String)
	 * @see #decodeDate(String, Date)
	 */
	public static final String DATE_ENCODING_FORMAT =
			"yyyyMMddHHmmssSSSZ";

	
	/**
	 * convenience constant storing the string representation of the
	 * human readable date time format (without time zones)
	 * 
	 * @see #formatDateInDeviceTimeZone(Calendar)
	 */
	public static final String SIMPLE_DATE_TIME_FORMAT =
			"yyyy-MM-dd HH:mm:ss";

	
	/**
	 * generates a human readable string representation of the duration.
	 * <p>
	 * <strong>Example:</strong>
	 * <pre>
	 * humanReadableDuration(54481000);
	 * = 15 hours 8 minutes 1 second
	 * </pre>
	 * 
	 * @param milliseconds - the milliseconds to convert to a string
	 * @return a human readable string representation of the duration
	 * @see #humanReadableDuration(long, boolean)
	 */
	public static String humanReadableDuration(long milliseconds)
	{
		return humanReadableDuration(milliseconds, false);
	}


	/**
	 * generates a human readable string representation of the duration.
	 * <p>
	 * <strong>Example:</strong>
	 * <pre>
	 * humanReadableDuration(54481001, true);
	 * = 15 hours 8 minutes 1 second 1 millisecond
	 * </pre>
	 * 
	 * @param milliseconds - the milliseconds to convert to a string
	 * @param mustHaveMilliSeconds - whether the milliseconds must be contained within the string
	 * @return a human readable string representation of the duration
	 * @see #humanReadableDuration(long)
	 */
	public static String humanReadableDuration(long milliseconds, boolean mustHaveMilliSeconds)
	{
		// process the milliseconds
		final long ms = milliseconds % 1000;
		// Each step keeps the remainder as the unit and carries the quotient up: 54481000 ms gives
		// 0 ms, 54481 s gives 1 s, 908 min gives 8 min, 15 h gives 15 h and 0 days.
		milliseconds /= 1000;

		// process the seconds
		final long s = milliseconds % 60;
		milliseconds /= 60;

		// process the minutes
		final long m = milliseconds % 60;
		milliseconds /= 60;

		// process the hours
		final long h = milliseconds % 24;
		milliseconds /= 24;

		// process the days
		final long d = milliseconds;

		// generate the string
		List<String> sub = new ArrayList<String>();
		if (d != 0)
			sub.add(d + (d == 1 ? " day" : " days"));
		if (h != 0)
			sub.add(h + (h == 1 ? " hour" : " hours"));
		if (m != 0)
			sub.add(m + (m == 1 ? " minute" : " minutes"));
		if (s != 0)
			sub.add(s + (s == 1 ? " second" : " seconds"));
		// Without milliseconds requested, an all-zero result reads "less than a second"; with
		// them, milliseconds appear when nonzero or when they are the only part, so 0 gives "0
		// milliseconds".
		if ((!mustHaveMilliSeconds) && (sub.size() == 0))
			sub.add("less than a second");
		else if ((mustHaveMilliSeconds) && ((sub.size() == 0) || (ms != 0)))
			sub.add(ms + (ms == 1 ? " millisecond" : " milliseconds"));
		return JSAArrayUtil.join(sub, " ");
	}


	/**
	 * formats the milliseconds to a string format of <code>HH:MM:SS</code>.
	 * Note that only the necessary parts are returned i.e. no hours if <1h.
	 * <p>
	 * <strong>Example:</strong>
	 * <pre>
	 * formatHoursMinutesSeconds(43234000);
	 * = 12:00:34
	 * </pre>
	 * 
	 * @param milliseconds - the milliseconds to convert to a string
	 * @return the formatted time string
	 * @see #humanReadableDuration(long)
	 */
	public static String formatHoursMinutesSeconds(int milliseconds)
	{
		// convert milliseconds to seconds
		int seconds = milliseconds / 1000;

		// extract hours
		int hours = seconds / 3600;
		// Hours are not wrapped at 24, so 90000000 ms gives "25:00:00".
		seconds = seconds % 3600;

		// extract minutes
		int minutes = seconds / 60;
		seconds = seconds % 60;

		// generate the string
		StringBuffer builder = new StringBuffer();
		// Hours appear only when at least one hour has passed, so 754000 ms gives "12:34".
		if (hours > 0)
		{
			if (hours < 10)
				builder.append(0);
			builder.append(hours);
			builder.append(":");
		}
		if (minutes < 10)
			builder.append("0");
		builder.append(minutes);
		builder.append(":");
		if (seconds < 10)
			builder.append("0");
		builder.append(seconds);
		return builder.toString();
	}

	
	/**
	 * calculates the age based on the date of birth compared to today.
	 * 
	 * @param dateOfBirth the date to compare to today
	 * @return the age of the person based on the birth date and today's date
	 * @throws IllegalArgumentException if <tt>dateOfBirth</tt> is in the future
	 * 
	 * @deprecated Use {@link #calculateAge(Calendar)} instead
	 */
	@Deprecated
	public static int calculateAge(Date dateOfBirth)
	{
		// The Date getters return the year minus 1900, so the 1900 is added back to compare with
		// today's real year.
		Calendar dob = new GregorianCalendar(dateOfBirth.getYear() + 1900, dateOfBirth.getMonth(), dateOfBirth.getDate());
		Calendar today = new GregorianCalendar();
		return calculateAge(dob, today);
	}

	
	/**
	 * calculates the age based on the date of birth compared to today.
	 * 
	 * @param dateOfBirth the date to compare to today
	 * @return the age of the person based on the birth date and today's date
	 * @throws IllegalArgumentException if <tt>dateOfBirth</tt> is null or
	 * if <tt>dateOfBirth</tt> is in the future
	 */
	public static int calculateAge(Calendar dateOfBirth)
	{
		Calendar today = new GregorianCalendar();
		return calculateAge(dateOfBirth, today);
	}

	
	/**
	 * calculates the age based on the date of birth compared to today.
	 * 
	 * for example:
	 * calculateAge(new Date(), new Date()) = 0
	 * 
	 * @param dateOfBirth the object to compare to today
	 * @param today the date representing today
	 * @return the age of the person based on the birth date and today's date
	 * @throws IllegalArgumentException if <tt>dateOfBirth</tt> is null or
	 * if <tt>dateOfBirth</tt> is in the future
	 * 
	 * @deprecated Use {@link #calculateAge(Calendar, Calendar)} instead
	 */
	@Deprecated
	public static int calculateAge(Date dateOfBirth, Date today)
	{
		if ((dateOfBirth == null) || (today == null))
			throw new IllegalArgumentException();
		
		Calendar dob = new GregorianCalendar(dateOfBirth.getYear(), dateOfBirth.getMonth(), dateOfBirth.getDate());
		Calendar d2d = new GregorianCalendar(today.getYear(), today.getMonth(), today.getDate());

		return calculateAge(dob, d2d);
	}

	
	/**
	 * calculates the age based on the date of birth compared to today.
	 * 
	 * @param dateOfBirth the object to compare to today
	 * @param today the date representing today
	 * @return the age of the person based on the birth date and today's date
	 * @throws IllegalArgumentException if dateOfBirth is null or
	 * if dateOfBirth is in the future
	 */
	public static int calculateAge(Calendar dateOfBirth, Calendar today)
	{
		if ((dateOfBirth == null) || (today == null))
			throw new IllegalArgumentException();

		// clear the time so that only the dates are compared
		dateOfBirth = new GregorianCalendar(
				dateOfBirth.get(Calendar.YEAR),
				dateOfBirth.get(Calendar.MONTH),
				dateOfBirth.get(Calendar.DAY_OF_MONTH),
				0,
				0,
				0);
		
		// Both calendars are rebuilt at midnight in the default time zone so that the time of day
		// cannot make a same-day birth date count as after today.
		today = new GregorianCalendar(
				today.get(Calendar.YEAR),
				today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH),
				0,
				0,
				0);
		
		if (dateOfBirth.after(today))
			throw new IllegalArgumentException("date of birth is after today");
		
        // The year difference is reduced by one when this year's birthday has not yet come: born
        // 10 June 2000, on 9 June 2020 the age is 19, and on 10 June it is 20.
        int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);
        if (dateOfBirth.get(Calendar.MONTH) > today.get(Calendar.MONTH)) {
            age--;
        } else if (dateOfBirth.get(Calendar.MONTH) == today.get(Calendar.MONTH) && dateOfBirth.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        
        return age;
	}

	
	/**
	 * represents a date object inside a string.
	 * 
	 * @param date - the date to encode
	 * @return a string representation of the date
	 * 
	 * @see #DATE_ENCODING_FORMAT
	 * @see #decodeDate(String)
	 * @see #decodeDate(String, Date)
	 */
	@SuppressLint("SimpleDateFormat")
	public static String encodeDate(Date date) {
		
		// sanity check
		if (date == null)
			throw new IllegalArgumentException();
		
		// create the formatter
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_ENCODING_FORMAT);
		return simpleDateFormat.format(date);
	}

	
	/**
	 * parses the date encoded in the string.
	 * 
	 * @param string - the encoded date string
	 * @return the decoded date object
	 * 
	 * @see #DATE_ENCODING_FORMAT
	 * @see #encodeDate(Date)
	 * @see #decodeDate(String, Date)
	 */
	@SuppressLint("SimpleDateFormat")
	public static Date decodeDate(String string) throws ParseException {
		
		// sanity check
		if (string == null)
			throw new IllegalArgumentException();

		// decode the date
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_ENCODING_FORMAT);
		return simpleDateFormat.parse(string);			
	}

	
	/**
	 * parses the date encoded in the string.
	 * 
	 * @param string - the encoded date string
	 * @param onParseException - the value to return on a parse fail
	 * @return the decoded date object
	 * 
	 * @see #DATE_ENCODING_FORMAT
	 * @see #encodeDate(Date)
	 * @see #decodeDate(String)
	 */
	public static Date decodeDate(String string, Date onParseException)
	{
		try {
			// Only a ParseException maps to the fallback; a null string still throws
			// IllegalArgumentException.
			return decodeDate(string);
		} catch (ParseException e) {
			return onParseException;
		}
	}

	
	/**
	 * replaces the calendar's time to the nearest multiple of {@code minutes} i.e.
	 * the modulus of {@code minutes} will be 0 & removes the seconds and milliseconds portion.
	 * 
	 * @param calendar - the calendar to round
	 * @param minutes - the multiple of minutes to round
	 * @return {@code calendar} for convenience
	 */
	public static Calendar roundMinutes(Calendar calendar, int minutes)
	{
		// get the minute portion of the calendar
		final int m = calendar.get(Calendar.MINUTE);
		
		// get offset to round to nearest multiple
		final int offset = m % minutes;
		
		// offset to nearest multiple
		calendar.add(Calendar.MINUTE, offset <= (minutes / 2) ? -offset : (minutes - offset));
		
		// remove the seconds and milliseconds
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		// return for convenience
		return calendar;
	}
	

	/**
	 * converts a Calendar to another TimeZone
	 * 
	 * @param calendar
	 *            the Calendar to convert
	 * @param tz
	 *            the TimeZone to change <b>calendar</b> into
	 * @return a new Calendar object set to the correct TimeZone
	 */
	public static Calendar toTimeZone(Calendar calendar, final TimeZone tz) {
		if (calendar == null) {
			throw new IllegalArgumentException("calendar cannot be null");
		} else if (tz == null) {
			throw new IllegalArgumentException("time zone cannot be null");
		}

		Calendar cal = Calendar.getInstance(calendar.getTimeZone());
		// The instant is copied into a new calendar, so the argument is left unchanged and only
		// the field view moves to tz.
		cal.setTime(calendar.getTime());
		cal.setTimeZone(tz);
		return cal;
	}
	
	
	/**
	 * formats the given calendar in the device's time zone like so: {@link JSATimeUtil#SIMPLE_DATE_TIME_FORMAT}
	 * 
	 * @param calendar the Calendar to format
	 * 
	 * @throws IllegalArgumentException if calendar is null
	 */
	public static String formatDateInDeviceTimeZone(Calendar calendar) {
		if (calendar == null) {
			throw new IllegalArgumentException();
		}
		return formatDateInDeviceTimeZone(calendar, SIMPLE_DATE_TIME_FORMAT);
	}
	
	
	/**
	 * formats the given calendar in the device's time zone.
	 * 
	 * @param calendar the Calendar to format
	 * 
	 * @throws IllegalArgumentException if either of the arguments are null
	 */
	public static String formatDateInDeviceTimeZone(Calendar calendar, String format) {
		if (calendar == null || format == null) {
			throw new IllegalArgumentException();
		}
		return formatDateInTimeZone(calendar, format, TimeZone.getDefault());
	}
	
	
	/**
	 * formats the date based on the calendar's time zone.
	 * 
	 * @param calendar - the calendar to use
	 * @return the formatted calendar date in the calendar's time zone
	 */
	public static String formatDateInCalendarTimeZone(Calendar calendar)
	{
		if (calendar == null)
			throw new IllegalArgumentException();
		
		return formatDateInCalendarTimeZone(calendar, SIMPLE_DATE_TIME_FORMAT);
	}

	
	/**
	 * formats the date based on the calendar's time zone.
	 * 
	 * @param calendar - the calendar to use
	 * @param format - the format to generate the string with, or null for {@link #SIMPLE_DATE_TIME_FORMAT}
	 * @return the formatted calendar date in the calendar's time zone
	 */
	public static String formatDateInCalendarTimeZone(Calendar calendar, String format)
	{
		if (calendar == null)
			throw new IllegalArgumentException();
		
		// A null format falls back to the simple format here, unlike the device overload, which
		// rejects it.
		return formatDateInTimeZone(calendar, format == null ? SIMPLE_DATE_TIME_FORMAT : format, calendar.getTimeZone());
	}


	/**
	 * formats the date with the passed time zone.
	 * 
	 * @param calendar - the calendar to use
	 * @param timeZone - the time zone to format against
	 * @return the formatted calendar date in the passed time zone
	 */
	public static String formatDateInTimeZone(Calendar calendar, TimeZone timeZone)
	{
		if (calendar == null)
			throw new IllegalArgumentException();
		
		return formatDateInTimeZone(calendar, SIMPLE_DATE_TIME_FORMAT, timeZone);
	}


	/**
	 * formats the date with the passed time zone.
	 * 
	 * @param calendar - the calendar to use
	 * @param format - the format to generate the string with
	 * @param timeZone - the time zone to format against
	 * @return the formatted calendar date in the passed time zone
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatDateInTimeZone(Calendar calendar, String format, TimeZone timeZone)
	{
		if ((calendar == null) || (format == null))
			throw new IllegalArgumentException();
		
		// format the date in the target time zone
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		// A null time zone passes no check here; only calendar and format are required.
		formatter.setTimeZone(timeZone);
		return formatter.format(calendar.getTime());
	}


	/**
	 * parses the date in the targeted time zone.
	 * 
	 * @param date - the string date to parse
	 * @param format - the format to read when parsing
	 * @param timeZone - the time zone to expect the date to be in
	 * @return the calendar that was just parsed with correct time zone
	 * @throws IllegalArgumentException if any of the passed in arguments is null
	 * @throws ParseException if {@code date} cannot be parsed
	 * 
	 * @see SimpleDateFormat
	 * @see SimpleDateFormat#parse(String)
	 */
	@SuppressLint("SimpleDateFormat")
	public static Calendar parseDateInTimeZone(String date, String format, TimeZone timeZone) throws ParseException
	{
		if ((date == null) || (format == null) || (timeZone == null))
			throw new IllegalArgumentException();
		
		// The formatter and the returned calendar both use timeZone, so the parsed fields read as
		// local time in that zone.
		Calendar ret = Calendar.getInstance(timeZone);
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		formatter.setTimeZone(timeZone);
		ret.setTime(formatter.parse(date));
		return ret;		
	}
}
