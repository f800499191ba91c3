/*
 * Shows a paged list of orders filtered to renttype 1 and lets the operator search them by member
 * account. For each order it offers four actions: dial the member, return the bike, open the
 * bike's details, or swap in another bike by typed or scanned code. Requests go through doHttp
 * with form parameters, and each JSON reply is parsed in its callback. List changes pass through
 * the handler, which replaces the adapter data for page 1 and appends later pages. The page
 * counter, search name and last-fetched rows are fields shared by the request methods, the pull
 * callbacks and the handler.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.LongRentingOrderAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;
import com.quamerio.ope.zxing.activity.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * Acts as the XListView pull listener itself; setRecyclerViewData registers it, so the list's pull
 * and load-more gestures call onRefresh and onLoadMore.
 */
public class CarLongRentingOrderActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView order_list;
    /**
     * One-based page of the latest request: page 1 replaces the list and any higher page appends.
     * onRefresh and REFASH_DATA reset it, onLoadMore increments it, and an offline load-more rolls
     * it back.
     */
    private int page = 1;

    private LongRentingOrderAdapter adapter;

    private SearchView sv_order;
    /**
     * Holds only the rows of the latest successful reply, not the whole list. The response
     * callback writes it and the handler's REFUSH_OR_ADD branch reads it.
     */
    private ArrayList<JSONObject> rentingOrderList = new ArrayList<>();
    /**
     * Current search text, sent as the LIKE filter value; empty means no search. A search submit
     * sets it and REFASH_DATA clears it.
     */
    private String memberName = "";
    /**
     * Read from the launching intent and only passed on to CarInfoActivity.
     */
    private String districts = "";

    /**
     * Points at the text field of the most recent swap dialog, so onActivityResult can write a
     * scanned code into it. It stays null until changeBike runs.
     */
    private EditText etBikeCode;
    private String bikeCode = "";

    /**
     * Request code for the scanner, matched in onActivityResult. The three constants below are
     * handler message codes and must stay distinct from one another.
     */
    private final int BIKE_CODE = 1;
    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_renting);
        // The first page is requested before initView builds the adapter. Its result is applied
        // through a handler message, which is queued and handled after onCreate returns, so the
        // adapter exists by then.
        initData();
        initView();
    }

    private void initData() {
        memberName = "";
        getRentingOrder(memberName, page);
        districts = getIntent().getStringExtra("districts");
    }

    private void initView() {
        initToolbar(true, "长租订单", "");
        setRecyclerView();
    }

    @Override
    protected void initToolbar(boolean canGoBack, String title, String right) {
        super.initToolbar(canGoBack, title, right);
        sv_order = (SearchView) findViewById(R.id.sv_renting_order);

        //默认收起为搜索图标
        sv_order.setIconifiedByDefault(true);
        //设置是否显示搜索框展开时的提交按钮
        sv_order.setSubmitButtonEnabled(false);
        sv_order.setQueryHint("输入用户账号");
        sv_order.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit starts a fresh search: the page is reset and the visible rows are
                // cleared at once. Page 1 is then requested with the new name, so its reply
                // replaces the rows rather than appending.
                memberName = query;
                page = 1;
                adapter.getData().clear();
                adapter.notifyDataSetChanged();
                getRentingOrder(query, 1);
                // Returning false marks the submit as unhandled, so SearchView still runs its
                // default submit behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text changes are consumed without filtering; only a submit sends a query.
                return true;
            }
        });
    }

    private void setRecyclerView() {
        order_list = (XListView) findViewById(R.id.xListView_renting_order);
        // Turns on the load-more footer, so scrolling to the end triggers onLoadMore.
        order_list.setPullLoadEnable(true);
        // Starts with an empty adapter; rows arrive only through refresh or addData from the
        // handler.
        setRecyclerViewData(new ArrayList<JSONObject>());
        order_list.setClickable(false);
        order_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CarLongRentingOrderActivity.this);
                builder.setTitle("选择操作");
                // The index passed to onClick follows this array's order, which the switch below
                // depends on.
                String items[] = {"联系用户", "长租还车", "查看车辆", "更换车辆"};
                // List positions run one ahead of the adapter data, so position 1 maps to index 0
                // here. The order is captured as final for the dialog callbacks.
                final JSONObject order = adapter.getData().get(position - 1);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                DialogUtil.showNoticeDialog("是否联系" + order.optString("truename") + "?", CarLongRentingOrderActivity.this, new DialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                        // The order's membername is used as the phone number.
                                        // ACTION_DIAL only opens the dialer with it filled in and
                                        // places no call.
                                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + order.optString("membername")));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                });
                                break;
                            case 1:
                                // The return request is sent only after the operator confirms this
                                // warning; cancel does nothing.
                                DialogUtil.showNoticeDialog("警告", "请确认车辆是否已经上锁,还车成功以后,请连接电动车上传车辆状态!", CarLongRentingOrderActivity.this, new DialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                        returnBike(order.optString("orderid"));
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                });
                                break;
                            case 2:
                                // Opens the bike detail screen with this order's bikeid and the
                                // districts received at launch.
                                Intent intent1 = new Intent(CarLongRentingOrderActivity.this, CarInfoActivity.class);
                                intent1.putExtra("bikeid", order.optString("bikeid"));
                                intent1.putExtra("districts", districts);
                                startActivity(intent1);
                                break;
                            case 3:
                                // This only opens the swap dialog; no request is sent until its
                                // confirm button is pressed with a non-empty code.
                                changeBike(order.optString("orderid"));
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed scans are ignored; only RESULT_OK for BIKE_CODE fills the dialog
        // field.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case BIKE_CODE:
                    // The scan was started from the open swap dialog, and etBikeCode points at
                    // that dialog's field, so the code lands there.
                    bikeCode = data.getStringExtra("result");
                    //扫码结果是下载页链接，去掉前缀只留车辆编号
                    bikeCode = bikeCode.replace("http://app.bikeops.example/static/download/index.html?", "");
                    etBikeCode.setText(bikeCode);
                    // Puts the cursor after the inserted text, for example after all 8 characters
                    // of an 8-character code.
                    etBikeCode.setSelection(bikeCode.length());
                    break;
                default:
                    break;
            }
        }

    }

    private void setRecyclerViewData(ArrayList<JSONObject> rentingOrderList) {

        adapter = null;
        // Each call builds a new adapter over the given list and registers this activity again as
        // the pull listener.
        adapter = new LongRentingOrderAdapter(CarLongRentingOrderActivity.this, rentingOrderList);
        order_list.setAdapter(adapter);
        order_list.setXListViewListener(CarLongRentingOrderActivity.this);
    }

    /**
     * Fetches one page of 20 orders sorted by endtime ascending, filtered by membername LIKE the
     * given text and renttype equal to 1. The parameters are final, so the retry after quickLogin
     * sends exactly the same request, and the name parameter shadows the field.
     */
    private void getRentingOrder(final String memberName, final int pageUp) {
        if (NetUtil.hasNet(this)) {

            RequestParams params = new RequestParams("https://app.bikeops.example/android/appcustomer/order/queryRent.json");

            params.addBodyParameter("page", pageUp + "");
            params.addBodyParameter("pageSize", "20");
            params.addBodyParameter("sorts[0].key", "endtime");
            params.addBodyParameter("sorts[0].value", "ASC");
            params.addBodyParameter("filters[0].key", "membername");
            params.addBodyParameter("filters[0].opr", "LIKE");
            // An empty name is still sent as the filter value.
            params.addBodyParameter("filters[0].values[0]", memberName + "");
            params.addBodyParameter("filters[1].key", "renttype");
            params.addBodyParameter("filters[1].opr", "EQ");
            params.addBodyParameter("filters[1].values[0]", "1");

            DialogUtil.showProgressDialog(this, "正在查询订单信息");
            doHttp(params, new NetUtil.CallBack() {
                        @Override
                        public void onResponse(String result) {
                            DialogUtil.dismissProgressDialog();
                            try {
                                JSONObject resultJson = new JSONObject(result);

                                // getString throws if status is missing; the exception is caught
                                // below and the list is left unchanged.
                                String status = resultJson.getString("status");

                                Log.i("在租订单信息", result + "");

                                switch (status) {
                                    case "1":
                                        JSONObject resultObject = resultJson.optJSONObject("result");
                                        // Only this page's rows go into the field; the handler
                                        // then hands them to the adapter.
                                        rentingOrderList = FormatUtil.jsonArrayToArrayListJSONObject(resultObject.getJSONArray("rows"));

                                        // The page travels as arg1 so the handler can choose
                                        // between replacing and appending. For example, a
                                        // load-more for page 3 sends 3 and the rows are appended,
                                        // while page 1 replaces them.
                                        handler.sendMessage(handler.obtainMessage(REFUSH_OR_ADD, pageUp, 0));

                                        break;
                                    case "0":

                                        // Status 0 with errorcode 60001 goes to quickLogin instead
                                        // of a toast. If quickLogin succeeds the same page is
                                        // requested again; if it fails the app goes to reLogin.
                                        if (resultJson.optString("errorcode").equals("60001")) {
                                            quickLogin(new QuickLoadCallBack() {
                                                @Override
                                                public void doSomeThing(Boolean response) {
                                                    if (response) {
                                                        //重新执行导致登录失效的操作
                                                        getRentingOrder(memberName, pageUp);
                                                    } else {
                                                        reLogin(CarLongRentingOrderActivity.this);
                                                    }
                                                }
                                            });
                                            // Returning here skips the message toast for this
                                            // case.
                                            return;
                                        }

                                        // Any other status 0 shows the server's msg text.
                                        String msg = resultJson.optString("msg");
                                        Toast.makeText(CarLongRentingOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        break;
                                }

                            } catch (JSONException e) {
                                // Malformed JSON is only printed. The progress dialog was already
                                // dismissed above, so the screen is not left blocked.
                                e.printStackTrace();
                            }
                        }
                    }
            );
        } else {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            // Worked example: onLoadMore had raised page to 4, so it drops back to 3. For page 1
            // there is nothing to undo.
            if (pageUp > 1) {
                page = pageUp - 1; // the next load-more asks for this page again
            }
        }
    }

    /**
     * Swaps the bike on an order for the bike with the given code. On success it posts
     * REFASH_DATA, which reloads page 1 with the search cleared. Status 0 with errorcode 60001
     * follows the same quickLogin retry as the order query.
     */
    private void changeOrderInfo(final String orderId, final String bikeCode) {
        if (NetUtil.hasNet(this)) {

            RequestParams params = new RequestParams("https://app.bikeops.example/android/appcustomer/longrent/changeBike.json");
            params.addBodyParameter("orderid", orderId);
            params.addBodyParameter("bikecode", bikeCode);

            DialogUtil.showProgressDialog(this, "正在更换车辆");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    DialogUtil.dismissProgressDialog();
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        String status = resultObject.getString("status");
                        Log.i("更换车辆", result + "");
                        switch (status) {
                            case "1":
                                Toast.makeText(CarLongRentingOrderActivity.this, "更换成功", Toast.LENGTH_SHORT).show();
                                handler.sendEmptyMessage(REFASH_DATA);
                                break;
                            case "0":
                                if (resultObject.optString("errorcode").equals("60001")) {
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean response) {
                                            if (response) {
                                                //重新执行导致登录失效的操作
                                                changeOrderInfo(orderId, bikeCode);
                                            } else {
                                                reLogin(CarLongRentingOrderActivity.this);
                                            }
                                        }
                                    });
                                    return;
                                }
                                String msg = resultObject.optString("msg");
                                Toast.makeText(CarLongRentingOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a dialog to type or scan a bike code for one order; the swap request is sent only from
     * its confirm button.
     */
    private void changeBike(final String orderId) {

        View view = View.inflate(this, R.layout.change_bike_dia, null);
        // Stored in the field so that a scan result reaching onActivityResult fills this dialog's
        // field.
        etBikeCode = (EditText) view.findViewById(R.id.et_car_number);
        TextView tvScanBikeCode = (TextView) view.findViewById(R.id.tv_scan_car_number);
        tvScanBikeCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scanner's result comes back under BIKE_CODE in onActivityResult while this
                // dialog stays open.
                startActivityForResult(new Intent(CarLongRentingOrderActivity.this, CaptureActivity.class), BIKE_CODE);
            }
        });
        // Uses the framework AlertDialog rather than the support one used for the action menu.
        // With setCancelable(false), back presses and outside taps do not close it.
        new android.app.AlertDialog.Builder(this).setTitle("添加车辆").setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // This local bikeCode shadows the field. It reads whatever the field shows now,
                // typed or scanned, trimmed, so "  A12 " becomes "A12".
                String bikeCode = etBikeCode.getText().toString().trim();
                if (TextUtils.isEmpty(bikeCode)) {
                    Toast.makeText(CarLongRentingOrderActivity.this, "输入不能为空!", Toast.LENGTH_SHORT).show();
                } else {
                    changeOrderInfo(orderId, bikeCode);
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).setCancelable(false).show();
    }

    @Override
    public void onRefresh() {
        // After a 1000 ms delay the page resets and REFASH_DATA is posted. That branch also clears
        // memberName, so a pull-to-refresh drops any active search.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                handler.sendEmptyMessage(REFASH_DATA);
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        // After a 1000 ms delay the page advances and ADD_DATA requests it with the current search
        // name. For example, after page 2 the next load-more asks for page 3.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page++;
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    /**
     * Created with the activity on the main thread, so every branch runs there and can touch views
     * and fields directly. REFASH_DATA and ADD_DATA send a request and then call onLoad at once,
     * so the pull indicators stop when the request is sent, not when its reply arrives.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFASH_DATA:
                    page = 1;
                    memberName = "";
                    getRentingOrder(memberName, page);
                    onLoad();
                    break;
                case ADD_DATA:
                    getRentingOrder(memberName, page);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // arg1 carries the requested page: 1 replaces the adapter data and any other
                    // value appends to it.
                    if (msg.arg1 == 1) {
                        adapter.refresh(rentingOrderList);
                    } else {
                        adapter.addData(rentingOrderList);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Ends both the refresh and load-more animations and sets the refresh-time label to a fixed
     * text.
     */
    private void onLoad() {
        order_list.stopRefresh();
        order_list.stopLoadMore();
        order_list.setRefreshTime("刚刚");
    }

    /**
     * Sends the return for one order. Status is read with optString, so a missing status matches
     * neither case and nothing is shown. Success posts REFASH_DATA to reload page 1.
     */
    private void returnBike(final String orderId) {
        if (NetUtil.hasNet(this)) {

            RequestParams params = new RequestParams("https://app.bikeops.example/android/appcustomer/longrent/returnBike.json");

            params.addBodyParameter("orderid", orderId);

            DialogUtil.showProgressDialog(this, "正在还车");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    DialogUtil.dismissProgressDialog();

                    Log.i("车辆信息", result);

                    try {
                        JSONObject resultObject = new JSONObject(result);
                        switch (resultObject.optString("status")) {
                            case "1":
                                Toast.makeText(CarLongRentingOrderActivity.this, "还车成功", Toast.LENGTH_SHORT).show();
                                handler.sendEmptyMessage(REFASH_DATA);
                                break;
                            case "0":
                                // getString throws if msg is absent; that is caught below and no
                                // toast appears.
                                String msg = resultObject.getString("msg");

                                Toast.makeText(CarLongRentingOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        } else {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
    }
}
