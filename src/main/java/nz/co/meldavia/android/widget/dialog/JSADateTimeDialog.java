package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import nz.co.meldavia.android.R;

/**
 * A dialog to pick a date and a time of day, starting at the given calendar's moment. The chosen
 * moment is read with getDate, in the default time zone, to the minute.
 */
public class JSADateTimeDialog extends JSADialog {

    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;

    public JSADateTimeDialog(Context context, Calendar calendar) {
        super(context);

        // Inflated without a parent; the dialog takes the view through setView.
        View view = LayoutInflater.from(context).inflate(R.layout.date_time_dialog, null);
        mDatePicker = (DatePicker) view.findViewById(R.id.date_picker);
        mTimePicker = (TimePicker) view.findViewById(R.id.time_picker);

        // Calendar months count from 0, as DatePicker's do, so the month passes through unchanged.
        mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The clock follows the user's 12 or 24 hour setting.
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        // HOUR_OF_DAY runs from 0 to 23, which the picker takes in both its 12 and 24 hour views.
        mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        setView(view);
    }

    /**
     * Still valid after the buttons dismiss the dialog, since the pickers keep their values.
     */
    public Date getDate() {
        // Seconds and milliseconds come out as 0. The fields are read in the default time zone, so
        // the same picks give another instant elsewhere.
        Calendar calendar = new GregorianCalendar(
                mDatePicker.getYear(),
                mDatePicker.getMonth(),
                mDatePicker.getDayOfMonth(),
                mTimePicker.getCurrentHour(),
                mTimePicker.getCurrentMinute());
        return calendar.getTime();
    }

    /**
     * The action string labels the single button, which reports a positive event. The calendar and
     * the cancelable flag live in the argument Bundle.
     */
    public static class DialogFragment extends JSADialog.DialogFragment<DefaultDialogConfigurator> {

        protected static final String ARGUMENT_CALENDAR = "calendar";

        public static DialogFragment create(String actionString, Calendar calendar, boolean cancelable) {
            DialogFragment fragment = new DialogFragment();
            fragment.putArgumentDialogConfigurator(new DefaultDialogConfigurator(actionString));
            // The calendar is kept in the arguments, so the dialog can be rebuilt when the
            // fragment is recreated.
            fragment.putArgumentSerializable(ARGUMENT_CALENDAR, calendar);
            fragment.putArgumentBoolean(ARGUMENT_CANCELABLE, cancelable);
            return fragment;
        }

        @Override
        protected JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
            // The fragment, not the dialog, decides whether back or an outside touch cancels.
            setCancelable(getArgumentBoolean(ARGUMENT_CANCELABLE, true));

            // A missing calendar argument makes the constructor fail on its first get.
            return new JSADateTimeDialog(getActivity(), (Calendar) getArgumentSerializable(ARGUMENT_CALENDAR));
        }
    }

}
