/*
 * Builds a month calendar in code: a header with previous and next buttons and month and year
 * spinners, a row of weekday names, a seven-by-six grid of day numbers, and a pager that fills the
 * remaining height. Every button, spinner and grid event moves the shared static Calendar, tells
 * the optional CalendarListener, and then calls updateListAdapters. That method refills the grid
 * with the month padded by days from the months on either side. updateView then aligns the
 * spinners, the highlighted cell and the enabled state of the arrow buttons with the calendar.
 * Attributes must be read before buildLayout runs, because buildLayout uses the resource ids they
 * set.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class JSACalendarView extends LinearLayout {

	/**
	 * Used as the earliest year when no start-year attribute is given; it is the last entry in the
	 * year spinner and the lower limit for the previous-month button.
	 */
	private static final int DEFAULT_START_YEAR = 1900;
	private static final int GRID_COLUMN_COUNT = 7;
	private static final int GRID_ROW_COUNT = 6;
	/**
	 * Forty-two cells always hold a month, since at most six leading pad cells plus 31 days make
	 * 37, leaving at least five trailing cells.
	 */
	private static final int GRID_SIZE = GRID_ROW_COUNT * GRID_COLUMN_COUNT;
	/**
	 * Static, so every JSACalendarView in the process reads and moves this same calendar, and
	 * setCalendar replaces it for all of them.
	 */
	private static Calendar mCalendar = Calendar.getInstance();

	private int mPreviousMonthImageBackgroundResourceId;
	private int mNextMonthImageBackgroundResourceId;
	private int mSelectedDayLayoutResourceId;
	private int mDaysInMonthLayoutResourceId;
	private int mMonthSpinnerItemLayoutResourceId;
	private int mYearSpinnerItemLayoutResourceId;
	private int mMonthSpinnerDropDownLayoutResourceId;
	private int mYearSpinnerDropDownLayoutResourceId;
	private int mDaysInDifferentMonthLayoutResourceId;
	/**
	 * Oldest year offered by the year spinner; it must not exceed the calendar's year when the
	 * years adapter is built, or the years array size goes negative and construction throws.
	 */
	private int mStartYear;
	private int mWeekdayNamesLayoutResourceId;
	private ImageButton mPreviousMonthButton;
	private GridView mWeekdaysGridView;
	private JSACyclicViewPager mCyclicViewPager;
	private GridView mDaysGridView;
	private ImageButton mNextMonthButton;
	private Spinner mYearSpinner;
	private Spinner mMonthSpinner;
	private Context mContext;
	private CalendarListener mListener;
	private WeekdaysArrayAdapter mWeekdaysAdapter;
	private MonthsArrayAdapter mMonthsAdapter;
	private YearsArrayAdapter mYearsAdapter;
	private DaysArrayAdapter mDaysAdapter;
	private String[] mMonthNames;
	private String[] mWeekdayNames;

	public JSACalendarView(Context context) {
		super(context);
		mContext = context;

		// A view made in code is never inflated, so it takes the default attributes and builds
		// its layout here.
		initialiseAttributes(null);
		buildLayout();
	}

	/**
	 * An inflated view only reads its attributes here; buildLayout waits for onFinishInflate, so
	 * it runs exactly once per view.
	 */
	public JSACalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		initialiseAttributes(attrs);
	}

	protected void initialiseAttributes(AttributeSet attrs) {
		// With null attrs, as from the code-only constructor, every lookup below falls back to its
		// default resource. The numeric indexes are positions within the JSACalendarView
		// styleable.
		TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.JSACalendarView);
		mMonthNames = this.getResources().getStringArray(
				typedArray.getResourceId(
						1,
						R.array.JSACalendarView_month_names));

		mWeekdayNames = this.getResources().getStringArray(
				typedArray.getResourceId(
						0,
						R.array.JSACalendarView_weekday_names));

		mWeekdayNamesLayoutResourceId = typedArray.getResourceId(
				3,
				android.R.layout.test_list_item);
		mDaysInMonthLayoutResourceId = typedArray.getResourceId(
				4,
				android.R.layout.simple_list_item_1);
		mDaysInDifferentMonthLayoutResourceId = typedArray.getResourceId(
				6,
				android.R.layout.simple_list_item_1);
		mSelectedDayLayoutResourceId = typedArray.getResourceId(
				5,
				android.R.layout.simple_list_item_1);
		mMonthSpinnerItemLayoutResourceId = typedArray.getResourceId(
				9,
				android.R.layout.simple_spinner_item);
		mYearSpinnerItemLayoutResourceId = typedArray.getResourceId(
				11,
				android.R.layout.simple_spinner_item);
		mMonthSpinnerDropDownLayoutResourceId = typedArray.getResourceId(
				10,
				android.R.layout.simple_list_item_single_choice);
		mYearSpinnerDropDownLayoutResourceId = typedArray.getResourceId(
				12,
				android.R.layout.simple_list_item_single_choice);
		mPreviousMonthImageBackgroundResourceId = typedArray.getResourceId(
				7,
				android.R.drawable.ic_media_previous);
		mNextMonthImageBackgroundResourceId = typedArray.getResourceId(
				8,
				android.R.drawable.ic_media_next);
		
		mStartYear = typedArray.getInt(2, DEFAULT_START_YEAR);

		// The TypedArray must be recycled once read, and no value may be read from it afterwards.
		typedArray.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		buildLayout();
	}

	protected void buildLayout() {
		LinearLayout header = new LinearLayout(mContext);
		header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams paramsFixed = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mPreviousMonthButton = new ImageButton(mContext);
		mPreviousMonthButton.setLayoutParams(paramsFixed);
		mPreviousMonthButton.setBackgroundResource(mPreviousMonthImageBackgroundResourceId);
		mNextMonthButton = new ImageButton(mContext);
		mNextMonthButton.setLayoutParams(paramsFixed);
		mNextMonthButton.setBackgroundResource(mNextMonthImageBackgroundResourceId);

		LinearLayout.LayoutParams paramsFlexible = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsFlexible.weight = 1;
		paramsFlexible.gravity = android.view.Gravity.CENTER_HORIZONTAL;
		mMonthSpinner = new Spinner(mContext);
		mMonthSpinner.setLayoutParams(paramsFlexible);
		mYearSpinner = new Spinner(mContext);
		mYearSpinner.setLayoutParams(paramsFlexible);

		header.addView(mPreviousMonthButton);
		header.addView(mMonthSpinner);
		header.addView(mYearSpinner);
		header.addView(mNextMonthButton);

		mWeekdaysGridView = new GridView(mContext);
		mWeekdaysGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		mDaysGridView = new GridView(mContext);
		mDaysGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Zero height with weight 1 lets the pager fill whatever height the header, weekday row and
		// days grid leave over.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		layoutParams.weight = 1;
		mCyclicViewPager = new JSACyclicViewPager(this.getContext());
		mCyclicViewPager.setLayoutParams(layoutParams);

		this.addView(header);
		this.addView(mWeekdaysGridView);
		this.addView(mDaysGridView);
		this.addView(mCyclicViewPager);

		// The header, the weekday row, the days grid and the pager stack vertically in the order
		// they were added.
		this.setOrientation(LinearLayout.VERTICAL);

		// Listeners and adapters need the views created above, and updateView needs all four
		// adapters, so these three calls must stay in this order.
		initialiseViews();
		updateListAdapters(false);
		updateView();
	}

	/**
	 * Both grids use seven stretched columns, so weekday names line up above day cells; the day
	 * grid starts on Sunday, so the weekday names must be in Sunday-first order.
	 */
	protected void initialiseViews() {
		mDaysGridView.setNumColumns(GRID_COLUMN_COUNT);
		mDaysGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mWeekdaysGridView.setNumColumns(GRID_COLUMN_COUNT);
		mWeekdaysGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

		mDaysGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> view, View v, int position, long id) {
				// The clicked position locates the cell in the padded grid, and the item gives the
				// day number shown in it, which may belong to a neighbouring month.
				JSACalendarView.this.onDayClick(position, (Integer) view.getItemAtPosition(position));
			}
		});

		mPreviousMonthButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JSACalendarView.this.onPreviousMonthClick();
			}
		});

		mNextMonthButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JSACalendarView.this.onNextMonthClick();
			}
		});

		mMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> view, View v, int position, long id) {
				JSACalendarView.this.onMonthSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// no action
			}
		});

		mYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> view, View v, int position, long id) {
				JSACalendarView.this.onYearSelected((Integer) view.getItemAtPosition(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// no action
			}
		});
	}

	/**
	 * Adapters are created only when missing, except that the days adapter is rebuilt on request,
	 * as setCalendar and setStartYear do. The day list is then refilled from the current calendar
	 * on every call.
	 */
	protected void updateListAdapters(boolean recreateDaysAdapter) {
		// create adapters
		if (mDaysAdapter == null || recreateDaysAdapter) {
			createDaysAdapter();
		}
		if (mMonthsAdapter == null) {
			createMonthsAdapter();
		}
		if (mYearsAdapter == null) {
			createYearsAdapter();
		}
		if (mWeekdaysAdapter == null) {
			createWeekdaysAdapter();
		}

		// update adapters
		mDaysAdapter.clear();
		mDaysAdapter.clearSelectedIndices();
		// The selection is cleared before refilling, and updateView below sets it again for the
		// calendar's current day.
		mDaysAdapter.addAllSupport(getDaysOfMonthPadded(mCalendar));

		updateView();
	}

	protected void updateView() {
		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH);
		int highestMonth = mCalendar.getMaximum(Calendar.MONTH);
		int lowestMonth = mCalendar.getMinimum(Calendar.MONTH);

		mMonthSpinner.setSelection(month);
		mYearSpinner.setSelection(mYearsAdapter.getPosition(year));
		// Converts the day to a grid index; for example, a month starting on Wednesday has three
		// pad cells, so day 15 is cell 17.
		mDaysAdapter.setSelectedIndex(mCalendar.get(Calendar.DAY_OF_MONTH) + getDaysPaddedBefore(mCalendar) - 1);
		
		// Next is allowed until December of the real current year, whatever year the spinner list
		// was built from.
		mNextMonthButton.setEnabled(year < Calendar.getInstance().get(Calendar.YEAR) || month < highestMonth);
		// Previous is allowed until January of the start year.
		mPreviousMonthButton.setEnabled(year > mStartYear || month > lowestMonth);
	}

	private void createWeekdaysAdapter() {
		mWeekdaysAdapter = new WeekdaysArrayAdapter(mContext, mWeekdayNamesLayoutResourceId, mWeekdayNames);
		mWeekdaysGridView.setAdapter(mWeekdaysAdapter);
	}

	private void createMonthsAdapter() {
		mMonthsAdapter = new MonthsArrayAdapter(mContext, mMonthSpinnerItemLayoutResourceId, mMonthNames);
		mMonthsAdapter.setDropDownViewResource(mMonthSpinnerDropDownLayoutResourceId);
		mMonthSpinner.setAdapter(mMonthsAdapter);
	}

	private void createYearsAdapter() {
		int year = mCalendar.get(Calendar.YEAR);
		// The list runs newest first: with start year 1900 and calendar year 1905 it holds 1905
		// down to 1900, six entries.
		Integer[] years = new Integer[year - mStartYear + 1];
		for(int i = years.length - 1; i >= 0; i--) {
			years[i] = year - i;
		}

		mYearsAdapter = new YearsArrayAdapter(mContext, mYearSpinnerItemLayoutResourceId, years);
		mYearsAdapter.setDropDownViewResource(mYearSpinnerDropDownLayoutResourceId);
		mYearSpinner.setAdapter(mYearsAdapter);
	}

	private void createDaysAdapter() {
		// The three layout ids are indexed by DaysArrayAdapter.getItemViewType: in-month day, day
		// of another month, selected day.
		mDaysAdapter = new DaysArrayAdapter(mContext, new int[] {mDaysInMonthLayoutResourceId,
				mDaysInDifferentMonthLayoutResourceId, mSelectedDayLayoutResourceId},
				getDaysOfMonthPadded(mCalendar));

		mDaysGridView.setAdapter(mDaysAdapter);
	}

	private static int getDaysPaddedAfter(Calendar calendar) {
		int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// For example, a 30-day month with three pad cells before it leaves 42 - 30 - 3 = 9
		// trailing cells.
		return GRID_SIZE - daysInMonth - getDaysPaddedBefore(calendar);
	}

	private static int getDaysPaddedBefore(Calendar calendar) {
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.setTime(calendar.getTime());
		// Works on a copy, so the shared calendar keeps its day; DAY_OF_WEEK counts Sunday as 1,
		// so a month starting on Wednesday (4) gives three pad cells.
		tempCalendar.set(Calendar.DAY_OF_MONTH, 1); // first day in current
													// month

		return tempCalendar.get(Calendar.DAY_OF_WEEK) - 1; // days from current
															// Sunday
	}

	private static boolean isDayInMonth(Calendar calendar, int index) {
		int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstCurrentMonthIndex = getDaysPaddedBefore(calendar);
		// True only for cells between the first and last day of the calendar's month; pad cells on
		// either side give false.
		return index >= firstCurrentMonthIndex && index - firstCurrentMonthIndex < daysInMonth;
	}

	private static List<Integer> getDaysOfMonthPadded(Calendar calendar) {
		int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int numBefore = getDaysPaddedBefore(calendar);
		int numAfter = getDaysPaddedAfter(calendar);

		// days from previous month
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.setTime(calendar.getTime());
		tempCalendar.add(Calendar.MONTH, -1); // add a negative month

		int daysInPreviousMonth = tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		List<Integer> days = new ArrayList<Integer>();
		// Fills the leading pad cells with the last days of the previous month; for a 31-day
		// previous month and three pad cells this adds 29, 30, 31.
		for (int i = daysInPreviousMonth - numBefore + 1; i <= daysInPreviousMonth; i++) { // one
																							// based
			days.add(i);
		}
		for (int i = 1; i <= daysInMonth; i++) { // one based
			days.add(i);
		}
		// The trailing pad cells count up from 1 of the next month, making the list 42 entries
		// long.
		for (int i = 1; i <= numAfter; i++) {
			days.add(i);
		}

		return days;
	}

	protected void onYearSelected(int year) {
		// add keeps the day within the new year's month, e.g. February 29 becomes February 28.
		mCalendar.add(Calendar.YEAR, year - mCalendar.get(Calendar.YEAR));
		if (this.mListener != null)
			this.mListener.onDateChanged(mCalendar.getTime());
		updateListAdapters(false);
	}

	protected void onMonthSelected(int month) {
		// add keeps the day within the new month, e.g. January 31 becomes February 28 or 29.
		mCalendar.add(Calendar.MONTH, month - mCalendar.get(Calendar.MONTH));
		if (this.mListener != null)
			this.mListener.onDateChanged(mCalendar.getTime());
		updateListAdapters(false);
	}

	protected void onNextMonthClick() {
		mCalendar.add(Calendar.MONTH, 1);
		if (this.mListener != null)
			this.mListener.onDateChanged(mCalendar.getTime());
		updateListAdapters(false);
	}

	protected void onPreviousMonthClick() {
		mCalendar.add(Calendar.MONTH, -1);
		if (this.mListener != null)
			this.mListener.onDateChanged(mCalendar.getTime());
		updateListAdapters(false);
	}

	/**
	 * Must check isDayInMonth before changing the month, since the padding depends on which month
	 * is current.
	 */
	protected void onDayClick(int index, int day) {
		int daysBeforeMonth = getDaysPaddedBefore(mCalendar);
		if (!isDayInMonth(mCalendar, index)) {
			// An out-of-month cell at or before the first day's index is a leading pad cell, so
			// the month steps back; otherwise it is a trailing cell and the month steps forward.
			// For example, a month starting on Wednesday with cell 1 clicked moves back a month
			// and then sets day 30.
			mCalendar.add(Calendar.MONTH, index <= daysBeforeMonth ? -1 : 1);
		}
		// Setting the day after moving the month puts the clicked number into the month it was
		// shown for, even if the add clamped the day first.
		mCalendar.set(Calendar.DAY_OF_MONTH, day);
		if (this.mListener != null)
			this.mListener.onDaySelected(mCalendar.getTime());
		updateListAdapters(false);
	}

	/**
	 * Looks up the text1 view once per row and caches it, so any layout supplied through the
	 * attributes needs a TextView with id android.R.id.text1.
	 */
	private static class AndroidText1RowWrapper extends JSACustomRowWrapper {

		protected TextView mTextView;

		public AndroidText1RowWrapper(View row) {
			super(row);
		}

		public TextView getTextView() {
			if (mTextView == null) {
				mTextView = (TextView) mRow.findViewById(android.R.id.text1);
			}
			return mTextView;
		}
	}

	protected static class DaysRowWrapper extends AndroidText1RowWrapper {
		public DaysRowWrapper(View row) {
			super(row);
		}
	}

	protected static class DaysArrayAdapter extends JSACustomArrayAdapter<Integer, DaysRowWrapper> {

		public DaysArrayAdapter(Context context, int[] resourceIds, List<Integer> objects) {
			super(DaysRowWrapper.class, context, resourceIds, objects);
		}

		@Override
		protected void updateRow(DaysRowWrapper wrapper, Integer item) {
			// do nothing
		}

		@Override
		protected void updateRow(DaysRowWrapper wrapper, int position) {
			// Day cells are filled by position, reading the number from the adapter's list.
			wrapper.getTextView().setText(getItem(position).toString());
		}

		/**
		 * Returns 0 for an in-month day, 2 for the selected in-month day and 1 for any pad cell,
		 * so pad cells never show as selected.
		 */
		@Override
		public int getItemViewType(int position) {
			int index = 0;

			boolean isSelected = getSelectedIndex() == position;
			boolean isInMonth = isDayInMonth(mCalendar, position);

			if (isInMonth) {
				index = (isSelected) ? 2 : 0;
			}
			else {
				index = 1;
			}

			return index;
		}
	}

	protected static class MonthsRowWrapper extends AndroidText1RowWrapper {
		public MonthsRowWrapper(View row) {
			super(row);
		}
	}

	protected static class MonthsArrayAdapter extends JSACustomArrayAdapter<String, MonthsRowWrapper> {

		public MonthsArrayAdapter(Context context, int resource, List<String> objects) {
			super(MonthsRowWrapper.class, context, resource, objects);
		}

		public MonthsArrayAdapter(Context context, int resource, String[] objects) {
			super(MonthsRowWrapper.class, context, resource, objects);
		}

		@Override
		protected void updateRow(MonthsRowWrapper wrapper, String item) {
			wrapper.getTextView().setText(item);
		}
	}

	protected static class YearsRowWrapper extends AndroidText1RowWrapper {
		public YearsRowWrapper(View row) {
			super(row);
		}
	}

	protected static class YearsArrayAdapter extends JSACustomArrayAdapter<Integer, YearsRowWrapper> {

		public YearsArrayAdapter(Context context, int resource, List<Integer> objects) {
			super(YearsRowWrapper.class, context, resource, objects);
		}
		
		public YearsArrayAdapter(Context context, int resource, Integer[] objects) {
			super(YearsRowWrapper.class, context, resource, objects);
		}

		@Override
		protected void updateRow(YearsRowWrapper wrapper, Integer item) {
			wrapper.getTextView().setText(item.toString());
		}
	}

	protected static class WeekdaysArrayAdapter extends JSACustomArrayAdapter<String, WeekdaysRowWrapper> {

		public WeekdaysArrayAdapter(Context context, int resource, List<String> objects) {
			super(WeekdaysRowWrapper.class, context, resource, objects);
		}

		public WeekdaysArrayAdapter(Context context, int resource, String[] objects) {
			super(WeekdaysRowWrapper.class, context, resource, objects);
		}

		@Override
		protected void updateRow(WeekdaysRowWrapper wrapper, String item) {
			wrapper.getTextView().setText(item);
		}

		/**
		 * Weekday name cells are headings and cannot be clicked or selected.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}

	protected static class WeekdaysRowWrapper extends AndroidText1RowWrapper {
		public WeekdaysRowWrapper(View row) {
			super(row);
		}
	}

	public Calendar getCalendar() {
		return mCalendar;
	}

	/**
	 * Stores the caller's calendar object itself, so later navigation changes that object; an
	 * equal time skips the refresh.
	 */
	public void setCalendar(Calendar calendar) {
		if (!mCalendar.getTime().equals(calendar.getTime())) {
			mCalendar = calendar;
			updateListAdapters(true);
		}
	}
	
	public int getStartYear() {
		return mStartYear;
	}
	
	/**
	 * Rebuilds the year list so the spinner covers the new range, then refreshes the grid and the
	 * selections.
	 */
	public void setStartYear(int startYear) {
		if(mStartYear != startYear) {
			mStartYear = startYear;
			createYearsAdapter();
			updateListAdapters(true);
		}
	}

	public void setCalendarListener(CalendarListener listener) {
		this.mListener = listener;
	}

	/**
	 * Both callbacks get the date after the calendar has moved and before the grid is refilled;
	 * month, year and arrow changes call onDateChanged, and grid clicks call onDaySelected.
	 */
	public static interface CalendarListener {
		/**
		 * Called when a different month or year is selected
		 * 
		 * @param date
		 *            The new date
		 */
		public void onDateChanged(Date date);

		/**
		 * Called when a day is selected
		 * 
		 * @param date
		 *            The new date
		 */
		public void onDaySelected(Date date);
	}
}
