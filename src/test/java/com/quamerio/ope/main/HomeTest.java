/*
 * Exercises the home screens against seeded server data. It covers dashboard counts and tiles, and
 * a pull-to-refresh after a bike is added. It also covers switching agency through a popup list
 * and, once there are many agencies, through a search screen. Finally it checks drawer items
 * refused to one account and the map of vehicle markers and district polygons. Each test signs in
 * first, because what the home screens load depends on the session.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The home screens (B1, B2 on the dashboard, B8, B9). */
public class HomeTest extends AppTest {

    @Test
    public void dashboardCountsTilesAndRefresh() throws Exception {
        signIn("13800000001", "0");
        final MainGlyActivity home = start(MainGlyActivity.class);
        // Waiting on the total confirms the dashboard data has arrived before the other counters
        // are read.
        waitUntil(() -> text(home, R.id.tv_car_acount).equals("6"));
        assertEquals("2", text(home, R.id.tv_car_rent));
        assertEquals("4", text(home, R.id.tv_car_unrent));
        assertEquals("1", text(home, R.id.tv_shortrent_amount));
        assertEquals("6", text(home, R.id.tv_member_amount));
        assertEquals("2", text(home, R.id.tv_member_verify));
        assertEquals("城东加盟商", text(home, R.id.tv_agency));
        // Orders are dated relative to the day the test runs, so the expected count is worked out
        // from the table. Only orders of customer 1 whose start time begins with today's
        // yyyy-MM-dd count.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        int orders = 0;
        for (JSONObject order : server.table("orders")) {
            orders += order.optString("custid").equals("1") && order.optString("starttime").startsWith(today) ? 1 : 0;
        }
        assertEquals(orders + "", text(home, R.id.tv_order_amount));

        click(home, R.id.ll_summary);
        assertEquals(CarRentRecordActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        click(home, R.id.ll_car_rent);
        Intent list = nextStarted(home);
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        // The rented tile opens the vehicle list with a status extra that filters it, here 2.
        assertEquals(2, list.getIntExtra(MainActivity.RETENTEDSTATUS, 0));

        // A copy of bike 2 with a new id and code raises the total from 6 to 7. Because the
        // unrented count goes from 4 to 5, the copy counts as not rented.
        server.table("bikes").add(new JSONObject(server.row("bikes", "bikeid", "2").toString()).put("bikeid", "8").put("bikecode", "B1008"));
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.findViewById(R.id.srl_dashboard);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        waitUntil(() -> text(home, R.id.tv_car_acount).equals("7"));
        assertEquals("5", text(home, R.id.tv_car_unrent));
    }

    @Test
    public void switchAgencyByPopupAndBySearch() throws Exception {
        signIn("13800000001", "0");
        // The controller is kept so that the same activity can be paused and resumed later.
        ActivityController<MainGlyActivity> controller = Robolectric.buildActivity(MainGlyActivity.class).setup();
        final MainGlyActivity home = controller.get();
        waitUntil(() -> text(home, R.id.tv_car_acount).equals("6"));
        click(home, R.id.tv_agency);
        // Position 1 of the popup's list picks the second agency, which has one vehicle.
        pick(home, "listView", 1);
        waitUntil(() -> text(home, R.id.tv_car_acount).equals("1"));
        assertEquals("城西加盟商", text(home, R.id.tv_agency));

        // ten agencies or more: the names are picked on SearchLocationActivity
        for (int i = 3; i <= 11; i++) {
            // These nine agencies join the two seeded ones, giving the 11 entries waited for
            // below.
            server.table("agencies").add(new JSONObject().put("custid", i + "").put("custname", "加盟商" + i));
        }
        // Pause and resume make the screen reload its agencies, so the larger list takes effect.
        controller.pause().resume();
        waitUntil(() -> ((List<?>) ReflectionHelpers.getField(home, "agencySpinnerList")).size() == 11);
        // With this many agencies, the agency click starts the search screen instead of the popup.
        click(home, R.id.tv_agency);
        Intent intent = nextStarted(home);
        SearchLocationActivity search = start(SearchLocationActivity.class, intent);
        type(search, R.id.et_search, "城东");
        // The typed filter leaves the wanted agency at position 0, and picking it finishes the
        // search screen with a result.
        pick(search, "lv_location", 0);
        assertTrue(search.isFinishing());
        // The search screen's result intent is handed back to the home screen as if the user had
        // returned from it.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitUntil(() -> text(home, R.id.tv_car_acount).equals("6"));
        assertEquals("城东加盟商", text(home, R.id.tv_agency));
    }

    @Test
    public void drawerRefusesPatrolAndOpensAllowedItems() throws Exception {
        signIn("13800000004", "3");
        MainActivity home = start(MainActivity.class);
        for (int id : new int[]{R.id.car_map, R.id.rent_record}) {
            selectDrawerItem(home, id);
            assertEquals("您没有权限访问", toast());
            // A refused item only shows a toast, so no activity is started and nextStarted is
            // null.
            assertNull(nextStarted(home));
        }
        selectDrawerItem(home, R.id.modify_password);
        assertEquals(ModifyPasswordActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void mapShowsVehiclesAndDistricts() throws Exception {
        signIn("13800000005", "4");
        final MainActivity home = start(MainActivity.class);
        // Waiting for the agency ensures the home screen has loaded before the drawer is used.
        waitUntil(() -> text(home, R.id.tv_agency).equals("城东加盟商"));
        selectDrawerItem(home, R.id.car_map);
        Intent intent = nextStarted(home);
        assertEquals(ShowCarActivity.class.getName(), intent.getComponent().getClassName());
        final AMap map = ReflectionHelpers.getField(start(ShowCarActivity.class, intent), "aMap");
        waitUntil(() -> map.getMarkers().size() == 6);
        Marker low = null;
        for (Marker marker : map.getMarkers()) {
            // The loop keeps the last marker whose title names bike B1004, or null if none does.
            low = marker.getTitle().equals("车牌:B1004") ? marker : low;
        }
        assertEquals("电量:15%", low.getSnippet());
        // The icon follows the charge level; a charge of 15% selects the resource checked here.
        assertEquals(R.mipmap.show_car_electric_20, low.getIcon().getResId());
        assertEquals(30.276, low.getPosition().latitude, 1e-6);
        // Each district is one polygon; the first has four corners.
        assertEquals(2, map.getPolygons().size());
        assertEquals(4, map.getPolygons().get(0).getPoints().size());
        assertEquals(120.182, map.getPolygons().get(1).getPoints().get(2).longitude, 1e-6);
    }
}
