/*
 * Lists settlement records page by page and lets the user request a new settlement.
 * getQuerySettlement fetches 15 records per page; its callback stores them in cashList and sends
 * REFUSH_OR_ADD. The handler replaces the adapter data when the page field is 1 and appends
 * otherwise. Tapping the cash view opens a dialog: confirm calls getSettlement with an empty end
 * date, while cancel opens a date picker whose chosen date is sent instead. A successful
 * settlement calls onRefresh, which after one second resets page to 1 and reloads the list.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.CashAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DateUtil;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 提现申请
 */
public class CashManagerActivity extends BaseActivity implements XListView.IXListViewListener {
    private XListView cash_list;
    private CashAdapter adapter;
    /**
     * Current page, shared by the handler's fetches and by its refresh-or-append choice; onRefresh
     * sets it to 1 and onLoadMore increments it.
     */
    private int page = 1;
    /**
     * Rows from the latest query response; the callback assigns it before sending REFUSH_OR_ADD,
     * so the handler always reads the page just received.
     */
    private ArrayList<JSONObject> cashList = new ArrayList<>();
    /**
     * Captured once when the activity is created; the date picker opens on its year, month and
     * day.
     */
    private Calendar c = Calendar.getInstance();
    /**
     * Last date chosen in the picker, already formatted by DateUtil and sent as totime.
     */
    private String endDate;
    private TextView cashNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_manager);
        initData();
        initView();
        // The first load uses page 1, so its response replaces the empty list installed by
        // setRecyclerView.
        getQuerySettlement(page);
    }

    private void initData() {
        cashNow = (TextView) findViewById(R.id.tv_cash);


        cashNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirm settles without an end date. Cancel does not end the flow; it opens the
                // date picker, and the chosen date then starts the settlement.
                DialogUtil.showCashDialog("可以选择提现截止日期，如果不选择则默认截止日期为昨天", CashManagerActivity.this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        getSettlement("");
                    }

                    @Override
                    public void cancel() {
                        setDate();
                    }
                });

            }
        });
    }

    private void initView() {
        initToolbar(true, "提现管理", "");

        setRecyclerView();
    }

    private void setRecyclerView() {
        cash_list = (XListView) findViewById(R.id.cash_list);
        cash_list.setPullLoadEnable(true);
        setRecyclerViewData(new ArrayList<JSONObject>());
    }

    private void setRecyclerViewData(ArrayList<JSONObject> data) {
        adapter = null;
        // A new adapter is built on every call, so any rows shown before are dropped with the old
        // one.
        adapter = new CashAdapter(this, data);

        cash_list.setAdapter(adapter);
        cash_list.setXListViewListener(this);
    }

    /**
     * Requests page pager of settlement records, 15 per page. Status 1 reads
     * result.settlements.rows. Status 0 with errorcode 60001 runs quickLogin, then retries the
     * same page on success or calls reLogin on failure; other error codes are ignored.
     */
    private void getQuerySettlement(final int pager) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.service.example/android/appcustomer/settlement/order/querySettlement.json");
        params.addBodyParameter("page",pager+"");
        params.addBodyParameter("pageSize", "15");

        DialogUtil.showProgressDialog(this, "正在查询订单信息");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                Log.i("订单结算查询回调",result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");

                    switch (status) {
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            //重新再刷新一次
                                            getQuerySettlement(pager);
                                        } else {
                                            //跳到登录界面
                                            reLogin(CashManagerActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                        case "1":
                            JSONObject result1 = jsonObject.optJSONObject("result");
                            JSONObject settlements = result1.optJSONObject("settlements");
                            // A JSONException from a missing rows array is only printed by the
                            // catch below, and the list keeps its current rows.
                            cashList = FormatUtil.jsonArrayToArrayListJSONObject(settlements.getJSONArray("rows"));
                            // No page number travels with this message, so the handler decides by
                            // the page field at the moment it runs.
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        default:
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
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reset inside the delayed runnable, so the following REFASH_DATA fetch and the
                // handler's check both see page 1.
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
                // Example: page goes from 1 to 2 here, so the next response is appended instead of
                // replacing the list.
                page++;
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    /**
     * Ends both loading indicators; the handler calls it right after sending the request, without
     * waiting for the response.
     */
    private void onLoad() {
        cash_list.stopRefresh();
        cash_list.stopLoadMore();
        cash_list.setRefreshTime("刚刚");
    }

    /**
     * REFASH_DATA and ADD_DATA both fetch the current page; they differ only in which gesture set
     * page beforehand.
     */
    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA:
                    getQuerySettlement(page);
                    onLoad();
                    break;
                case ADD_DATA:
                    getQuerySettlement(page);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // Example: after onRefresh page is 1, so cashList replaces the rows; after one
                    // load-more page is 2, and up to 15 new rows are appended.
                    if (page == 1) {
                        adapter.refresh(cashList);
                    } else {
                        adapter.addData(cashList);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Asks the server to settle orders up to totime. Status 0 shows the server's msg field as a
     * toast, and status 1 reloads the list; other statuses do nothing.
     */
    private void getSettlement(final String totime) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.service.example/android/appcustomer/settlement/order/doSettlement.json");
        params.addBodyParameter("totime", totime);

        DialogUtil.showProgressDialog(this, "正在申请结算订单");

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                Log.i("结算订单",result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");

                    switch (status) {
                        case "0":
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(CashManagerActivity.this,msg,Toast.LENGTH_SHORT).show();
                            break;
                        case "1":
                            //订单操作成功后刷新列表
                            onRefresh();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setDate() {
        //选择日期的对话框
        new DatePickerDialog(CashManagerActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are 0-based, so January arrives as 0; the value goes to
                // DateUtil.formatDate as given, with the time set to 0, 0, 0.
                endDate = DateUtil.formatDate(year, monthOfYear, dayOfMonth, 0, 0, 0);
                getSettlement(endDate);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }
}
