/*
 * Shows the rental and order records of one vehicle for a chosen day, and lets the operator act on
 * each record according to the stored role. The vehicle comes from the "carNumber" intent extra.
 * Every load goes through the handler's GET_CAR_RENT_INFO message: loadRentBike fetches the
 * vehicle's current rentals and appends them to rentInfoList, then chains getCarRentInfoByDate,
 * which appends that day's orders and rebuilds the adapter. page, startDate and rentInfoList are
 * shared by these steps. Date changes, pull-to-refresh and successful returns reset page to 1 and
 * replace the list before sending the message, while load-more only increments page.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.CarRentedInfoAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DateUtil;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CarRentInfoActivity extends BaseActivity {

    /**
     * Vehicle code read from the intent; both queries send it as the bikecode EQ filter.
     */
    private String carNumber = "";
    /**
     * The intent's "electric" extra, 0 when absent; it is only passed on to the return-location
     * screen.
     */
    private int mElectric;
    /**
     * One-based page number shared by both queries. A single load sends the same value to each, so
     * load-more advances the rentals and the day's orders together.
     */
    private int page = 1;

    private TextView tv_date;
    private SwipeRefreshLayout srl_rent;
    private Button btn_date;
    private RecyclerView rv_rent;
    private XListView mOrderListView;

    /**
     * The selected day as formatted by DateUtil. It is the LIKE value on starttime, so only orders
     * whose start time matches this day come back.
     */
    private String startDate;
    private String endDate;
    /**
     * Read once when the activity is created. Both the first query day and the picker's default
     * stay on the day the screen was opened, even after another day is picked.
     */
    private Calendar c = Calendar.getInstance();

    /**
     * Collects rows across pages: rentals first, then the day's orders, in the order the responses
     * arrive. Resets replace it with a new list rather than clearing it.
     */
    private ArrayList<JSONObject> rentInfoList = new ArrayList<>();
    /**
     * Rebuilt on every bind by setRecyclerViewData.
     */
    private CarRentedInfoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_rent_info);
        // initData must run before initView. initView fires the first load, which needs carNumber,
        // and the adapter reads roleType.
        initData();
        initView();
        initListener();
    }

    private void initData() {
        carNumber = getIntent().getStringExtra("carNumber");
        mElectric = getIntent().getIntExtra("electric", 0);
        // With nothing stored, roleType becomes -1. For ongoing rentals, -1 makes shortRentDia
        // show no menu at all.
        if (!sp.getString("roleType", "").equals("")) {
            roleType = Integer.parseInt(sp.getString("roleType", ""));
        } else {
            roleType = -1;
        }
    }

    private void initView() {
        initToolbar(true, "出租记录", "");
        tv_date = (TextView) findViewById(R.id.tv_date);
        btn_date = (Button) findViewById(R.id.btn_date);
        setRefresh();
        setRecyclerView();
        // Calendar months are zero-based, so one is added for the label only; a MONTH of 0 is
        // shown as 1.
        tv_date.setText(c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日");
        // startDate is built from the zero-based month, the same way the picker's callback builds
        // it, so both paths produce the same format.
        startDate = DateUtil.formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        endDate = DateUtil.formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + 1);
        // Posting the message, rather than calling loadRentBike directly, routes every load
        // through handleMessage.
        handler.sendEmptyMessage(GET_CAR_RENT_INFO);
    }

    private void initListener() {
        btn_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate();
            }
        });
    }

    /**
     * The picker opens on the date held in c, not on the last date picked.
     */
    private void setDate() {
        DatePickerDialog mDate = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based and goes to DateUtil unchanged; only the label adds
                // one. Picking 5 March gives monthOfYear 2, and the label shows month 3.
                startDate = DateUtil.formatDate(year, monthOfYear, dayOfMonth);
                endDate = DateUtil.formatDate(year, monthOfYear, dayOfMonth + 1);
                tv_date.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日");
                // Paging restarts and an empty list is swapped in, so the new day's rows are not
                // appended after the old day's.
                page = 1;
                rentInfoList = null;
                rentInfoList = new ArrayList<JSONObject>();
                handler.sendEmptyMessage(GET_CAR_RENT_INFO);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        mDate.show();
    }

    private void setRefresh() {
        // The pull-to-refresh list is the view the adapter is bound to; both pull directions are
        // enabled.
        mOrderListView = (XListView) findViewById(R.id.xListView);
        mOrderListView.setPullRefreshEnable(true);
        mOrderListView.setPullLoadEnable(true);
        mOrderListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // The header is closed at once. The progress dialog shown by the load marks the
                // running request instead.
                mOrderListView.stopRefresh();
                // Refresh clears paging and rows, then reloads both rentals and the day's orders
                // from page 1.
                page = 1;
                rentInfoList = null;
                rentInfoList = new ArrayList<>();
                handler.sendEmptyMessage(GET_CAR_RENT_INFO);
            }

            @Override
            public void onLoadMore() {
                // The footer is closed at once. rentInfoList is kept, so rows of the next page are
                // added below the current ones; going from page 1 to 2 sends page 2 to both
                // endpoints.
                mOrderListView.stopLoadMore();
                page++;
                handler.sendEmptyMessage(GET_CAR_RENT_INFO);
            }
        });

    }

    private void setRecyclerViewData(final ArrayList<JSONObject> mList) {

        // A new adapter is made on every bind and holds the list passed in. roleType is handed
        // over for the adapter's own use.
        adapter = new CarRentedInfoAdapter(mList, this);
        adapter.setRole(roleType);
        adapter.setOrder(new CarRentedInfoAdapter.OrderInterface() {
            @Override
            public void onClick(JSONObject item) {
                // Only orderstatus RENTING counts as ongoing. Any other value, including a missing
                // one (optString gives an empty string), gets the finished-order menu.
                if (item.optString("orderstatus").equals("RENTING")) {
                    shortRentDia(item);
                } else {
                    shortRentedDia(item);
                }
            }
        });
        mOrderListView.setAdapter(adapter);
    }

    private void longRentDia(final JSONObject rentInfo) {
        switch (roleType) {
            case 3:
            case 2:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle("选择操作");
                builder2.setItems(new String[]{"联系用户"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                DialogUtil.showNoticeDialog("是否联系" + rentInfo.optString("truename") + "?", CarRentInfoActivity.this, new DialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + rentInfo.optString("membername")));
                                        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(dialIntent);
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                });
                                break;
                        }
                    }
                });
                builder2.show();
                break;
            case -1:
                break;
            default:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("选择操作");
                builder.setItems(new String[]{"联系用户", "长租还车"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                DialogUtil.showNoticeDialog("是否联系" + rentInfo.optString("truename") + "?", CarRentInfoActivity.this, new DialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + rentInfo.optString("membername")));
                                        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(dialIntent);
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                });
                                break;
                            case 1:
                                returnBike(rentInfo.optString("orderid"), rentInfo.optString("renttype"));
                                break;
                        }
                    }
                });
                builder.show();
                break;
        }
    }

    private void shortRentDia(final JSONObject rentInfo) {
        // Roles 2 and 3 get only contact and route history, and -1 gets no dialog. Every other
        // role also gets the unexpected-return entry, which moves route history to index 2.
        switch (roleType){
            case 3:
            case 2:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle("选择操作");
                builder2.setItems(new String[]{"联系用户","历史轨迹"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // A confirmation naming truename comes first. Confirming opens the
                                // dialer with membername as the number; ACTION_DIAL only fills in
                                // the number and does not place the call.
                                DialogUtil.showNoticeDialog("是否联系" + rentInfo.optString("truename") + "?", CarRentInfoActivity.this, new DialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + rentInfo.optString("membername")));
                                        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(dialIntent);
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                });
                                break;
                            case 1:
                                // An empty endtime means the ride has not ended, so the current
                                // time is sent as the end of the history window.
                                if (rentInfo.optString("endtime").equals("")) {
                                    Intent intent = new Intent(CarRentInfoActivity.this, CarHistoryLocation2Activity.class);
                                    intent.putExtra("bikeid", rentInfo.optString("bikeid"));
                                    intent.putExtra("starttime", rentInfo.optString("starttime"));
                                    intent.putExtra("endtime", DateUtil.getNowTime());
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(CarRentInfoActivity.this, CarHistoryLocation2Activity.class);
                                    intent.putExtra("bikeid", rentInfo.optString("bikeid"));
                                    intent.putExtra("starttime", rentInfo.optString("starttime"));
                                    intent.putExtra("endtime", rentInfo.optString("endtime"));
                                    startActivity(intent);
                                }
                                break;
                        }
                    }
                });
                builder2.show();
                break;
            case -1:
                break;
            default:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("选择操作");
                builder.setItems(new String[]{"联系用户", "意外还车","历史轨迹"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                DialogUtil.showNoticeDialog("是否联系" + rentInfo.optString("truename") + "?", CarRentInfoActivity.this, new DialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + rentInfo.optString("membername")));
                                        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(dialIntent);
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                });
                                break;
                            case 1:
                                // Starts the two-step return. readyReturnBike asks the server
                                // first and may show a cost confirmation before returnBike runs.
                                readyReturnBike(rentInfo.optString("orderid"));
                                break;
                            case 2:
                                // The same ongoing-ride rule as for roles 2 and 3: with no
                                // endtime, the history window runs from starttime to now.
                                if (rentInfo.optString("endtime").equals("")) {
                                    Intent intent = new Intent(CarRentInfoActivity.this, CarHistoryLocation2Activity.class);
                                    intent.putExtra("bikeid", rentInfo.optString("bikeid"));
                                    intent.putExtra("starttime", rentInfo.optString("starttime"));
                                    intent.putExtra("endtime", DateUtil.getNowTime());
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(CarRentInfoActivity.this, CarHistoryLocation2Activity.class);
                                    intent.putExtra("bikeid", rentInfo.optString("bikeid"));
                                    intent.putExtra("starttime", rentInfo.optString("starttime"));
                                    intent.putExtra("endtime", rentInfo.optString("endtime"));
                                    startActivity(intent);
                                }
                                break;
                        }
                    }
                });
                builder.show();
                break;
        }

    }

    private void longRentedDia(final JSONObject rentInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择操作");
        builder.setItems(new String[]{"联系用户"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        DialogUtil.showNoticeDialog("是否联系" + rentInfo.optString("truename") + "?", CarRentInfoActivity.this, new DialogUtil.NoticeCallBack() {
                            @Override
                            public void confirm() {
                                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + rentInfo.optString("membername")));
                                dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(dialIntent);
                            }

                            @Override
                            public void cancel() {

                            }
                        });
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Menu for records that are not RENTING, the same for every role: contact the user, the return
     * location, and route history.
     */
    private void shortRentedDia(final JSONObject rentInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择操作");
        builder.setItems(new String[]{"联系用户", "还车位置","历史轨迹"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        DialogUtil.showNoticeDialog("是否联系" + rentInfo.optString("truename") + "?", CarRentInfoActivity.this, new DialogUtil.NoticeCallBack() {
                            @Override
                            public void confirm() {
                                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + rentInfo.optString("membername")));
                                dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(dialIntent);
                            }

                            @Override
                            public void cancel() {

                            }
                        });
                        break;
                    case 1:
                        // Without endlat there is no return location, so a toast is shown instead
                        // of the map screen. endlng is not checked separately.
                        if (rentInfo.optString("endlat").equals("")) {
                            Toast.makeText(CarRentInfoActivity.this, "此车无还车定位！", Toast.LENGTH_SHORT).show();
                        } else {
                            // Coordinates are passed as the strings read from the record, together
                            // with bikecode and the electric flag from the intent.
                            Intent intent = new Intent(CarRentInfoActivity.this, ShowLastLocationActivity.class);
                            intent.putExtra("latitude", rentInfo.optString("endlat"));
                            intent.putExtra("longitude", rentInfo.optString("endlng"));
                            intent.putExtra("bikecode", rentInfo.optString("bikecode"));
                            intent.putExtra("electric", mElectric);
                            startActivity(intent);
                        }
                        break;
                    case 2:
                        // A finished record normally has an endtime; if it is empty, the current
                        // time closes the history window, as in the ongoing menu.
                        if (rentInfo.optString("endtime").equals("")) {
                            Intent intent = new Intent(CarRentInfoActivity.this, CarHistoryLocation2Activity.class);
                            intent.putExtra("bikeid", rentInfo.optString("bikeid"));
                            intent.putExtra("starttime", rentInfo.optString("starttime"));
                            intent.putExtra("endtime", DateUtil.getNowTime());
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(CarRentInfoActivity.this, CarHistoryLocation2Activity.class);
                            intent.putExtra("bikeid", rentInfo.optString("bikeid"));
                            intent.putExtra("starttime", rentInfo.optString("starttime"));
                            intent.putExtra("endtime", rentInfo.optString("endtime"));
                            startActivity(intent);
                        }
                        break;
                }
            }
        });
        builder.show();
    }


    /**
     * Second half of a load. It asks for orders of carNumber whose starttime matches startDate,
     * newest first, 40 per page. It appends them to rentInfoList and binds the combined list.
     */
    private void getCarRentInfoByDate() {
        // With no connection, only a toast is shown and no request is sent.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams("https://app.bikeshare.example//android/appcustomer/order/queryOrder.json");
            params.addBodyParameter("page", page + "");
            params.addBodyParameter("pageSize", "40");
            params.addBodyParameter("filters[0].key", "starttime");
            params.addBodyParameter("filters[0].opr", "LIKE");
            params.addBodyParameter("filters[0].values[0]", startDate);
            params.addBodyParameter("filters[1].key", "bikecode");
            params.addBodyParameter("filters[1].opr", "EQ");
            params.addBodyParameter("filters[1].values[0]", carNumber);
            params.addBodyParameter("sorts[0].key", "starttime");
            params.addBodyParameter("sorts[0].value", "DESC");
            // The dialog is closed first thing in the callback, before any parsing.
            DialogUtil.showProgressDialog(this, "正在查询订单信息");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    DialogUtil.dismissProgressDialog();
                    try {
                        JSONObject json = new JSONObject(result);
                        // Only status "1" and "0" are handled. Any other status leaves the list
                        // unchanged and shows no message.
                        switch (json.optString("status")) {
                            case "1":
                                JSONObject object = json.optJSONObject("result");
                                JSONArray jsonArray = object.optJSONArray("rows");
                                // An empty page still binds the list, so rentals appended by
                                // loadRentBike appear alongside the toast.
                                if (jsonArray.length() == 0) {
                                    Toast.makeText(CarRentInfoActivity.this, "没有结束订单信息", Toast.LENGTH_SHORT).show();
                                    setRecyclerViewData(rentInfoList);
                                } else {
                                    // Each array element becomes one JSONObject row. They are
                                    // added after whatever this load or earlier pages already put
                                    // in the list.
                                    List<JSONObject> list = FormatUtil.jsonArrayToArrayListJSONObject(jsonArray);
                                    if (list.size() > 0) {
                                        rentInfoList.addAll(list);
                                    }
                                    setRecyclerViewData(rentInfoList);
                                }
                                break;
                            case "0":
                                // Error code 60001 triggers quickLogin. On success the same query
                                // runs again with the current page and day; otherwise reLogin is
                                // called.
                                if (json.optString("errorcode").equals("60001")) {
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean isLoadOk) {
                                            if (isLoadOk) {
                                                getCarRentInfoByDate();
                                            } else {
                                                reLogin(CarRentInfoActivity.this);
                                            }
                                        }
                                    });
                                } else {
                                    String msg = json.optString("msg");
                                    Toast.makeText(CarRentInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }

                    } catch (JSONException e) {
                        // A parse failure is logged, and the list keeps the rows it had before
                        // this response.
                        e.printStackTrace();
                        Log.i("jj",e.getMessage()+"");
                    }
                }
            });
        }
    }

    //加载出租的自行车
    private void loadRentBike() {
        // First half of every load. It asks for the vehicle's current rentals, newest first, with
        // the same page and page size as the order query. There is no starttime filter, so rentals
        // appear whichever day is selected.
        RequestParams params = new RequestParams("https://app.bikeshare.example//android/appcustomer/order/queryRent.json");
        params.addBodyParameter("page", page + "");
        params.addBodyParameter("pageSize", "40");
        params.addBodyParameter("filters[1].key", "bikecode");
        params.addBodyParameter("filters[1].opr", "EQ");
        params.addBodyParameter("filters[1].values[0]", carNumber);
        params.addBodyParameter("sorts[0].key", "starttime");
        params.addBodyParameter("sorts[0].value", "DESC");
        DialogUtil.showProgressDialog(this, "正在查询车辆信息");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject json = new JSONObject(result);
                    // getString throws when status is missing. That exception, like any other
                    // here, ends the callback without a message and without chaining the order
                    // query.
                    switch (json.getString("status")) {
                        case "1":
                            JSONObject jsonObjectResult = json.optJSONObject("result");
                            JSONArray jsonArray = jsonObjectResult.getJSONArray("rows");
                            List<JSONObject> list = FormatUtil.jsonArrayToArrayListJSONObject(jsonArray);
                            // Rentals are appended before the order query runs, so within one load
                            // they come ahead of the day's orders.
                            if (list.size() > 0) {
                                rentInfoList.addAll(list);
                            }
                            // The order query is chained only after rentals arrive, and it
                            // performs the bind; this callback never updates the adapter itself.
                            getCarRentInfoByDate();
                            break;
                        case "0":
                            // Same login recovery as the order query, but a successful quick login
                            // repeats this rental query, so the whole chain runs again.
                            if (json.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isLoadOk) {
                                        if (isLoadOk) {
                                            loadRentBike();
                                        } else {
                                            reLogin(CarRentInfoActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = json.optString("msg");
                                Toast.makeText(CarRentInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }

                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Shows the server's pre-return figures. The balance is cashbalance plus voucher and the cost
     * is totalamount minus discount; for example, 20.5 + 5 gives 25.5 and 3 - 1 gives 2.0.
     * optDouble yields NaN for a missing key, and NaN then appears in the text.
     */
    private void showOrderInfo(JSONObject json, final String orderId) {
        JSONObject account = (JSONObject) json.opt("account");
        JSONObject order = (JSONObject) json.opt("order");
        DialogUtil.showNoticeDialog("订单信息", "当前账户余额：" + (account.optDouble("cashbalance") + account.optDouble("voucher")) + "元\n\n" + "此次订单消费：" + (order.optDouble("totalamount") - order.optDouble("discount")) + "元\n\n" + "是否确定还车？", this, new DialogUtil.NoticeCallBack() {
            @Override
            public void confirm() {
                // Confirming sends the final return with renttype "0", the order endpoint.
                returnBike(orderId, "0");
            }

            @Override
            public void cancel() {
            }
        });
    }

    /**
     * Posts orderid to the same order return endpoint that returnBike uses for renttype "0". The
     * response decides whether a confirmation step follows.
     */
    private void readyReturnBike(final String orderid) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams("https://app.bikeshare.example/android/appcustomer/order/returnBike.json");
            params.addBodyParameter("orderid", orderid);
            DialogUtil.showProgressDialog(this, "获取预还车信息中");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    DialogUtil.dismissProgressDialog();
                    try {
                        JSONObject json = new JSONObject(result);
                        switch (json.optString("status")) {
                            case "1":
                                JSONObject object = json.optJSONObject("result");
                                // A null result is treated as a finished return: the list reloads
                                // from page 1. Otherwise the result holds the account and order
                                // objects that showOrderInfo reads.
                                if (object == null) {
                                    Toast.makeText(CarRentInfoActivity.this, "还车成功！", Toast.LENGTH_SHORT).show();
                                    rentInfoList = null;
                                    rentInfoList = new ArrayList<>();
                                    page = 1;
                                    handler.sendEmptyMessage(GET_CAR_RENT_INFO);
                                } else {
                                    showOrderInfo(object, orderid);
                                }
                                break;
                            case "0":
                                // getString throws when msg is missing; the catch below then
                                // handles it, so no toast appears.
                                String msg = json.getString("msg");
                                Toast.makeText(CarRentInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    // renttype: "0" 短租, "1" 长租
    private void returnBike(final String orderId, String renttype) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            // Only renttype "0" (order endpoint) and "1" (long-rent endpoint) set a URL. The "0"
            // path shares its URL with readyReturnBike.
            String url = null;
            if (renttype.equals("0")) {
                url = "https://app.bikeshare.example/android/appcustomer/order/returnBike.json";
            } else if (renttype.equals("1")) {
                url = "https://app.bikeshare.example/android/appcustomer/longrent/returnBike.json";
            }
            RequestParams params = new RequestParams(url);
            params.addBodyParameter("orderid", orderId);
            DialogUtil.showProgressDialog(this, "正在还车");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    DialogUtil.dismissProgressDialog();
                    try {
                        JSONObject json = new JSONObject(result);
                        switch (json.optString("status")) {
                            case "1":
                                Toast.makeText(CarRentInfoActivity.this, "还车成功", Toast.LENGTH_SHORT).show();
                                // After a return, paging and rows are reset so the record is shown
                                // again in its new state.
                                rentInfoList = null;
                                rentInfoList = new ArrayList<>();
                                page = 1;
                                handler.sendEmptyMessage(GET_CAR_RENT_INFO);
                                break;
                            case "0":
                                // On error code 60001 a quick login is tried, and the same order
                                // and rent type are returned again once it succeeds.
                                if (json.optString("errorcode").equals("60001")) {
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean isLoadOk) {
                                            if (isLoadOk) {
                                                returnBike(orderId, renttype);
                                            } else {
                                                reLogin(CarRentInfoActivity.this);
                                            }
                                        }
                                    });
                                } else {
                                    String msg = json.optString("msg");
                                    Toast.makeText(CarRentInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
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


    /**
     * The only message code this screen posts; every load request uses it.
     */
    private final int GET_CAR_RENT_INFO = 1;

    /**
     * The handler is created on the main thread, so each GET_CAR_RENT_INFO message starts
     * loadRentBike there. loadRentBike is the single entry point that chains the order query.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CAR_RENT_INFO:
                    loadRentBike();
                    break;

            }
        }
    };

    private void setRecyclerView() {
    }
}
