/*
 * Shows a paged, filterable list of the account's vehicles, lets staff add vehicles, switch
 * between related organizations and open other screens from a side drawer. Every server call goes
 * through doHttp with a callback that reads a "status" field: "1" is success, while "0" with
 * errorcode "60001" runs quickLogin and repeats the same call with the same arguments, or calls
 * reLogin if that fails. Results are kept in fields, and later UI steps are started by sending
 * message codes to the handler. Paging state lives in page, bikeCode and iswhich, which
 * getCarInfoByAgency reads. The roleType value from shared preferences decides whether the drawer
 * works, which menu entries open and whether the organization picker is enabled.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.quamerio.ope.R;
import com.quamerio.ope.adapter.MainAdapter;
import com.quamerio.ope.ble.ScanActivity;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.AppUtil;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.FlowRadioGroup;
import com.quamerio.ope.view.XListView;
import com.quamerio.ope.zxing.activity.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;

/**
 * Acts as the drawer's item listener and as the XListView listener, so pull-to-refresh and
 * load-more gestures arrive in onRefresh and onLoadMore.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, XListView.IXListViewListener {
    private final String TAG = "MainActivity";

    private FloatingActionButton fab;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private NavigationView navigationView;
    private ImageView iv_username;
    private TextView tv_username;

    /**
     * Values returned by the scanner screens in onActivityResult, written straight into the
     * add-vehicle dialog's fields.
     */
    private String carNumber = "", licencePlate = "", addBleAddress, addImei;
    /**
     * Lock type picked in the add dialog: 0 or 1, and -1 when nothing is picked, in which case
     * addCarInfo sends no locktype parameter.
     */
    private int type = -1;
    /**
     * Status filter index as a string: "0" all, "1" not rented, "2" rented, "3" not enabled. It
     * matches the order of sortList and the branches in getCarInfoByAgency.
     */
    private String iswhich = "0";
    /**
     * One-based page of 40 rows; page 1 replaces the list contents, higher pages are appended.
     */
    private int page = 1;
    /**
     * Search text sent as a LIKE filter on bikecode; it is reset to empty by refresh, by the
     * status picker and by closing the search view.
     */
    private String bikeCode = "";
    /**
     * Handler message codes. Every code is distinct, so the switch in handleMessage can route each
     * one.
     */
    private static final int GET_UPDATE_INFO = 1;
    private static final int GET_AGENCY_INFO = 2;
    private static final int ADD_CAR = 3;
    private static final int GET_CAR = 4;
    private XListView mListView;
    private MainAdapter adapter;
    private TextView total_rented;
    private SearchView sv_car;
    private TextView tvAgency, tvScanCarNumber, tvScanLicencePlate;
    private EditText et_car_number, et_licence_plate, et_imei, et_ble_address;
    private TextView tvSort;
    private LinearLayout llsort;
    /**
     * Count of currently rented vehicles, taken from the server's total in getRentedTatal.
     */
    private int rentedTatal = 0;//当前租车数
    /**
     * Starts at 1 and becomes 0 after the first successful switchAgency. While it is 1,
     * getAgencyInfo rebuilds the organization popup and sets the displayed name; afterwards it
     * only refreshes customer, districts and relations01.
     */
    private int flag = 1;
    private ArrayList<String> sortList = new ArrayList<>();
    private ArrayList<String> agencySpinnerList = new ArrayList<>();
    private ListView listView;
    private ArrayAdapter<String> kindAdapter;
    private PopupWindow mpopupWindow;
    private View popContentView;
    /**
     * Rows of the most recently loaded page, handed to the adapter when REFUSH_OR_ADD is handled.
     */
    private ArrayList<JSONObject> carList = new ArrayList<>();

    public static final String RETENTEDSTATUS = "retentedStatus";

    /**
     * Codes for the list-loading steps and the chain that refreshes the rented count and
     * organization info.
     */
    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;
    private final int GET_TOTAL_RENTED = 9;
    private final int UPDETA_TOTAL_RENTED = 16;
    private final int UPDETA_TOTAL = 18;
    private final int UPDETA_AGENCY_INFO = 9997;
    private final int READ_UPDATE_INFO = 17;
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to decide which dialog
     * field gets the scanned value.
     */
    private static final int CAR_NUMBER = 9989;
    private static final int LICENCE_PLATE = 9990;
    private static final int RESULT_SCAN = 9991;
    private static final int RESULT_QR = 9992;

    private String truename = "";
    private long exitTime = 0;
    /**
     * The current customer followed by its related organizations. Its order matches
     * agencySpinnerList, so a row position in the popup indexes both lists.
     */
    private ArrayList<JSONObject> relations = new ArrayList<>();
    /**
     * Related organizations as returned by getUserInfo, before the current customer is put in
     * front of them.
     */
    private ArrayList<JSONObject> relations01 = new ArrayList<>();
    private JSONObject customer;
    private JSONObject extraInfo;
    private String rolecode = "";
    private String districts = "";
    private LinearLayout llAgency;
    private PopupWindow agencyPop;
    private ListView agencyLv;
    private ArrayAdapter<String> agencyAdapter;
    private View agencyContentView;
    /**
     * Total and filter index taken from a first-page response, kept so that UPDETA_TOTAL can
     * relabel the status picker.
     */
    private int spTotal = 0;
    private int selc = 0;
    /**
     * Battery type picked in the add dialog. It is reset to empty whenever the dialog closes and
     * after a successful add.
     */
    private String battert = "";

    /**
     * Routes work by message code. Several codes form chains: a successful list load sends
     * UPDETA_TOTAL_RENTED, which runs getRentedTatal, whose result sends GET_TOTAL_RENTED, which
     * in turn sends UPDETA_AGENCY_INFO.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case GET_UPDATE_INFO:
                    // GET_UPDATE_INFO is sent only from initData, and only for roles other than 0
                    // and 1.
                    update(false);
                    break;
                case GET_AGENCY_INFO:
                    setAgencyLv();

                    break;
                case ADD_CAR:
                    addCarDialog();
                    break;
                case GET_CAR:
                    bikeCode = "";
                    getCarInfoByAgency(bikeCode, page, "0");
                    break;
                // Clears the search and returns to page 1, but keeps the current status filter.
                // onLoad hides the refresh and load indicators right away instead of waiting for
                // the response.
                case REFASH_DATA:
                    bikeCode = "";
                    page = 1;
                    getCarInfoByAgency(bikeCode, page, iswhich);
                    onLoad();
                    break;
                case ADD_DATA:
                    getCarInfoByAgency(bikeCode, page, iswhich);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // Reads the page field at the time the message is handled. For example, after
                    // onLoadMore has raised page to 2, the new 40 rows are appended instead of
                    // replacing the list.
                    if (page == 1) {
                        adapter.refresh(carList);
                    } else {
                        adapter.addData(carList);
                    }
                    break;
                case GET_TOTAL_RENTED:
                    // After showing the rented count, the chain continues by reloading
                    // organization info.
                    total_rented.setText("当前租车:" + rentedTatal + "人");
                    handler.sendEmptyMessage(UPDETA_AGENCY_INFO);
                    break;
                case UPDETA_AGENCY_INFO:
                    getAgencyInfo();
                    break;
                case UPDETA_TOTAL_RENTED:
                    getRentedTatal();
                    break;
                case READ_UPDATE_INFO:
                    update(true);
                    break;
                case UPDETA_TOTAL:
                    // selc and spTotal were stored by a first-page response in getCarInfoByAgency.
                    updateSortSpinner(selc, spTotal);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are used, so a cancelled scan leaves the dialog fields
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAR_NUMBER:
                    // Whitespace is removed first, then the text is split on a fixed marker. If
                    // the marker is present, the part after it becomes the number once the closing
                    // brace is dropped; otherwise a fixed link prefix is stripped. Text without
                    // that prefix is kept as it is, so scanning "AB 12" gives "AB12".
                    String result = data.getStringExtra ("result").replaceAll ("\\s*", "");
                    Log.e ("jj", "result " + result);
                    String[] resultArr = result.split ("\\$zupig\\{");
                    Log.e ("jj", resultArr.length + "");
                    if (resultArr.length > 1) {
                        carNumber = resultArr[1].replace ("}", "");
                    } else {
                        carNumber = result.replace ("http://app.example/static/download/index.html?", "");
                    }

                    // These EditTexts are created by addCarDialog, so results are written into the
                    // most recently built dialog.
                    et_car_number.setText (carNumber);
                    break;
                case LICENCE_PLATE:
                    licencePlate = data.getStringExtra ("result");
                    et_licence_plate.setText (licencePlate);
                    break;
                case RESULT_SCAN:
                    // Colons are removed from the Bluetooth address, so "AA:BB:CC:DD:EE:FF"
                    // becomes "AABBCCDDEEFF".
                    addBleAddress = data.getStringExtra ("bleAddress").replace (":", "");
                    et_ble_address.setText (addBleAddress);
                    break;
                case RESULT_QR:
                    addImei = data.getStringExtra ("result");
                    et_imei.setText (addImei);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Battery types loaded by getBattery, which initData starts. Until that response arrives the
     * field is null and the add dialog shows no battery choices.
     */
    private JSONArray batterytypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initData must run before initView, because initView branches on the roleType that
        // initData reads and uses the tvAgency view that initData looks up.
        initData();
        initView();
    }

    @Override
    public void onBackPressed() {
        // Roles 0 and 1 use this screen as a child of MainGlyActivity and return the displayed
        // organization name as the result. Other roles first close an open drawer, then need a
        // second press within 3000 ms to finish: a press 3.5 s after the last toast only shows the
        // toast again.
        if (roleType == 0 || roleType == 1) {
            Intent intent = new Intent(MainActivity.this, MainGlyActivity.class);
            intent.putExtra("custname", tvAgency.getText());
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        } else {
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                if ((System.currentTimeMillis() - exitTime) > 3000) {
                    Toast.makeText(MainActivity.this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        boolean clickAble = true;
        // Each restricted entry goes through the private startActivity overload, which shows a
        // no-permission toast instead of opening the screen when the role check is false.
        switch (item.getItemId()) {
            case R.id.car_map:
                clickAble = roleType != 3;
                Intent intent1 = new Intent(MainActivity.this, ShowCarActivity.class);
                intent1.putExtra("districts", districts);
                startActivity(clickAble, MainActivity.this, intent1);
                break;
            case R.id.rent_cars_status:
                clickAble = roleType != 3;
                Intent intent2 = new Intent(MainActivity.this, CarsRentStateActivity.class);
                intent2.putExtra("districts", districts);
                startActivity(clickAble, MainActivity.this, intent2);
                break;
            case R.id.car_problem:
                startActivity(roleType != 3, MainActivity.this, new Intent(MainActivity.this, CarProblemActivity.class));
                break;
            case R.id.rent_record:
                // Only roles 0 and 1 may open rent records, cash management and the "more" screen,
                // while role 3 is refused map, status, problem and order screens.
                startActivity(roleType == 0 || roleType == 1, MainActivity.this, new Intent(MainActivity.this, CarRentRecordActivity.class));
                break;
            case R.id.rent_order:
                clickAble = roleType != 3;
                Intent intent3 = new Intent(MainActivity.this, CarRentingOrderActivity.class);
                intent3.putExtra("districts", districts);
                startActivity(clickAble, MainActivity.this, intent3);
                break;
            case R.id.verify_manager:
                startActivity(roleType != 2 && roleType != 3, MainActivity.this, new Intent(MainActivity.this, VerifyManagerActivity.class));
                break;
            case R.id.customer_manager:
                startActivity(roleType != 2 && roleType != 3, MainActivity.this, new Intent(MainActivity.this, CustomerManagerActivity.class));
                break;
            case R.id.server_manager:
                startActivity(roleType != 2 && roleType != 3, MainActivity.this, new Intent(MainActivity.this, ServerManagerActivity.class));
                break;
            case R.id.modify_password:
                startActivity(new Intent(MainActivity.this, ModifyPasswordActivity.class));
                break;
            case R.id.month_card_order:
                startActivity(roleType != 2 && roleType != 3, MainActivity.this, new Intent(MainActivity.this, MonthCardOrderActivity.class));
                break;
            case R.id.cash_manager:
                startActivity(roleType == 0 || roleType == 1, MainActivity.this, new Intent(MainActivity.this, CashManagerActivity.class));
                break;
            case R.id.more:
                startActivity(roleType == 0 || roleType == 1, MainActivity.this, new Intent(MainActivity.this, MoreActivity.class));
                break;
            case R.id.suggestions:
                startActivity(roleType != 2 && roleType != 3, MainActivity.this, new Intent(MainActivity.this, SuggestionsActivity.class));
                break;
            case R.id.notice:
                startActivity(roleType != 2 && roleType != 3, MainActivity.this, new Intent(MainActivity.this, NoticeActivity.class));
                break;
            // Stops the push service and clears all stored preferences before logOut, so the
            // stored token is gone even if the logout request never completes.
            case R.id.log_out:
                //清除推送相关
                PushManager.getInstance().stopService(getApplicationContext());
                //清除缓存，跳转登录
                editor.clear();
                editor.commit();
                logOut();
                break;
            default:
                break;
        }

        // The drawer closes after every item, including refused ones. Returning true shows the
        // item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void initData() {
        token = sp.getString("token", "");
        username = sp.getString("username", "");
        truename = sp.getString("truename", "");
        rolecode = sp.getString("rolecode", "");
        if (!sp.getString("roleType", "").equals("")) {
            // An empty stored value maps to -1. A value that is not a whole number makes parseInt
            // throw.
            roleType = Integer.parseInt(sp.getString("roleType", ""));
        } else {
            roleType = -1;
        }
        // Passing false only caches the battery types; the add dialog is not opened.
        getBattery(false);
        tvAgency = (TextView) findViewById(R.id.tv_agency);
        // Roles 0 and 1 take the organization name from the launching intent and skip the update
        // check.
        if (roleType == 0 || roleType == 1) {
            String custName = getIntent().getStringExtra("custname");
            tvAgency.setText(custName);
        } else {
            handler.sendEmptyMessage(GET_UPDATE_INFO);
        }
    }

    private void initView() {
        boolean isStatus = false;
        // The launching intent can preselect the filter: 1 selects not rented, 2 selects rented,
        // and any other value keeps "0".
        int retentedStatus = getIntent().getIntExtra(RETENTEDSTATUS, 0);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        llsort = (LinearLayout) findViewById(R.id.ll_sort);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        if (roleType == 0 || roleType == 1) {
            isStatus = true;
            initToolbar(isStatus, "车辆管理", "");
            // Roles 0 and 1 get no usable drawer; their toolbar navigation button returns to the
            // parent screen instead (see initToolbar).
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            isStatus = false;
            initToolbar(isStatus, "车辆管理", "");
            setDrawer();
        }

        // The list and its adapter must exist before the first load, because the handler writes
        // responses into the adapter.
        setRecyclerView();
        setFab();
        setSpinner();
        if (retentedStatus == 1) {
            iswhich = "1";
        } else if (retentedStatus == 2) {
            iswhich = "2";
        }

        // First load: page 1, no search text, with the filter chosen above.
        getCarInfoByAgency(bikeCode, page, iswhich);
    }

    @Override
    protected void initToolbar(boolean isStatus, String centerTitle, String rightTitle) {
        // Adds the search view, the status picker button and, for roles 0 and 1, the back
        // navigation to the base toolbar.
        super.initToolbar(isStatus, centerTitle, rightTitle);
        sv_car = (SearchView) findViewById(R.id.sv_car);
        sv_car.setIconifiedByDefault(true);// 设置默认是否是缩小
        sv_car.setSubmitButtonEnabled(false); // 不显示提交按钮
        sv_car.setQueryHint("输入车牌!");//设置占位提示
        // 设置事件监听
        sv_car.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // 键盘搜索
            @Override
            public boolean onQueryTextSubmit(String carNumber) {
                // A submitted search clears the shown rows at once, resets to page 1 and the "all"
                // filter, and matches the typed text against bikecode. Returning false keeps the
                // SearchView's default submit handling.
                adapter.getData().clear();
                adapter.notifyDataSetChanged();
                bikeCode = carNumber;
                page = 1;
                iswhich = "0";
                getCarInfoByAgency(bikeCode, page, iswhich);

                return false;
            }

            // 输入框改变监听
            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone starts no query; only submission searches.
                return true;
            }
        });
        // 设置监听器
        sv_car.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search only clears the text filter; the list is not reloaded until
                // the next refresh or filter change.
                bikeCode = "";
                return false;
            }
        });
        total_rented = (TextView) findViewById(R.id.tv_total_rented);
        tvSort = (TextView) findViewById(R.id.tv_sort);
        tvSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status popup is placed relative to llsort by calculatePopWindowPos, not by
                // the clicked label itself.
                int[] location = calculatePopWindowPos(llsort, popContentView);
                mpopupWindow.showAtLocation(llsort, Gravity.NO_GRAVITY, location[0], location[1]);
            }
        });
        llAgency = (LinearLayout) findViewById(R.id.ll_agency);
        if (roleType == 0 || roleType == 1) {
            // Mirrors onBackPressed for roles 0 and 1: the organization name goes back as the
            // result.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, MainGlyActivity.class);
                    intent.putExtra("custname", tvAgency.getText());
                    setResult(RESULT_OK, intent);
                    MainActivity.this.finish();
                }
            });
        }
    }

    /**
     * 设置抽屉菜单
     */

    private void setDrawer() {
        // Links the toolbar's navigation button to opening and closing the drawer.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        //菜单图标显示原色
        navigationView.setItemIconTintList(null);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        // 把头放进navigationview头部
        View headerView = navigationView.getHeaderView(0);
        iv_username = (ImageView) headerView.findViewById(R.id.iv_username);
        tv_username = (TextView) headerView.findViewById(R.id.tv_username);
        tv_username.setText(truename);

        // Role 2 gets the observer menu, where the logout entry sits at index 4; in the other menu
        // it sits at index 8. The app version is appended to that title. Both indices depend on
        // item order in the menu resources.
        if (roleType == 2) {
            try {
                navigationView.getMenu().clear(); //清空菜单
                navigationView.inflateMenu(R.menu.activity_main_role_observer); //重新设置新菜单


                navigationView.getMenu().getItem(4).setTitle("退出账号             v " + AppUtil.getVersionName(this));
            } catch (Exception e) {
                Log.i(TAG, "" + e.getMessage());
            }
        } else {
            navigationView.getMenu().getItem(8).setTitle("退出账号             v " + AppUtil.getVersionName(this));
        }
    }

    //更新spinner显示值
    private void updateSortSpinner(int selected, int total) {
        // The index follows the sortList order. For example, selected 2 and total 15 gives
        // "已出租(15)". Any other index leaves the label unchanged.
        switch (selected) {
            case 0:
                tvSort.setText("全部(" + total + ")");
                break;
            case 1:
                tvSort.setText("未出租(" + total + ")");
                break;
            case 2:
                tvSort.setText("已出租(" + total + ")");
                break;
            case 3:
                tvSort.setText("未启用(" + total + ")");
                break;
        }
    }

    /**
     * listview
     */
    private void setAgencyLv() {
        //popupwindow布局文件
        agencyContentView = View.inflate(this, R.layout.popup_agency, null);
        // Built each time GET_AGENCY_INFO is handled, which only happens while flag is 1.
        agencyLv = (ListView) agencyContentView.findViewById(R.id.lv_agency);
        agencyLv.setDividerHeight(0);
        //声明适配器

        setAgencySpinnerList(relations01);
        agencyAdapter = new ArrayAdapter<>(this, R.layout.spinner_main_agency, agencySpinnerList);
        agencyLv.setAdapter(agencyAdapter);
        agencyLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                agencyPop.dismiss();
                // Position 0 is the current customer; later positions are the related
                // organizations in server order.
                switchAgency(relations.get(position).optString("custid"), agencySpinnerList.get(position));
            }
        });
        // A focusable popup 175 dp wide. The transparent background is set so that outside touches
        // can dismiss it.
        agencyPop = new PopupWindow(agencyContentView, DensityUtil.dip2px(175f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        agencyPop.setFocusable(true);// 取得焦点
        //注意 要是点击外部空白处弹框消息 那么必须给弹框设置一个背景色  不然是不起作用的
        agencyPop.setOutsideTouchable(true);
        agencyPop.setBackgroundDrawable(new ColorDrawable(0));
        llAgency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agencyPop.showAsDropDown(llAgency);
            }
        });

        // Only roles 0, 3 and 4 can open the organization picker. For other roles the row is
        // disabled, so its click listener never fires.
        if (roleType == 0 || roleType == 3 || roleType == 4) {
            llAgency.setClickable(true);
            llAgency.setEnabled(true);

        } else {
            llAgency.setClickable(false);
            llAgency.setEnabled(false);
        }

    }

    /**
     * 设置车辆状态下拉列表
     */
    private void setSpinner() {
        // The list order defines the filter values: the picked position becomes iswhich, so the
        // third entry sends "2".
        sortList.add("全部");
        sortList.add("未出租");
        sortList.add("已出租");
        sortList.add("未启用");
        //popupwindow布局文件
        popContentView = View.inflate(this, R.layout.popup_spinner, null);
        //ListView
        listView = (ListView) popContentView.findViewById(R.id.lv_sort);
        listView.setDividerHeight(0);
        //声明适配器并且设置适配器
        kindAdapter = new ArrayAdapter<>(this, R.layout.spinner_main_sort, sortList);
        //声明mPopWindow对象
        mpopupWindow = new PopupWindow(popContentView, DensityUtil.dip2px(60f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mpopupWindow.setFocusable(true);// 取得焦点
        //注意 要是点击外部空白处弹框消息 那么必须给弹框设置一个背景色  不然是不起作用的
        mpopupWindow.setOutsideTouchable(true);
        mpopupWindow.setBackgroundDrawable(new ColorDrawable(0));

        listView.setAdapter(kindAdapter);
        //ListView的点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a status clears the search, returns to page 1 and loads with the new
                // filter.
                page = 1;
                bikeCode = "";
                iswhich = position + "";
                mpopupWindow.dismiss();
                getCarInfoByAgency(bikeCode, page, iswhich);
            }
        });

    }

    /**
     * ListView
     */
    private void setRecyclerView() {

        mListView = (XListView) findViewById(R.id.xListView);
        // Load-more is enabled, so scrolling to the end calls onLoadMore.
        mListView.setPullLoadEnable(true);//是否加载更多
        // Starts with an empty adapter; the first response fills it through REFUSH_OR_ADD.
        setRecyclerViewData(new ArrayList<JSONObject>());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    //获取数据
                    Intent intent = new Intent(MainActivity.this, CarInfoActivity.class);
                    // The offset of one assumes a single row ahead of the data. A tap that yields
                    // no valid index throws, and the exception is caught and printed.
                    intent.putExtra("bikeid", adapter.getData().get(position - 1).optString("bikeid"));
                    intent.putExtra("districts", districts);
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * 设置ListView适配器和数据
     */
    private void setRecyclerViewData(ArrayList<JSONObject> data) {
        // Builds a fresh adapter for the given rows and registers this activity again as the
        // refresh and load listener.
        adapter = null;
        adapter = new MainAdapter(this, data);
        mListView.setAdapter(adapter);
        mListView.setXListViewListener(this);
    }

    /**
     * 手动创建车辆按钮
     */
    private void setFab() {
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that come within 2 s of the last accepted tap are ignored, so the dialog is
                // not stacked.
                if (isFastDoubleClick()) {
                    return;
                }
                handler.sendEmptyMessage(ADD_CAR);
            }
        });
    }

    private void addCarDialog() {
        // A new view is inflated for every dialog. The field references are overwritten, so scan
        // results always go to the latest dialog.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_main_add_car, null);
        et_car_number = (EditText) view.findViewById(R.id.et_car_number);
        et_licence_plate = (EditText) view.findViewById(R.id.et_licence_plate);
        et_imei = (EditText) view.findViewById(R.id.et_imei);
        TextView tvQr = (TextView) view.findViewById(R.id.tv_qr);
        et_ble_address = (EditText) view.findViewById(R.id.et_ble_address);
        TextView tvScan = (TextView) view.findViewById(R.id.tv_scan);
        tvScanCarNumber = (TextView) view.findViewById(R.id.tv_scan_car_number);
        tvScanLicencePlate = (TextView) view.findViewById(R.id.tv_scan_licence_plate);
        RadioGroup radioGroupLock = (RadioGroup) view.findViewById(R.id.rg_lock_type);// 锁类型
        FlowRadioGroup radioGroupBattery = (FlowRadioGroup) view.findViewById(R.id.rg_battery_type);// 蓄电池类型
        //动态生成电池类型
        for (int i = 0; batterytypes != null && i < batterytypes.length(); i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(batterytypes.optString(i));
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            radioGroupBattery.addView(radioButton);
        }

        radioGroupLock.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // rb_type1 maps to 0 and rb_type2 to 1; with no choice type stays -1.
                switch (checkedId) {
                    case R.id.rb_type1:
                        type = 0;
                        break;
                    case R.id.rb_type2:
                        type = 1;
                        break;
                }
            }
        });
        radioGroupBattery.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // The battery type is taken from the checked button's label text.
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                battert = (String) rb.getText();
            }
        });
        tvScanCarNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each scan button uses its own request code, so onActivityResult knows which
                // field to fill.
                startActivityForResult(new Intent(MainActivity.this, CaptureActivity.class), CAR_NUMBER);
            }
        });
        tvScanLicencePlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, CaptureActivity.class), LICENCE_PLATE);
            }
        });
        tvQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, CaptureActivity.class), RESULT_QR);
            }
        });
        tvScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, ScanActivity.class), RESULT_SCAN);
            }
        });
        new AlertDialog.Builder(this)
                .setTitle("添加车辆")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Number, plate, IMEI and Bluetooth address are required; lock and battery
                        // type are optional. The dialog closes on confirm whether or not the check
                        // passes, and both choices are reset either way.
                        String s_et_car_number = et_car_number.getText().toString().trim();
                        String s_et_licence_plate = et_licence_plate.getText().toString().trim();
                        String s_et_imei = et_imei.getText().toString().trim();
                        String s_et_ble_address = et_ble_address.getText().toString().trim();
                        if (!TextUtils.isEmpty(s_et_car_number) && !TextUtils.isEmpty(s_et_licence_plate) && !TextUtils.isEmpty(s_et_imei) && !TextUtils.isEmpty(s_et_ble_address)) {
                            addCarInfo(s_et_car_number, s_et_licence_plate, s_et_imei, s_et_ble_address, type, battert);
                        } else {
                            Toast.makeText(MainActivity.this, "输入不能为空!", Toast.LENGTH_SHORT).show();
                        }
                        type = -1;
                        battert = "";
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        type = -1;
                        battert = "";
                    }
                })
                .setCancelable(false)
                .show();
    }


    @Override
    public void onRefresh() {
        // Waits one second, then resets page to 1 and reloads through REFASH_DATA.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //重置页数
                page = 1;
                handler.sendEmptyMessage(REFASH_DATA);
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        // Waits one second, raises page by one and fetches that page through ADD_DATA.
        // REFUSH_OR_ADD then appends it because page is above 1.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //递增页数
                page++;
                handler.sendEmptyMessage(ADD_DATA);
                Log.e("onLoadMore", "onLoadMore");

            }
        }, 1000);
    }

    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();

        // Sets the refresh time label to "just now" text once the indicators stop.
        mListView.setRefreshTime("刚刚");
    }

    /**
     * 添加车辆
     */
    private void addCarInfo(final String car_number, final String licence_plate, final String imei, final String ble_address, final int type, final String batteryType) {
        // Without a network connection only a toast is shown and nothing is sent.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        DialogUtil.showProgressDialog(this, "正在添加电动车");
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/bike/addBike.json");
        params.addBodyParameter("bikecode", car_number);
        params.addBodyParameter("vin", licence_plate);
        params.addBodyParameter("bluetooth", ble_address);
        params.addBodyParameter("imei", imei);
        // locktype is omitted when no lock type was picked, while batterytype is always sent,
        // possibly empty.
        if (type != -1) {
            params.addBodyParameter("locktype", type + "");
        }
        params.addBodyParameter("batterytype", batteryType);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(final String response) {
                Log.i("添加车辆回调", response);
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Success refreshes the list from page 1 after the one-second delay in
                    // onRefresh. A missing status makes getString throw; the JSONException is only
                    // printed, and the progress dialog is already gone by then.
                    switch (jsonObject.getString("status")) {
                        case "1":
                            Toast.makeText(MainActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                            battert = "";
                            onRefresh();
                            break;
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            // Code 60001 triggers quickLogin and then repeats the add with
                            // identical arguments. Any other failure shows the server's msg.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean loadOk) {
                                        if (loadOk) {
                                            addCarInfo(car_number, licence_plate, imei, ble_address, type, batteryType);
                                        } else {
                                            reLogin(MainActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                Toast.makeText(MainActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
                            }

                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 分页查询电动车信息
     */
    private void getCarInfoByAgency(final String bikecode, final int pagen, final String iswhich) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/bike/queryBike.json");
        // Filter 0 always matches bikecode with LIKE; an empty value is sent when there is no
        // search. Rows come 40 per page, sorted by electricity in ascending order.
        params.addBodyParameter("filters[0].key", "bikecode");
        params.addBodyParameter("filters[0].opr", "LIKE");
        params.addBodyParameter("filters[0].values[0]", bikecode);
        params.addBodyParameter("page", pagen + "");
        params.addBodyParameter("pageSize", "40");
        params.addBodyParameter("sorts[0].key", "electricity");
        params.addBodyParameter("sorts[0].value", "ASC");
        // Extra filters by status index: "1" needs rentstatus 0 and disabled 0, "2" needs
        // rentstatus 1, and "3" needs disabled 1. "0" adds nothing. For example, iswhich "1" with
        // page 2 asks for the second 40 unrented, enabled vehicles.
        if (iswhich.equals("1")) {
            params.addBodyParameter("filters[1].key", "rentstatus");
            params.addBodyParameter("filters[1].opr", "EQ");
            params.addBodyParameter("filters[1].values[0]", "0");
            params.addBodyParameter("filters[2].key", "disabled");
            params.addBodyParameter("filters[2].opr", "EQ");
            params.addBodyParameter("filters[2].values[0]", "0");

        } else if (iswhich.equals("2")) {
            params.addBodyParameter("filters[1].key", "rentstatus");
            params.addBodyParameter("filters[1].opr", "EQ");
            params.addBodyParameter("filters[1].values[0]", "1");

        } else if (iswhich.equals("3")) {
            params.addBodyParameter("filters[1].key", "disabled");
            params.addBodyParameter("filters[1].opr", "EQ");
            params.addBodyParameter("filters[1].values[0]", "1");
        }

        DialogUtil.showProgressDialog(this, "加载车辆信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i("查询车辆回调", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.getString("status")) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            // Replaces carList with this page's rows. Whether they replace or
                            // extend the shown list is decided when REFUSH_OR_ADD is handled.
                            carList = FormatUtil.jsonArrayToArrayListJSONObject(result.getJSONArray("rows"));
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            // Every successful load also starts the rented-count and
                            // organization-info chain.
                            handler.sendEmptyMessage(UPDETA_TOTAL_RENTED);
                            // Only a first page updates the picker label's count, because only
                            // then does total describe the whole filtered set.
                            if (pagen == 1) {
                                spTotal = result.optInt("total");
                                selc = Integer.parseInt(iswhich);
                                handler.sendEmptyMessage(UPDETA_TOTAL);
                            }
                            break;
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            // Only the 60001 case is handled; other failures close the progress
                            // dialog without any message.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean loadOk) {
                                        if (loadOk) {
                                            getCarInfoByAgency(bikecode, pagen, iswhich);
                                        } else {
                                            reLogin(MainActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //有权限时才跳转
    private void startActivity(boolean clickAble, Context context, Intent i) {
        // Opens the screen only when the role check passed; otherwise shows a no-permission toast
        // using the given context.
        if (clickAble) {
            startActivity(i);
        } else {
            Toast.makeText(context, "您没有权限访问", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取当前租车
     */
    private void getRentedTatal() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/bike/queryBike.json");
        // Counts rented vehicles (rentstatus 1) using the server's total rather than the number of
        // rows, so pageSize 40 does not cap the count. A total of 23 shows "当前租车:23人".
        params.addBodyParameter("bikecode", "");
        params.addBodyParameter("page", 1 + "");
        params.addBodyParameter("pageSize", "40");
        params.addBodyParameter("filters[0].key", "rentstatus");
        params.addBodyParameter("filters[0].opr", "EQ");
        params.addBodyParameter("filters[0].values[0]", "1");

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.getString("status")) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            rentedTatal = result.optInt("total");
                            handler.sendEmptyMessage(GET_TOTAL_RENTED);

                            break;
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean loadOk) {
                                        if (loadOk) {
                                            getRentedTatal();
                                        } else {
                                            reLogin(MainActivity.this);
                                        }
                                    }
                                });

                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * 退出登录
     */
    private void logOut() {
        // Without a network connection the user stays on this screen, although the preferences
        // were already cleared by the caller.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams requestParams = new RequestParams("https://app.example/android/appcustomer/user/logout.json");

        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Every parsed status leads to the login screen and closes this one. Only an
                    // unparsable response keeps the user here.
                    switch (jsonObject.getString("status")) {
                        case "1":
                        case "0":
                            startActivity(new Intent(MainActivity.this, QuickLoginActivity.class));
                            finish();
                            break;
                        default:
                            startActivity(new Intent(MainActivity.this, QuickLoginActivity.class));
                            finish();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * 获取机构信息
     */
    private void getAgencyInfo() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // Loads the current user's customer, districts and related organizations.
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/user/getUserInfo.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString makes a missing status fall through with no case matched, unlike
                    // the other callbacks, which use getString.
                    switch (jsonObject.optString("status")) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            customer = result.optJSONObject("customer");
                            // Saves the customer's custid under "id" in preferences.
                            editor.putString("id", customer.optString("custid")).apply();
                            result.optJSONObject("user");
                            // districts is passed on to the map, rent status, order and vehicle
                            // detail screens.
                            districts = result.getJSONArray("districts").toString();
                            relations01 = FormatUtil.jsonArrayToArrayListJSONObject(result.optJSONArray("relations"));
                            // Only the first load builds the organization popup and sets the name.
                            // After a switch, switchAgency has already set the name from the
                            // chosen entry.
                            if (flag == 1) {
                                handler.sendEmptyMessage(GET_AGENCY_INFO);//初始化机构列表弹窗

                                String custName = customer.optString("custname");
                                tvAgency.setText(custName);
                            }
                            break;
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean loadOk) {
                                        if (loadOk) {
                                            getAgencyInfo();
                                        } else {
                                            reLogin(MainActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置关联机构
     */
    private void setAgencySpinnerList(ArrayList<JSONObject> agencys) {
        // Rebuilt from scratch each time: the current customer first, then every related
        // organization. With no relations the picker holds one entry. Entries without custname
        // show as empty strings.
        relations.clear();
        relations.add(customer);
        extraInfo = customer;
        if (agencys.size() > 0) {
            relations.addAll(agencys);
        }
        agencySpinnerList.clear();
        for (final JSONObject jsonObject : relations) {
            String custName = jsonObject.optString("custname");
            agencySpinnerList.add(custName);
        }
    }

    /**
     * 切换机构
     */
    private void switchAgency(final String custid, final String cust) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/user/changeCustomer.json");
        params.addBodyParameter("custid", custid);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.i("switchAgency", response);
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.getString("status")) {
                        case "1":
                            // flag 0 stops getAgencyInfo from rebuilding the popup. The name comes
                            // from the chosen label, and the list reloads from page 1 under the
                            // new organization, keeping the filter.
                            flag = 0;
                            tvAgency.setText(cust);
                            getAgencyInfo();

                            handler.sendEmptyMessage(REFASH_DATA);
                            break;
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            String msg = jsonObject.optString("msg");
                            // On 60001 the switch is repeated after quickLogin; other failures
                            // show the server message.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean loadOk) {
                                        if (loadOk) {
                                            switchAgency(custid, cust);
                                        } else {
                                            reLogin(MainActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(MainActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 计算PopWindow弹出位置
     */
    private int[] calculatePopWindowPos(final View anchorView, final View contentView) {
        // Returns screen coordinates for showAtLocation: x is the anchor's left edge plus half the
        // popup width, y is the anchor's bottom edge. For example, an anchor at (100, 300) that is
        // 40 high with a 120-wide popup gives (160, 340).
        final int windowPos[] = new int[2];
        final int anchorLoc[] = new int[2];
        // 获取锚点View在屏幕上的左上角坐标位置
        anchorView.getLocationOnScreen(anchorLoc);
        final int anchorHeight = anchorView.getHeight();
        // The content is measured without limits because it has not been shown yet, so only its
        // natural width is known.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // 计算contentView的宽
        final int windowWidth = contentView.getMeasuredWidth();
        windowPos[0] = anchorLoc[0] + windowWidth / 2;
        windowPos[1] = anchorLoc[1] + anchorHeight;

        return windowPos;
    }

    /**
     * Time of the last accepted tap. Being static, it is shared by every instance of this
     * activity.
     */
    private static long lastClickTime;

    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Rejected taps do not update lastClickTime, so the window runs from the last accepted
        // tap. After a tap accepted at 0 ms, a tap at 1500 ms is rejected and one at 2100 ms is
        // accepted. A difference of zero or less also counts as accepted.
        if (0 < timeD && timeD < 2000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * When showAddDialog is true, the add dialog opens once the types arrive; initData passes
     * false, so the types are only cached.
     */
    private void getBattery(final boolean showAddDialog) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/open/getBatteryTypes.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.getString("status")) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            // optJSONArray leaves batterytypes null if the result has no such
                            // array, and the dialog then shows no battery choices.
                            batterytypes = result.optJSONArray("batterytypes");
                            if (showAddDialog) {
                                addCarDialog();
                            }
                            break;
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            String msg = jsonObject.optString("msg");
                            // On 60001 the same request is repeated with the same flag; other
                            // failures show the server message.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean loadOk) {
                                        if (loadOk) {
                                            getBattery(showAddDialog);
                                        } else {
                                            reLogin(MainActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(MainActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
