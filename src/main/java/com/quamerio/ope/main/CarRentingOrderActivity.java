/*
 * Shows the renting orders from the order service, fetched 40 rows per page, with a search box
 * that filters by member account and pull gestures that reload or append pages. List fetches go
 * through the main-thread handler. Each callback stores the latest rows in rentingOrderList and
 * posts a REFUSH_OR_ADD message whose arg1 is the requested page, so page 1 replaces the adapter
 * contents and any later page is appended. The page and memberName fields hold the query in force
 * and are changed by the search box, the pull listeners and the handler. Tapping a row opens an
 * action menu whose choices depend on the stored role type: call the renter, open the vehicle
 * details, and for some roles force a return through a preview-then-confirm exchange.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.RentingOrderAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 在租订单
 */
public class CarRentingOrderActivity extends BaseActivity implements XListView.IXListViewListener {

    private SearchView sv_order;
    private XListView order_list;
    /**
     * One-based number of the page most recently requested; load-more increments it before
     * fetching, and refresh or a new search resets it to 1.
     */
    private int page = 1;
    private RentingOrderAdapter adapter;
    /**
     * Holds only the rows of the latest response, not the whole displayed list; the handler passes
     * it to the adapter to replace or append.
     */
    private ArrayList<JSONObject> rentingOrderList = new ArrayList<>();
    /**
     * Value sent as the LIKE filter on membername; an empty string is sent when no search is
     * active.
     */
    private String memberName = "";
    /**
     * Taken from the launching intent and passed on unchanged to the vehicle details screen.
     */
    private String districts = "";
    /**
     * Message codes for the handler below; only REFUSH_OR_ADD carries data, in arg1.
     */
    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFUSH_OR_ADD:
                    // arg1 is the page the response belongs to. For example, a reply for page 2
                    // arrives with arg1 = 2 and is appended below page 1.
                    if (msg.arg1 == 1) {//刷新
                        adapter.refresh(rentingOrderList);
                    } else {//加载更多
                        adapter.addData(rentingOrderList);
                    }
                    break;
                case REFASH_DATA://下拉刷新
                    // A pull-down refresh also drops any active search term, so the list returns
                    // to all renting orders.
                    page = 1;
                    memberName = "";
                    getRentingOrder(memberName, page);
                    // The pull indicators are stopped as soon as the request is issued, not when
                    // the reply arrives; the progress dialog covers the wait.
                    onLoad();
                    break;
                case ADD_DATA://上拉加载
                    // page has already been incremented by onLoadMore before this message is sent.
                    getRentingOrder(memberName, page);
                    onLoad();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_renting);
        // initData starts the first fetch before initView creates the adapter; the reply is
        // delivered through the handler later.
        initData();
        initView();
    }

    private void initData() {
        memberName = "";
        getRentingOrder("", page);
        districts = getIntent().getStringExtra("districts");
        // The role type is stored as a string; an empty value maps to -1, which setRecyclerView
        // treats as "no row actions". A non-numeric value would make parseInt throw.
        if (!sp.getString("roleType", "").equals("")) {
            roleType = Integer.parseInt(sp.getString("roleType", ""));
        } else {
            roleType = -1;
        }
    }

    private void initView() {
        initToolbar(true, "在租订单", "");
        setRecyclerView();
    }

    /**
     * 初始化toolBar
     *
     * @param isEnable 是否开启退出
     * @param title    toolbar的标题
     * @param rightStr 右边按钮的标题
     */
    @Override
    protected void initToolbar(boolean isEnable, String title, String rightStr) {
        super.initToolbar(isEnable, title, rightStr);
        sv_order = (SearchView) findViewById(R.id.sv_renting_order);
        sv_order.setIconifiedByDefault(true);
        sv_order.setSubmitButtonEnabled(false);
        sv_order.setQueryHint("输入用户账号");
        sv_order.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A new search restarts from page 1 and clears the shown rows at once, so stale
                // results from the previous query do not stay on screen while the request runs.
                memberName = query;
                page = 1;
                adapter.getData().clear();
                adapter.notifyDataSetChanged();
                // 点击搜索按钮时触发
                getRentingOrder(query, 1);
                // Returning false lets the SearchView also perform its default submit handling.
                return false;
            }

            // Returning true marks text changes as handled, so typing alone never triggers a
            // query; only submit does.
            @Override
            public boolean onQueryTextChange(String newText) {
                // 当搜索内容改变时触发该方法
                return true;
            }
        });
    }

    private void setRecyclerView() {
        order_list = (XListView) findViewById(R.id.xListView_renting_order);
        // Creates the adapter with an empty list; the first page from initData fills it through
        // the handler.
        order_list.setPullLoadEnable(true);//允许加载更多
        setRecyclerViewData(new ArrayList<JSONObject>());
        order_list.setClickable(false);
        // Roles 2 and 3 get a two-choice menu without the forced return; any other role except -1
        // gets the three-choice menu; -1 gets no click listener at all.
        if (roleType == 2 || roleType == 3) {
            order_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CarRentingOrderActivity.this);
                    builder.setTitle("选择操作");
                    final String[] items = new String[]{"联系用户", "查看车辆"};
                    // The list position is offset by one relative to the adapter data, so the row
                    // at list position 1 is data index 0.
                    final JSONObject jsonObject = adapter.getData().get(position - 1);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0://联系用户
                                    DialogUtil.showNoticeDialog("是否联系" + jsonObject.optString("truename") + "?", CarRentingOrderActivity.this, new DialogUtil.NoticeCallBack() {
                                        @Override
                                        public void confirm() {
                                            // The member account name is used as the phone number;
                                            // ACTION_DIAL only opens the dialer with the number
                                            // filled in and places no call itself.
                                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + jsonObject.optString("membername")));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void cancel() {

                                        }
                                    });
                                    break;
                                case 1://查看车辆
                                    // The vehicle id is read from the adapter again when the
                                    // choice is made, using the same position.
                                    Intent intent1 = new Intent(CarRentingOrderActivity.this, CarInfoActivity.class);
                                    intent1.putExtra("bikeid", adapter.getData().get(position - 1).optString("bikeid"));
                                    intent1.putExtra("districts", districts);
                                    startActivity(intent1);
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });
        } else if (roleType != -1) {
            order_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CarRentingOrderActivity.this);
                    builder.setTitle("选择操作");
                    final String[] items = new String[]{"联系用户", "意外还车", "查看车辆"};
                    // The row is captured when the menu opens, so the phone and order id used
                    // later belong to the tapped row.
                    final JSONObject jsonObject = adapter.getData().get(position - 1);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0://联系用户
                                    DialogUtil.showNoticeDialog("是否联系" + jsonObject.optString("truename") + "?", CarRentingOrderActivity.this, new DialogUtil.NoticeCallBack() {
                                        @Override
                                        public void confirm() {
                                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + jsonObject.optString("membername")));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void cancel() {

                                        }
                                    });
                                    break;
                                case 1://意外还车
                                    // Starts the two-step return: readyReturnBike asks the server
                                    // first and may show a balance confirmation before returnBike
                                    // is called.
                                    readyReturnBike(jsonObject.optString("orderid"));
                                    break;
                                case 2://查看车辆
                                    Intent intent1 = new Intent(CarRentingOrderActivity.this, CarInfoActivity.class);
                                    intent1.putExtra("bikeid", adapter.getData().get(position - 1).optString("bikeid"));
                                    intent1.putExtra("districts", districts);
                                    startActivity(intent1);
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    private void setRecyclerViewData(ArrayList<JSONObject> list) {
        adapter = null;
        // Each call builds a fresh adapter and re-registers this activity as the pull listener for
        // refresh and load-more.
        adapter = new RentingOrderAdapter(this, list);
        order_list.setAdapter(adapter);
        order_list.setXListViewListener(this);
    }

    /**
     * Returns a new list holding only the rows whose renttype is the string "0", in their original
     * order; the input list is left unchanged. A row without renttype yields "" from optString and
     * is dropped.
     */
    private ArrayList<JSONObject> getShortRent(ArrayList<JSONObject> list) {
        ArrayList<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).optString("renttype").equals("0")) {
                result.add(list.get(i));
            }
        }
        return result;
    }

    private void getRentingOrder(final String membername, final int page) {
        // The page parameter shadows the field, so this.page is the shared counter and page is the
        // page this call asked for.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            // Only a load-more (page above 1) is rolled back. For example, a failed fetch of page
            // 3 sets the counter back to 2, so the next pull-up increments it to 3 again.
            if (page > 1) {
                this.page = page - 1; // the next load-more asks for this page again
            }
            return;
        }
        RequestParams params = new RequestParams("https://api.example/android/appcustomer/order/queryRent.json");
        // The filter, paging and sort parameters are sent as form fields in an indexed key format:
        // membername LIKE the search term, 40 rows per page, ordered by starttime ascending.
        params.addBodyParameter("filters[0].key", "membername");
        params.addBodyParameter("filters[0].opr", "LIKE");
        params.addBodyParameter("filters[0].values[0]", "" + membername);
        params.addBodyParameter("page", "" + page);
        params.addBodyParameter("pageSize", "40");
        params.addBodyParameter("sorts[0].key", "starttime");
        params.addBodyParameter("sorts[0].value", "ASC");
        DialogUtil.showProgressDialog(this, "正在查询订单信息");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                // The dialog is dismissed before parsing, so it closes even when the reply is
                // malformed and the JSONException is only printed.
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject object = new JSONObject(result);
                    // getString throws if status is missing, which lands in the catch. A status
                    // other than "0" or "1" is ignored silently.
                    switch (object.getString("status")) {
                        case "0":
                            // Error code 60001 triggers a quick login. On success the same request
                            // is repeated with the same member name and page; on failure the user
                            // is sent to log in again.
                            if (object.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            getRentingOrder(membername, page);
                                        } else {
                                            reLogin(CarRentingOrderActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = object.optString("msg");
                                Toast.makeText(CarRentingOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1":
                            JSONObject result1 = object.optJSONObject("result");
                            // Replaces rather than extends the field; accumulation across pages
                            // happens in the adapter, not in this list.
                            rentingOrderList = FormatUtil.jsonArrayToArrayListJSONObject(result1.getJSONArray("rows"));
                            // Hands the rows to the UI thread with the page in arg1, so the
                            // handler can choose between refresh and append.
                            handler.sendMessage(handler.obtainMessage(REFUSH_OR_ADD, page, 0));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Queries the general order endpoint with the same filter, paging and sort as getRentingOrder,
     * but has no network check and shows no progress dialog of its own.
     */
    private void loadOrder(final String membername, int page) {
        RequestParams params1 = new RequestParams("https://api.example/android/appcustomer/order/queryOrder.json");
        params1.addBodyParameter("filters[0].key", "membername");
        params1.addBodyParameter("filters[0].opr", "LIKE");
        params1.addBodyParameter("filters[0].values[0]", "" + membername);
        params1.addBodyParameter("page", "" + page);
        params1.addBodyParameter("pageSize", "40");
        params1.addBodyParameter("sorts[0].key", "starttime");
        params1.addBodyParameter("sorts[0].value", "ASC");
        doHttp(params1, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject object = new JSONObject(result);
                    switch (object.getString("status")) {
                        case "0":
                            if (object.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            // After a successful quick login the retry goes
                                            // through getRentingOrder with the activity's current
                                            // page counter, not through this method.
                                            getRentingOrder(membername, CarRentingOrderActivity.this.page);
                                        } else {
                                            reLogin(CarRentingOrderActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = object.optString("msg");
                                Toast.makeText(CarRentingOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1":
                            JSONObject result1 = object.optJSONObject("result");
                            ArrayList<JSONObject> orderList = FormatUtil.jsonArrayToArrayListJSONObject(result1.getJSONArray("rows"));
                            if (orderList.size() > 0) {
                                // Unlike getRentingOrder, rows are appended to the existing
                                // rentingOrderList, so whatever the handler receives includes the
                                // earlier rows too.
                                rentingOrderList.addAll(orderList);
                            }
                            handler.sendMessage(handler.obtainMessage(REFUSH_OR_ADD, page, 0));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // The one-second delay keeps the pull header visible briefly before the reload starts;
        // page is reset here and again in the handler.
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
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The counter is advanced before the request, and getRentingOrder undoes this if
                // there is no network.
                page++;
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    /**
     * Stops both pull indicators, since either gesture can end here, and sets the last-refresh
     * label text.
     */
    private void onLoad() {
        order_list.stopRefresh();
        order_list.stopLoadMore();
        order_list.setRefreshTime("刚刚");
    }

    private void showOrderInfo(JSONObject result, final String orderId) {
        // Expects the preview reply to contain an account object and an order object.
        JSONObject account = (JSONObject) result.opt("account");
        JSONObject order = (JSONObject) result.opt("order");
        // Balance is cashbalance plus voucher, and this charge is totalamount minus discount. For
        // example, 10.5 + 2 gives 12.5 and 8 − 1 gives 7.0. optDouble yields NaN for a missing
        // key, which would show as NaN in the text.
        DialogUtil.showNoticeDialog("订单信息", "当前账户余额：" + (account.optDouble("cashbalance") + account.optDouble("voucher")) + "元\n" + "\n此次订单消费：" + (order.optDouble("totalamount") - order.optDouble("discount")) + "元\n" + "\n是否确定还车？", this, new DialogUtil.NoticeCallBack() {
            @Override
            public void confirm() {
                returnBike(orderId);
            }

            @Override
            public void cancel() {

            }
        });
    }

    /**
     * Uses the same endpoint and parameters as returnBike; the reply decides whether the return
     * already happened or needs confirming.
     */
    private void readyReturnBike(final String orderid) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://api.example/android/appcustomer/order/returnBike.json");
        params.addBodyParameter("orderid", orderid);
        DialogUtil.showProgressDialog(this, "获取预还车信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject object = new JSONObject(result);
                    switch (object.optString("status")) {
                        case "0":
                            String msg = object.getString("msg");
                            Toast.makeText(CarRentingOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                        case "1":
                            JSONObject result1 = object.optJSONObject("result");
                            // A successful reply without a result object means the return is
                            // complete, so the list is reloaded from page 1.
                            if (result1 == null) {
                                Toast.makeText(CarRentingOrderActivity.this, "还车成功！", Toast.LENGTH_SHORT).show();
                                page = 1;
                                handler.sendEmptyMessage(REFASH_DATA);
                            } else {
                                // A result object carries the balance and charge preview; the
                                // return only proceeds if the user confirms, which calls
                                // returnBike.
                                showOrderInfo(result1, orderid);
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void returnBike(String orderid) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // Sends the same request as the preview step; it is reached only after the user confirms
        // the shown balance and charge.
        RequestParams params = new RequestParams("https://api.example/android/appcustomer/order/returnBike.json");
        params.addBodyParameter("orderid", orderid);
        DialogUtil.showProgressDialog(this, "正在还车");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject object = new JSONObject(result);
                    switch (object.optString("status")) {
                        case "0":
                            String msg = object.getString("msg");
                            Toast.makeText(CarRentingOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                        case "1":
                            Toast.makeText(CarRentingOrderActivity.this, "还车成功", Toast.LENGTH_SHORT).show();
                            // REFASH_DATA resets both the page and the search term before
                            // reloading, so a returned order vanishes from a freshly fetched,
                            // unfiltered list.
                            handler.sendEmptyMessage(REFASH_DATA);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
