package com.quamerio.ope.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamerio.ope.AppTest;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;

/** Steps the rental, long-rent and month-card tests share: dialogs and list rows as the user sees them. */
abstract class JobTest extends AppTest {

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps an entry of the latest item dialog. */
    static void choose(int which) {
        Dialog d = dialog();
        ListView items = d instanceof AlertDialog ? ((AlertDialog) d).getListView()
                : ((android.support.v7.app.AlertDialog) d).getListView();
        items.performItemClick(null, which, 0);
        idle(0);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog. */
    static void press(int which) {
        Dialog d = dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which)).performClick();
        idle(0);
    }

    static String message() {
        return dialog() instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()) : "";
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Data rows of a list with header and footer rows. */
    static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The text a row (position 1 is the first data row) shows in a view. */
    static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sets the open date picker to a day and confirms it. */
    static void pickDate(LocalDate day) {
        ((DatePickerDialog) dialog()).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
