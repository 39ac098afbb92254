/*
 * Lets the user choose between an immediate time and a specific date and time, and returns the
 * choice to the caller as text. Choosing a time goes from click_btnSelectTime to the date dialog
 * (onDateSet) and then the time dialog (onTimeSet). Both callbacks check the shared calendar
 * against a lower bound about a minute after Utils.getFixCalendar and an upper bound 72 hours
 * later, and reset it on failure. isDateChanged both filters repeated dialog callbacks and tells
 * click_btnDone whether to return a result, while the dialog fragments read the same calendar
 * through getCalendar.
 */
package dalrotro.xtaxer.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dranodor.core.utils.Log;
import com.dranodor.core.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.utils.LocaleManager;

public class TimePicker2Activity extends FragmentActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Result extra holding the selection as "yyyy-MM-dd HH:mm".
     */
    public static final String EXTRA_DATETIME = "$datetime";

    private final String TAG = TimePicker2Activity.class.getSimpleName();

    /**
     * Lead time, in minutes, added to the reference time when a too-early selection is pulled
     * forward.
     */
    private static final int ORDER_TIME_GAP_MINUTE = 2;

    private boolean timeChanged = false;
    private boolean timeScrolled = false;
    private TextView textDate = null;
    private TextView textTime = null;
    private LinearLayout layoutTimeUrgent;
    private LinearLayout layoutTimeSelect;
    /**
     * Display formats follow the default locale.
     */
    private DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private DateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM", Locale.getDefault());
    /**
     * Single shared selection, set in onCreate and changed by the dialog callbacks and the urgent
     * button.
     */
    private Calendar calendar = null;
    /**
     * Set by onDateSet and onTimeSet to block a repeated callback, and cleared by
     * click_btnSelectTime and before the time dialog opens. click_btnDone returns a result only
     * while it is true.
     */
    private boolean isDateChanged = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_picker2);

        textTime = findViewById(R.id.text_time);
        textDate = findViewById(R.id.text_date);
        layoutTimeUrgent = findViewById(R.id.layout_time_now);
        layoutTimeSelect = findViewById(R.id.layout_time_select);

        // Starts 15 minutes after the reference time, so 10:00 shows 10:15, with the now row
        // highlighted.
        calendar = Utils.getFixCalendar();
        calendar.add(Calendar.MINUTE, 15);

        textTime.setText(timeFormat.format(calendar.getTimeInMillis()));
        textDate.setText(Utils.getDayStringForCalendar(this, calendar.getTimeInMillis()));

        refreshCheckBoxes(true);
    }

    /**
     * Highlights exactly one of the two rows with the list_selector color: the now row when isNow
     * is true, otherwise the select row.
     */
    private void refreshCheckBoxes(boolean isNow) {
        if (isNow) {
            layoutTimeUrgent.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.list_selector));
            layoutTimeSelect.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.xwhite));
        }
        else {
            layoutTimeUrgent.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.xwhite));
            layoutTimeSelect.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.list_selector));
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Log.d(TAG, "onDateSet()");
        // Handles only a visible picker, and only the first callback after the flag was cleared.
        if (view.isShown() && !isDateChanged) {
            isDateChanged = true;

            // monthOfYear is zero-based like Calendar.MONTH; hour and minute keep their earlier
            // values.
            calendar.set(year, monthOfYear, dayOfMonth);

            boolean requestTime = false;

            // On either failure the calendar has already been reset and no time dialog opens.
            // isDateChanged stays true, so Done would return the reset value.
            if (!checkDateCorrectnessAndAdjust()) {
                Log.e(TAG, "wrong date selected");
                showErrorDialog(getString(R.string.msg_wrong_time_selected));
                refreshCheckBoxes(true);
            }
            else if (!checkDateCorrectnessForUpperLimit()) {
                Log.e(TAG, "wrong date (upper limit)");
                showErrorDialog(getString(R.string.msg_wrong_upper_limit_selected));
                refreshCheckBoxes(true);
            }
            else {
                textDate.setText(Utils.getDayStringForCalendar(this, calendar.getTimeInMillis()));
                refreshCheckBoxes(false);
                requestTime = true;
            }

            invalidateOptionsMenu();

            if (requestTime) {
                Log.d(TAG, "request time");
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(getSupportFragmentManager(), "timePicker");
                // Cleared so onTimeSet accepts the time dialog's callback.
                isDateChanged = false;
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Log.d(TAG, "onTimeSet()");

        // Accepts the time only after onDateSet cleared the flag. Setting it again below marks a
        // finished selection and blocks a repeated callback.
        if (!isDateChanged) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            if (!checkDateCorrectnessAndAdjust()) {
                Log.e(TAG, "wrong time selected");
                showErrorDialog(getString(R.string.msg_wrong_time_selected));
                refreshCheckBoxes(true);
            }
            else if (!checkDateCorrectnessForUpperLimit()) {
                Log.e(TAG, "wrong time (upper limit)");
                showErrorDialog(getString(R.string.msg_wrong_upper_limit_selected));
                refreshCheckBoxes(true);
            }
            else {
                textTime.setText(timeFormat.format(calendar.getTimeInMillis()));
                refreshCheckBoxes(false);
            }

            invalidateOptionsMenu();

            isDateChanged = true;
        }
    }

    /**
     * Returns false when the selection is less than one minute after the reference time, any past
     * time included. It then moves the selection to the reference time plus ORDER_TIME_GAP_MINUTE,
     * rounded up to a multiple of five minutes, and shows it. For example, 10:07 becomes 10:09 and
     * then 10:10, while 10:13 becomes 10:15 and needs no rounding.
     */
    private boolean checkDateCorrectnessAndAdjust() {
        boolean toReturn = true;

        long time = calendar.getTimeInMillis();
        Calendar currTimeCalendar = Utils.getFixCalendar();

        long timeDifference = time - currTimeCalendar.getTimeInMillis();

        if (timeDifference < 60 * 1000) {
            currTimeCalendar.add(Calendar.MINUTE, ORDER_TIME_GAP_MINUTE);
            int remainder = currTimeCalendar.get(Calendar.MINUTE) % 5;
            if (remainder > 0) {
                currTimeCalendar.add(Calendar.MINUTE, (5 - remainder));
            }
            calendar.setTime(currTimeCalendar.getTime());

            textTime.setText(timeFormat.format(calendar.getTimeInMillis()));
            textDate.setText(Utils.getDayStringForCalendar(this, calendar.getTimeInMillis()));

            toReturn = false;
        }

        return toReturn;
    }

    /**
     * Returns false when the selection lies less than one minute before the reference time plus 72
     * hours, or later. With a reference of Monday 10:00 the limit is Thursday 10:00, so Thursday
     * 09:59:30 fails. On failure the calendar is set to a fresh Utils.getFixCalendar value and
     * both labels show it.
     */
    private boolean checkDateCorrectnessForUpperLimit() {
        boolean toReturn = true;

        long time = calendar.getTimeInMillis();
        Calendar upperLimitCalendar = Utils.getFixCalendar();
        upperLimitCalendar.add(Calendar.HOUR, 72);

        long timeDifference = upperLimitCalendar.getTimeInMillis() - time;

        if (timeDifference < 60 * 1000) {
            upperLimitCalendar.add(Calendar.MINUTE, ORDER_TIME_GAP_MINUTE);
            int remainder = upperLimitCalendar.get(Calendar.MINUTE) % 5;
            if (remainder > 0) {
                upperLimitCalendar.add(Calendar.MINUTE, (5 - remainder));
            }
            calendar.setTime(Utils.getFixCalendar().getTime());

            textTime.setText(timeFormat.format(calendar.getTimeInMillis()));
            textDate.setText(Utils.getDayStringForCalendar(this, calendar.getTimeInMillis()));

            toReturn = false;
        }

        return toReturn;
    }

    /**
     * Rounds the minute up to the next multiple of five, so 10:12 becomes 10:15; exact multiples
     * stay as they are.
     */
    public void adjustTime() {
        int remainder = calendar.get(Calendar.MINUTE) % 5;
        if (remainder > 0) {
            calendar.add(Calendar.MINUTE, (5-remainder));
        }
    }

    /**
     * Opens at the activity's current selection and reports through onTimeSet, so it must be
     * hosted by a TimePicker2Activity. The 12- or 24-hour mode follows the device setting.
     */
    public static class TimePickerFragment extends DialogFragment {

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar currentCalendar = ((TimePicker2Activity) getActivity()).getCalendar();

            int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = currentCalendar.get(Calendar.MINUTE);

            return new TimePickerDialog(getActivity(), (TimePicker2Activity) getActivity(), hour, minute, android.text.format.DateFormat.is24HourFormat(getActivity()));
        }
    }

    /**
     * Opens at the selected day and reports through onDateSet; Calendar.MONTH is zero-based, as
     * DatePickerDialog expects.
     */
    public static class DatePickerFragment extends DialogFragment {

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar currentCalendar = ((TimePicker2Activity) getActivity()).getCalendar();

            int year = currentCalendar.get(Calendar.YEAR);
            int month = currentCalendar.get(Calendar.MONTH);
            int day = currentCalendar.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), (TimePicker2Activity) getActivity(), year, month, day);
        }
    }

    /**
     * Returns the live calendar, not a copy, so the fragments open at the current selection.
     */
    public Calendar getCalendar() {
        return calendar;
    }

    private void showErrorDialog(String msg) {
        Intent intent = new Intent(this, ErrorDialogActivity.class);
        Bundle extras = new Bundle();
        extras.putString(ErrorDialogActivity.EXTRA_INFO, msg);
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void click_btnBack(View view){
        Log.d(TAG, "click_btnBack()");
        setResult(RESULT_CANCELED);
        finish();
    }

    public void click_btnDone(View view){
        Log.d(TAG, "click_btnDone()");

        // The flag is false at start and after click_btnSelectTime until a dialog callback sets
        // it. If the user leaves the date dialog without choosing, Done returns RESULT_CANCELED.
        if (isDateChanged) {
            // Machine-readable for the caller and the server, so always ASCII digits; only the
            // display formats follow the default locale.
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            String datetime = outputFormat.format(calendar.getTimeInMillis());
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DATETIME, datetime);
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void click_btnUrgent(View view){
        Log.d(TAG, "click_btnDone()");

        // Moves the selection to the reference time and highlights the now row without touching
        // isDateChanged. Done returns this time only if an earlier selection set the flag.
        refreshCheckBoxes(true);
        calendar.setTime(Utils.getFixCalendar().getTime());

        textTime.setText(timeFormat.format(calendar.getTimeInMillis()));
        textDate.setText(Utils.getDayStringForCalendar(this, calendar.getTimeInMillis()));

    }

    public void click_btnSelectTime(View view){
        Log.d(TAG, "click_btnSelectTime()");

        // The flag is cleared so that onDateSet's guard admits the date dialog's first callback.
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
        isDateChanged=false;
    }
}
