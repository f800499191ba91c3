/*
 * Runs an administrator's home screen: it loads the signed-in user and their franchisee list,
 * shows dashboard counts, and opens other screens from tiles and a side drawer. Work moves through
 * the Handler as message codes: onResume asks for agency info, and a successful reply stores the
 * customer, districts and related franchisees, then queues both the franchisee popup build and a
 * dashboard fetch, whose reply fills the count views. Switching franchisee posts the choice to the
 * server and reloads agency info, so the list and counts refresh together. Requests that fail with
 * errorcode "60001" try a quick login and retry, or fall back to a full login.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.quamerio.ope.R;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.AppUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;

//管理员使用首页
public class MainGlyActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Message codes for the Handler; GET_AGENCY_INFO is also the request code for the franchisee
     * search screen, so onActivityResult treats its result as a franchisee choice.
     */
    private static final int GET_AGENCY_INFO = 0x02;// 获取用户信息之后的操作
    private static final int SET_DASH_BOARD = 0x09;//设置首页数据
    private static final int GET_DASH_BOARD = 0x10;//获取首页数据
    private static final int SET_AGENCY_INFO = 0x01;// 设置加盟商的spinner
    private static final int GET_UPDATE_INFO = 0x08;
    private static final int READ_UPDATE_INFO = 0x11;

    /**
     * REQUEST_CODE_MAIN marks the vehicle screen, whose result carries a "custname"; REQUEST_CODE
     * results get no special handling beyond the general reload.
     */
    private static final int REQUEST_CODE_MAIN = 2000;
    private static final int REQUEST_CODE = 2001;

    private final String TAG = "MainGlyActivity";

    private DrawerLayout drawer;//滑动抽屉
    private ActionBarDrawerToggle toggle;//滑动布局
    private NavigationView navigationView;//导航按钮
    private TextView tv_username;//用户名称显示

    private PopupWindow mpopupWindow;
    private View popContentView;

    private ListView listView;//加盟商的下拉列表
    private ArrayAdapter<String> kindAdapter;//listView的适配器

    private int flag = 1;
    /**
     * Kept index-aligned with relations: entry i here is the "custname" of relations entry i, so a
     * list position or name index can be used to pick from relations.
     */
    private ArrayList<String> agencySpinnerList = new ArrayList<>();//显示加盟商的名称的集合
    private JSONObject user;//保存用户信息
    private JSONObject customer;//保存加盟商信息
    private String districts = "";//加盟商的地域
    private String truename = "";
    private JSONObject summary;//保存数据的集合
    private long exitTime = 0;
    private JSONObject extraInfo;
    /**
     * Always starts with the current customer, followed by the related franchisees; rebuilt by
     * setAgencySpinnerList.
     */
    private ArrayList<JSONObject> relations = new ArrayList<>();//显示加盟商的对象集合
    /**
     * Related franchisees from the last agency-info reply; setSpinner copies them into relations
     * after the customer.
     */
    private ArrayList<JSONObject> relations01 = new ArrayList<>();
    private String rolecode = "";
    /**
     * When it is 1, the next onResume skips one agency reload and resets it to 0.
     */
    private int backCode = 0;

    protected LinearLayout llSummary;
    protected LinearLayout llCarproblemWait, llCarUnrent, llCarRent, llCarAcount;
    protected LinearLayout llLongRentWait, llMemberverifyWait;
    protected LinearLayout llMemberAmount, llMemberIncrease;
    protected LinearLayout llLongrentAmount, llLongrentDeping, llLongrentDeped;
    /**
     * Anchor view the franchisee popup drops down from.
     */
    protected LinearLayout ancher;
    protected LinearLayout llShortrentAmount, llShortrentOvertime;

    /**
     * These find the same ids as drawer and navigationView, so both pairs refer to the same views.
     */
    protected DrawerLayout drawerLayout;
    protected NavigationView navView;

    protected TextView tvOrderAmount, tvLongRentWait, tvMemberverifyWait, tvCarproblemWait;
    protected TextView tvShortrentAmount, tvShortrentOvertime;
    protected TextView tvLongrentAmount, tvLongrentDeping, tvLongrentDeped;
    protected TextView tvMemberAmount, tvMemberIncrease;
    protected TextView tvCarAcount, tvCarUnrent, tvCarRent;
    protected TextView tvAgency;

    private TextView tvVertify;
    private LinearLayout llVertify;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * initView must run first because initData writes to tvAgency, and setDrawer needs truename
     * and rolecode that initData reads from preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_main_gly);
        initView();
        initData();
        setDrawer();

    }

    /**
     * Binds the dashboard views and registers this activity as click listener for each tile and
     * the franchisee label.
     */
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        ancher = (LinearLayout) findViewById(R.id.ll_ancher);

        tvOrderAmount = (TextView) findViewById(R.id.tv_order_amount);
        llSummary = (LinearLayout) findViewById(R.id.ll_summary);
        llSummary.setOnClickListener(this);

        tvAgency = (TextView) findViewById(R.id.tv_agency);
        tvAgency.setOnClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_dashboard);
        swipeRefreshLayout.setNestedScrollingEnabled(true);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Pull-to-refresh only refetches the dashboard counts, not the franchisee list.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                handler.sendEmptyMessage(GET_DASH_BOARD);
            }
        });

        tvLongRentWait = (TextView) findViewById(R.id.tv_long_rent_wait);
        tvMemberverifyWait = (TextView) findViewById(R.id.tv_memberverify_wait);
        tvCarproblemWait = (TextView) findViewById(R.id.tv_carproblem_wait);

        tvShortrentAmount = (TextView) findViewById(R.id.tv_shortrent_amount);
        tvShortrentOvertime = (TextView) findViewById(R.id.tv_shortrent_overtime);
        tvLongrentAmount = (TextView) findViewById(R.id.tv_longrent_amount);
        tvLongrentDeping = (TextView) findViewById(R.id.tv_longrent_deping);
        tvLongrentDeped = (TextView) findViewById(R.id.tv_longrent_deped);
        tvMemberAmount = (TextView) findViewById(R.id.tv_member_amount);
        tvMemberIncrease = (TextView) findViewById(R.id.tv_member_increase);
        tvCarAcount = (TextView) findViewById(R.id.tv_car_acount);
        tvCarRent = (TextView) findViewById(R.id.tv_car_rent);
        tvCarUnrent = (TextView) findViewById(R.id.tv_car_unrent);
        navView = (NavigationView) findViewById(R.id.nav_view);

        tvVertify = (TextView) findViewById(R.id.tv_member_verify);//待审核
        llVertify = (LinearLayout) findViewById(R.id.ll_member_verify);
        llVertify.setOnClickListener(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        llLongRentWait = (LinearLayout) findViewById(R.id.ll_long_rent_wait);
        llLongRentWait.setOnClickListener(this);
        llMemberverifyWait = (LinearLayout) findViewById(R.id.ll_memberverify_wait);
        llMemberverifyWait.setOnClickListener(this);
        llCarproblemWait = (LinearLayout) findViewById(R.id.ll_carproblem_wait);
        llCarproblemWait.setOnClickListener(this);

        llLongrentAmount = (LinearLayout) findViewById(R.id.ll_longrent_amount);
        llLongrentAmount.setOnClickListener(this);
        llLongrentDeping = (LinearLayout) findViewById(R.id.ll_longrent_deping);
        llLongrentDeping.setOnClickListener(this);
        llLongrentDeped = (LinearLayout) findViewById(R.id.ll_longrent_deped);
        llLongrentDeped.setOnClickListener(this);

        llMemberAmount = (LinearLayout) findViewById(R.id.ll_member_amount);
        llMemberAmount.setOnClickListener(this);
        llMemberIncrease = (LinearLayout) findViewById(R.id.ll_member_increase);
        llMemberIncrease.setOnClickListener(this);

        llCarAcount = (LinearLayout) findViewById(R.id.ll_car_acount);
        llCarAcount.setOnClickListener(this);
        llCarRent = (LinearLayout) findViewById(R.id.ll_car_rent);
        llCarRent.setOnClickListener(this);
        llCarUnrent = (LinearLayout) findViewById(R.id.ll_car_unrent);
        llCarUnrent.setOnClickListener(this);

        llShortrentAmount = (LinearLayout) findViewById(R.id.ll_shortrent_amount);
        llShortrentAmount.setOnClickListener(this);
        llShortrentOvertime = (LinearLayout) findViewById(R.id.ll_shortrent_overtime);
        llShortrentOvertime.setOnClickListener(this);
    }

    /**
     * Created on the thread that builds the activity, so every code below is handled in order on
     * that thread's message queue.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_UPDATE_INFO://检查系统更新
                    update(false);
                    break;
                case READ_UPDATE_INFO:
                    update(true);
                    break;
                case GET_AGENCY_INFO://获取用户信息
                    getAgencyInfo();
                    break;
                case GET_DASH_BOARD://获取总共多少单信息
                    getdashboard();
                    break;
                case SET_DASH_BOARD://显示总共多少单
                    setDashBoard(summary);
                    break;
                case SET_AGENCY_INFO://加载加盟商列表popWindows.
                    setSpinner();
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * Fills the count views from the dashboard reply; if "todayStatistic" is missing, orderStat is
     * null, the dereference throws, the catch logs it, and the remaining views keep their old
     * text.
     */
    private void setDashBoard(JSONObject dashBoard) {
        try {
            JSONObject orderStat = dashBoard.optJSONObject("todayStatistic");
            String orderTotal = orderStat.optString("countorder");//今日租车
            String shortNum = dashBoard.optString("rentNums");//在租订单
            String member = dashBoard.optString("totalMemberNums");//会员总数
            String memberIncrease = dashBoard.optString("newMemberNums");//本月新增
            String verify = dashBoard.optString("waitVerifyNums");//待审核会员
            // optInt yields 0 for missing keys, so absent vehicle counts show as 0 rather than
            // failing.
            int total = dashBoard.optInt("totalBikeNums");//总车辆
            int renting = dashBoard.optInt("rentingBikeNums");//工作中的车辆
            tvOrderAmount.setText(orderTotal);//订单总金额
            tvShortrentAmount.setText(shortNum);//短租申请
            tvMemberAmount.setText(member);//会员信息
            tvMemberIncrease.setText(memberIncrease);
            tvVertify.setText(verify);//待审核会员
            tvCarAcount.setText(total + "");
            tvCarRent.setText(renting + "");
            // The subtraction runs before the string concatenation: with 20 total and 7 renting,
            // the idle count is shown as "13".
            tvCarUnrent.setText(total - renting + "");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }


    /**
     * For roleType 5 only the franchisee label reacts; every tile click is ignored. Other roles
     * route all clicks through onSelectedAction.
     */
    @Override
    public void onClick(View v) {
        if (roleType == 5) {
            if (v.getId() == R.id.tv_agency) {
                onSelectedLocation(v);
            }
        } else {
            onSelectedAction(v);
        }
    }

    // 切换加盟商
    private void onSelectedLocation(View v) {
        // With ten or more franchisees, a separate search screen is opened instead of the popup,
        // and its choice comes back in onActivityResult under GET_AGENCY_INFO.
        if (agencySpinnerList.size() >= 10) {
            Intent intent = new Intent(this, SearchLocationActivity.class);
            Bundle b = new Bundle();
            b.putStringArrayList("CityList", agencySpinnerList);
            intent.putExtras(b);
            startActivityForResult(intent, GET_AGENCY_INFO);
        } else {
            try {
                // Centers the popup horizontally under the anchor: a 600px anchor and 300px popup
                // give an x offset of 150; the y offset lifts it by 18dp. Before setSpinner has
                // run, mpopupWindow is null and the exception is only logged.
                mpopupWindow.showAsDropDown(ancher, (ancher.getWidth() - mpopupWindow.getWidth()) / 2, -DensityUtil.dip2px(18f));
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
            }
        }
    }

    /**
     * Maps each tile to its screen; some are started for a result so onActivityResult runs on
     * return and reloads agency info.
     */
    private void onSelectedAction(View v) {
        if (v.getId() == R.id.tv_agency) {
            onSelectedLocation(v);
        } else if (v.getId() == R.id.ll_summary) {// 订单总金额
            startActivity(new Intent(this, CarRentRecordActivity.class));
        } else if (v.getId() == R.id.ll_long_rent_wait) {// 长租申请
            startActivityForResult(new Intent(this, LongRentApplyActivity.class), REQUEST_CODE);
        } else if (v.getId() == R.id.ll_memberverify_wait || v.getId() == R.id.ll_member_verify) {
            startActivity(new Intent(this, VerifyManagerActivity.class));
        } else if (v.getId() == R.id.ll_carproblem_wait) {// 车辆故障
            startActivityForResult(new Intent(this, CarProblemActivity.class), REQUEST_CODE);
        } else if (v.getId() == R.id.ll_shortrent_amount || v.getId() == R.id.ll_shortrent_overtime) {// 短租申请
            Intent intent = new Intent(this, CarRentingOrderActivity.class);
            // The districts JSON text from the last agency-info reply is handed to the order
            // screen.
            intent.putExtra("districts", districts);
            startActivityForResult(intent, REQUEST_CODE);
        } else if (v.getId() == R.id.ll_longrent_amount
                || v.getId() == R.id.ll_longrent_deping || v.getId() == R.id.ll_longrent_deped) {// 长租订单
            Intent intent = new Intent(this, CarLongRentingOrderActivity.class);
            intent.putExtra("districts", districts);
            startActivity(intent);

        } else if (v.getId() == R.id.ll_member_amount
                || v.getId() == R.id.ll_member_increase) {// 会员管理
            startActivity(new Intent(this, CustomerManagerActivity.class));
        } else if (v.getId() == R.id.ll_car_acount
                || v.getId() == R.id.ll_car_rent
                || v.getId() == R.id.ll_car_unrent) {// 车辆总数
            Intent intent = new Intent(this, MainActivity.class);
            // Total vehicles pass status 0, rented vehicles 2, idle vehicles 1.
            int status = 0;
            if (v.getId() == R.id.ll_car_rent) {
                status = 2;
            } else if (v.getId() == R.id.ll_car_unrent) {
                status = 1;
            }
            intent.putExtra("retentedStatus", status);
            // The current franchisee label is passed along so the vehicle screen can return a
            // possibly different name.
            intent.putExtra("custname", tvAgency.getText());
            startActivityForResult(intent, REQUEST_CODE_MAIN);
        }
    }

    /**
     * Runs before onResume when returning from a screen started for a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_MAIN) {
                String custname = data.getStringExtra("custname");
                // Only the label is changed here; no switch is sent to the server for this result.
                if (!custname.equals(tvAgency.getText())) {
                    tvAgency.setText(custname);

                }
            } else if (requestCode == GET_AGENCY_INFO) {
                // The returned name is looked up in agencySpinnerList and the same index is used
                // in relations, which depends on both lists being built together in
                // setAgencySpinnerList.
                JSONObject agency = relations.get(agencySpinnerList.indexOf(data.getStringExtra("custname")));
                switchAgency(agency.optString("custid"), agency.optString("custname"));
            }
        }

        // Reload happens for every result, including cancelled ones.
        handler.sendEmptyMessage(GET_AGENCY_INFO);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Districts are forwarded to the map, vehicle-status and order screens; the other items
        // open screens with no extras.
        switch (id) {
            case R.id.car_map:
                Intent intent = new Intent(this, ShowCarActivity.class);
                intent.putExtra("districts", districts);
                startActivity(intent);
                break;
            case R.id.customer_manager:
                startActivity(new Intent(this, CustomerManagerActivity.class));
                break;
            case R.id.verify_manager:
                startActivity(new Intent(this, VerifyManagerActivity.class));
                break;
            case R.id.rent_cars_status:
                Intent intent1 = new Intent(this, CarsRentStateActivity.class);
                intent1.putExtra("districts", districts);
                startActivity(intent1);
                break;
            case R.id.rent_order:
                Intent intent2 = new Intent(this, CarRentingOrderActivity.class);
                intent2.putExtra("districts", districts);
                startActivity(intent2);
                break;
            case R.id.rent_record:
                startActivity(new Intent(this, CarRentRecordActivity.class));
                break;
            case R.id.car_problem:
                startActivity(new Intent(this, CarProblemActivity.class));
                break;
            case R.id.server_manager:
                startActivity(new Intent(this, ServerManagerActivity.class));
                break;
            case R.id.modify_password:
                startActivity(new Intent(this, ModifyPasswordActivity.class));
                break;
            case R.id.month_card_order:
                startActivity(new Intent(this, MonthCardOrderActivity.class));
                break;
            case R.id.cash_manager:
                startActivity(new Intent(this, CashManagerActivity.class));
                break;
            case R.id.more:
                startActivity(new Intent(this, MoreActivity.class));
                break;
            case R.id.suggestions:
                startActivity(new Intent(this, SuggestionsActivity.class));
                break;
            case R.id.notice:
                startActivity(new Intent(this, NoticeActivity.class));
                break;
            case R.id.log_out:
                // Logging out stops the push service, wipes all stored preferences including the
                // token, opens the quick-login screen and finishes this one.
                PushManager.getInstance().stopService(getApplicationContext());
                // 清除所有sharepreference内的值，退出登录状态
                editor.clear();
                editor.commit();
                startActivity(new Intent(this, QuickLoginActivity.class));
                finish();
                break;
        }
        // The drawer is closed after any item; returning true marks the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Reads the session values saved at login; missing keys become empty strings.
     */
    private void initData() {
        token = sp.getString("token", "");
        username = sp.getString("username", "");
        truename = sp.getString("truename", "");
        rolecode = sp.getString("rolecode", "");
        tvAgency.setText("加盟商");
        // The update check is queued, so it runs after onCreate and the first onResume have
        // returned.
        handler.sendEmptyMessage(GET_UPDATE_INFO);

    }

    /**
     * Wires the drawer toggle to the toolbar and shows the user's real name in the header.
     */
    private void setDrawer() {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        tv_username = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_username);
        tv_username.setText(truename);
        // Must run before the roleType checks below, which read the value it sets.
        getRoleTypes(rolecode);
        // roleType 2 gets a different menu, whose fifth item gets the logout title with the app
        // version; other roles set it on the ninth item of the default menu.
        if (roleType == 2) {
            try {
                navView.getMenu().clear();
                navView.inflateMenu(R.menu.activity_main_role_observer);
                navView.getMenu().getItem(4).setTitle("退出账号             v " + AppUtil.getVersionName(this));
            } catch (Exception e) {
                Log.i(TAG, "" + e.getMessage());
            }
        } else {
            navigationView.getMenu().getItem(8).setTitle("退出账号             v " + AppUtil.getVersionName(this));
        }
    }

    /**
     * Rebuilds the franchisee popup and its list on every agency-info reply, so it always reflects
     * the latest relations.
     */
    private void setSpinner() {
        //加载popwindow;
        popContentView = View.inflate(this, R.layout.popup_spinner, null);
        listView = (ListView) popContentView.findViewById(R.id.lv_sort);
        listView.setDividerHeight(0);
        listView.setBackgroundResource(R.color.colorAccent);
        kindAdapter = new ArrayAdapter<String>(this, R.layout.spinner_main_agency, agencySpinnerList);
        // The popup is 150dp wide and 500dp tall, and focusable so a touch outside it closes it.
        mpopupWindow = new PopupWindow(popContentView, DensityUtil.dip2px(150f), DensityUtil.dip2px(500f), true);
        //设置 Focusable 为 true 这样点击下拉列表外部区域后PopupWindow 可以dismiss
        mpopupWindow.setFocusable(true);
        //设置 OutsideTouchable 为 true
        mpopupWindow.setOutsideTouchable(true);

        // A non-null background drawable is what lets outside touches dismiss the popup on older
        // Android versions.
        mpopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Roles 0, 3, 4 and 5 may switch franchisee, -1 keeps the label's current state, and all
        // other roles have the label disabled.
        if (roleType == 0 || roleType == 3 || roleType == 4 || roleType == 5) {
            tvAgency.setClickable(true);
            tvAgency.setEnabled(true);
        } else if (roleType == -1) {
            // 保持当前的可点击状态
        } else {
            tvAgency.setClickable(false);
            tvAgency.setEnabled(false);
        }

        setAgencySpinnerList(relations01);
        listView.setAdapter(kindAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mpopupWindow.dismiss();
                // List position p maps to relations entry p because the adapter shows
                // agencySpinnerList, built alongside relations.
                switchAgency(relations.get(position).optString("custid"), agencySpinnerList.get(position));
            }
        });
    }


    /**
     * The parameter shadows the field of the same name; the current customer is always put first,
     * so a list with no related franchisees still has one entry.
     */
    private void setAgencySpinnerList(ArrayList<JSONObject> relations01) {
        relations.clear();
        relations.add(customer);
        extraInfo = customer;
        if (relations01 != null && relations01.size() > 0) {
            relations.addAll(relations01);
        }

        // The adapter is bound to this list object, so clearing and refilling it in place keeps
        // the adapter pointing at current data.
        agencySpinnerList.clear();
        for (JSONObject agency : relations) {
            agencySpinnerList.add(agency.optString("custname"));
        }
    }

    /**
     * Each return to this screen reloads agency info and, through it, the dashboard, unless
     * backCode asked to skip once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (backCode == 1) {
            backCode = 0;
        } else {
            handler.sendEmptyMessage(GET_AGENCY_INFO);
        }
    }

    /**
     * An open drawer is closed first; otherwise two presses within three seconds exit.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // exitTime starts at 0, so the first press always shows the hint; a second press 2000
            // ms later is within 3000 ms and finishes the activity.
            if (System.currentTimeMillis() - exitTime > 3 * 1000) {
                Toast.makeText(MainGlyActivity.this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
        }
    }


    /**
     * Fetches the signed-in user's data; without a network it only shows a toast and the dashboard
     * is not requested either.
     */
    private void getAgencyInfo() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MainGlyActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        final RequestParams params = new RequestParams("https://service.example/android/appcustomer/user/getUserInfo.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "1":
                            JSONObject res = jsonObject.optJSONObject("result");
                            user = res.optJSONObject("user");// 代理商对象
                            customer = res.optJSONObject("customer");// 加盟商对象
                            // The current customer's "custid" is saved under "id" in preferences.
                            editor.putString("id", customer.optString("custid")).apply();
                            // Districts are kept as JSON array text and passed unchanged to other
                            // screens as an extra.
                            districts = res.optJSONArray("districts").toString();
                            relations01 = FormatUtil.jsonArrayToArrayListJSONObject(res.optJSONArray("relations"));
                            // Popup build and dashboard fetch are both queued, so they run after
                            // this reply has finished updating the label.
                            handler.sendEmptyMessage(SET_AGENCY_INFO);

                            String newCustomer = customer.optString("custname");
                            tvAgency.setText(newCustomer);
                            handler.sendEmptyMessage(GET_DASH_BOARD);
                            break;
                        case "0":
                            String errorCode = jsonObject.optString("errorcode");
                            if (errorCode.equals("60001")) {// token过期的情况
                                // After a successful quick login the same request is repeated;
                                // otherwise the user is sent back to full login.
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (result) {
                                            getAgencyInfo();
                                        } else {
                                            reLogin(MainGlyActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Asks the server to make custid the current franchisee; on success the label changes and
     * agency info is reloaded, which rebuilds the list and refetches the counts.
     */
    private void switchAgency(final String custid, final String custname) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MainGlyActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://service.example/android/appcustomer/user/changeCustomer.json");
        params.addBodyParameter("custid", custid);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws when "status" is missing, which the catch below only logs.
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "1":
                            flag = 0;
                            tvAgency.setText(custname);
                            handler.sendEmptyMessage(GET_AGENCY_INFO);
                            break;
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            String msg = jsonObject.optString("msg");
                            if (errorcode.equals("60001")) {// token过期的情况
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (result) {
                                            switchAgency(custid, custname);
                                        } else {
                                            reLogin(MainGlyActivity.this);
                                        }
                                    }
                                });
                            } else {
                                // Errors other than the expired-token case are shown to the user
                                // with the server's message.
                                Toast.makeText(MainGlyActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }

            }
        });
    }

    // 获取首页总的单数
    private void getdashboard() {
        // The refresh indicator is stopped here too, or a pull without network would leave it
        // spinning.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MainGlyActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        RequestParams params = new RequestParams("https://service.example//android/appcustomer/user/dashboard.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                // Stopped before parsing so the indicator ends even if the reply cannot be parsed.
                swipeRefreshLayout.setRefreshing(false);
                try {
                    JSONObject object = new JSONObject(result);
                    switch (object.optString("status")) {
                        case "1":
                            summary = object.optJSONObject("result");
                            handler.sendEmptyMessage(SET_DASH_BOARD);
                            break;
                        case "0":
                            String errorcode = object.optString("errorcode");
                            if (errorcode.equals("60001")) {// token过期的情况
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (result) {
                                            // After a quick login this reloads agency info rather
                                            // than the dashboard; a successful reload then queues
                                            // the dashboard fetch again.
                                            getAgencyInfo();
                                        } else {
                                            reLogin(MainGlyActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

}
