package com.quamerio.ope;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.quamerio.ope.main.CarInfoActivity;
import com.quamerio.ope.main.MainActivity;
import com.quamerio.ope.main.MyApplication;
import com.quamerio.ope.server.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.x;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Starts the backend stand-in once, points the app's server setting (and the JVM's HTTP proxy, for
 * images and downloads) at it, and gives it back its seed before each test. The steps the job tests
 * share: screens, lists, dialogs and dates as the user sees and uses them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new BackendServer();
            int port = server.start(0);
            System.setProperty("ope.server", "http://127.0.0.1:" + port);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
        server.reset();
    }

    /**
     * Waits until every request sent so far is answered and the answers have run (they may send more);
     * after each test, so that no answer reaches (or shows a dialog in) a later one.
     */
    @After
    public void finishRequests() throws Exception {
        ExecutorService requests = ReflectionHelpers.getField(x.http(), "executor");
        requests.submit(() -> { }).get(); // every request sent so far has posted its answer
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            idle(0); // the answers, which may send more requests
            requests.submit(() -> { }).get();
        }
    }

    /** A saved session as the sign-in screens write it: the server session comes from quickLogin. */
    protected static void signIn(String tel, String roleType) throws Exception {
        JSONObject user = server.row("users", "tel", tel);
        MyApplication.getApp().getSp().edit()
                .putString("token", user.getString("token"))
                .putString("username", tel)
                .putString("truename", user.getString("truename"))
                .putString("rolecode", user.getString("rolecode"))
                .putString("roleType", roleType)
                .commit();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    /** Runs the main looper until the condition holds (the server's answers arrive on other threads). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle(0);
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the main looper run what is due within the next milliseconds (the lists' delayed refresh takes 1 s). */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void selectDrawerItem(Activity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Taps a row of a list the activity keeps in a field (the lists of its popups). */
    protected static void pick(Activity activity, String listField, int position) {
        ListView list = ReflectionHelpers.getField(activity, listField);
        list.performItemClick(null, position, position);
    }

    protected static AMap map(Activity activity) {
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    /** Taps a vehicle in the vehicle list (home of roles 2–4) and opens its screen once the bike is on its map. */
    protected static CarInfoActivity openVehicle(MainActivity home, String bikecode) throws Exception {
        ListView list = home.findViewById(R.id.xListView);
        waitUntil(() -> texts(list, R.id.tv_licence_plate).contains(bikecode)
                && !"".equals(ReflectionHelpers.getField(home, "districts")));
        list.performItemClick(null, texts(list, R.id.tv_licence_plate).indexOf(bikecode) + 1, 0);
        CarInfoActivity vehicle;
        synchronized (server) { // the bike's answer waits for the options menu (setOptionsMenu needs it), as on a device
            vehicle = start(CarInfoActivity.class, nextStarted(home));
            idle(100);
        }
        waitUntil(() -> !map(vehicle).getMarkers().isEmpty());
        return vehicle;
    }

    /** Data rows of a list with header and footer rows. */
    protected static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The text a row (position 1 is the first data row of an XListView) shows in a view. */
    protected static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The texts of one view in each data row of a list. */
    protected static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows(list); i++) {
            texts.add(text(list, list.getHeaderViewsCount() + i, id));
        }
        return texts;
    }

    /** The texts of a view tree, laid out on a phone-sized screen. */
    protected static String shown(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return allTexts(view);
    }

    private static String allTexts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(allTexts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog ("" for a dialog without one). */
    protected static String message() {
        return dialog() instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()) : "";
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog. */
    protected static void press(int which) {
        Dialog dialog = dialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
        idle(0);
    }

    /** Taps an entry of the latest item dialog. */
    protected static void choose(int which) {
        Dialog dialog = dialog();
        ListView items = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        items.performItemClick(null, which, 0);
        idle(0);
    }

    /** Sets the open date picker to a day and confirms it. */
    protected static void pickDate(LocalDate day) {
        ((DatePickerDialog) dialog()).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
