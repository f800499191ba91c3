/*
 * Checks the track screens by reading what they drew on the map: polylines, markers and the camera
 * target. Drawing follows a server answer, so each run waits for ended(), the last marker turning
 * red. Only then does assertTrack compare point count, start icon, final latitude and end time.
 * rental() signs in, opens bike B1002's rent records, picks yesterday and taps order DD0002. That
 * leaves the option list from which the two rental runs choose.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;

import org.junit.Test;

import java.time.LocalDate;
import java.util.List;

/** C5–C7: a vehicle's track over a chosen range and over a rental, and where a rental ended. */
public class TrackTest extends AppTest {

    /** Types a range ("yyyy-MM-dd HH:mm" twice) into the open time dialog and confirms it. */
    private static void range(String from, String to) {
        Dialog dialog = dialog();
        int[] ids = {R.id.et_start_year, R.id.et_start_month, R.id.et_start_day, R.id.et_start_hour, R.id.et_start_minute,
                R.id.et_end_year, R.id.et_end_month, R.id.et_end_day, R.id.et_end_hour, R.id.et_end_minute};
        // Splitting on dash, space and colon turns the two "yyyy-MM-dd HH:mm" values into ten
        // parts in the order of ids; a time of 10:00 gives hour "10" and minute "00".
        String[] values = (from + " " + to).split("[- :]");
        for (int i = 0; i < ids.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
        }
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static boolean ended(AMap map) {
        List<Marker> markers = map.getMarkers();
        // This is false while the list is empty or the last marker has no icon, so polling before
        // the track is drawn neither throws nor passes early.
        return !markers.isEmpty() && markers.get(markers.size() - 1).getIcon() != null
                && markers.get(markers.size() - 1).getIcon().getResId() == R.mipmap.gps_red;
    }

    /** The drawn track: points of the last line, start icon, camera on the newest point, end marker's text. */
    private static void assertTrack(AMap map, int points, double lastLat, String end) {
        assertEquals(points, map.getPolylines().get(map.getPolylines().size() - 1).getPoints().size());
        assertEquals(R.mipmap.gps_green, map.getMarkers().get(0).getIcon().getResId());
        assertEquals(lastLat, map.getCameraTarget().latitude, 1e-6);
        assertEquals("结束时间:" + end, map.getMarkers().get(map.getMarkers().size() - 1).getSnippet());
    }

    @Test
    public void trackOverAChosenRange() throws Exception {
        signIn("13800000003", "2");
        CarHistoryLocationActivity track = start(CarHistoryLocationActivity.class, new Intent().putExtra("bikeid", "3"));
        final AMap map = map(track);
        LocalDate today = LocalDate.now();
        LocalDate day = today.minusDays(2);
        range(day + " 10:00", day + " 11:30");
        waitUntil(() -> ended(map));
        // The expected values mean the seeded track rises 0.0001 latitude a minute from 10:00 to
        // 10:59. That gives 60 points and a last latitude of 30.2709, so the 11:30 end adds
        // nothing.
        assertTrack(map, 60, 30.265 + 59 * 0.0001, day + " 10:59:00");

        click(track, R.id.tv_toolbar);
        range(day + " 10:00", today + " 10:00");
        // A range longer than one day is refused at once with a toast, and the map is left with no
        // markers.
        assertEquals("输入的时间请不要超过一天", toast());
        assertTrue(map.getMarkers().isEmpty());

        click(track, R.id.tv_toolbar);
        range(day + " 10:00", day + " 10:10");
        waitUntil(() -> ended(map));
        // 10:00 to 10:10 includes both ends, giving 11 points and a last latitude of 30.266.
        assertTrack(map, 11, 30.265 + 10 * 0.0001, day + " 10:10:00");
    }

    /** Bike B1002's rent records as its vehicle screen opens them; yesterday's ended rental tapped. */
    private CarRentInfoActivity rental() throws Exception {
        signIn("13800000002", "1");
        CarRentInfoActivity rents = start(CarRentInfoActivity.class,
                new Intent().putExtra("carNumber", "B1002").putExtra("electric", 55));
        waitUntil(() -> "没有结束订单信息".equals(toast()));
        click(rents, R.id.btn_date);
        pickDate(LocalDate.now().minusDays(1));
        final ListView list = (ListView) rents.findViewById(R.id.xListView);
        waitUntil(() -> texts(list, R.id.tv_rent_number).contains("订单号：DD0002"));
        // The +1 skips the list position ahead of the data rows; the row view is built from the
        // adapter and clicked directly.
        list.getAdapter().getView(texts(list, R.id.tv_rent_number).indexOf("订单号：DD0002") + 1, null, list).performClick();
        return rents;
    }

    @Test
    public void trackOverARental() throws Exception {
        CarRentInfoActivity rents = rental();
        choose(2);
        CarHistoryLocation2Activity track = start(CarHistoryLocation2Activity.class, nextStarted(rents));
        final AMap map = map(track);
        waitUntil(() -> ended(map));
        // 28 points in steps of 0.0002 give a last latitude of 30.269 + 27 × 0.0002 = 30.2744.
        assertTrack(map, 28, 30.269 + 27 * 0.0002, LocalDate.now().minusDays(1) + " 09:48:00");
    }

    @Test
    public void whereARentalEnded() throws Exception {
        CarRentInfoActivity rents = rental();
        choose(1);
        ShowLastLocationActivity last = start(ShowLastLocationActivity.class, nextStarted(rents));
        Marker marker = map(last).getMarkers().get(0);
        assertEquals("车牌:B1002", marker.getTitle());
        assertEquals(30.273, marker.getPosition().latitude, 1e-9);
        assertEquals(120.152, marker.getPosition().longitude, 1e-9);
        // The electric extra of 55 set in rental() gives the 60 icon.
        assertEquals(R.mipmap.show_car_electric_60, marker.getIcon().getResId());
        assertTrue(marker.isInfoWindowShown());
    }
}
