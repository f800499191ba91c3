/*
 * Lists the member's month cards whose end time is not before the current moment, twenty per page,
 * with pull-to-refresh and load-more on an XListView. syncData posts the request. On success it
 * replaces or extends applyList, then sends REFRESHDATA to mHandler, whose onLoad stops the list
 * indicators and gives applyList to the adapter. The header text opens MonthCardHistoryActivity.
 * Refresh resets page to 1, load-more increments it, and onLoadFailed undoes a failed increment.
 */
package com.quamerio.ope.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.MonthCardOrderAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DateUtil;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class MonthCardOrderActivity extends BaseActivity implements XListView.IXListViewListener {

    private int position;
    private TextView tvTotal;
    private MonthCardOrderAdapter mMonthCardOrderAdapter;
    private XListView mListView;

    /**
     * One list instance for the whole screen: cleared and refilled on a fresh load, appended to on
     * load-more, and passed to the adapter by onLoad each time.
     */
    private ArrayList<JSONObject> applyList = new ArrayList<>();//总集合
    private int page = 1;
    /**
     * Message codes for mHandler; both are handled by the same onLoad.
     */
    private final int REFRESHDATA = 1;
    private final int LOADMORE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_card_order);
        initView();
    }

    private void initView() {
        initToolbar(true, "骑行卡订单", "");
        mListView = (XListView) findViewById(R.id.xListView_renting_order);
        tvTotal = (TextView) findViewById(R.id.tv_month_card_order);
        mListView.setPullLoadEnable(true);
        mMonthCardOrderAdapter = new MonthCardOrderAdapter();
        mMonthCardOrderAdapter.setData(new ArrayList<JSONObject>());
        mListView.setAdapter(mMonthCardOrderAdapter);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // The first page loads during view setup, after the adapter and listener are attached.
        syncData(false);
        /*
        历史骑行卡
         */
        tvTotal.setText(R.string.month_card_history);
        // The header holds a fixed string and serves as the way into the history screen.
        tvTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MonthCardOrderActivity.this, MonthCardHistoryActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Runs 400 ms later through mHandler; page resets to 1 so syncData(false) rebuilds the
        // list from the first page.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                syncData(false);
            }
        }, 400L);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Incremented before the request; a failed load-more brings it back down in
                // onLoadFailed.
                page++;
                syncData(true);
            }
        }, 400L);
    }

    /**
     * Shared success step: stops both indicators, stamps the refresh time and rebinds the adapter
     * to applyList.
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
        mMonthCardOrderAdapter.setData(applyList);
    }

    /** A page that did not load: the list stops its refresh or load-more, and the next load-more asks for that page again. */
    private void onLoadFailed(boolean isRefreshMore) {
        // Only load-more is undone; e.g. page 3 after a failed load-more becomes 2 again.
        if (isRefreshMore) {
            page--;
        }
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    /**
     * Created on the main thread along with the activity, so onLoad runs on the UI thread even
     * though it is reached through a message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESHDATA:
                    onLoad();
                    break;
                case LOADMORE:
                    onLoad();
                    break;
            }
        }
    };

    private void syncData(final boolean isRefreshMore) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MonthCardOrderActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            onLoadFailed(isRefreshMore);
            return;
        }
        String nowTime = DateUtil.getNowTime();//获取当前时间
        RequestParams params = new RequestParams("https://app.bikeapp.example//android/appcustomer/monthcard/queryMemberMonthCard.json");
        params.addBodyParameter("page", page + "");
        params.addBodyParameter("pageSize", "20");
        // The filter endtime GTEQ now keeps cards whose end time is at or after the request time;
        // results are sorted by createtime ascending.
        params.addBodyParameter("filters[0].key", "endtime");
        params.addBodyParameter("filters[0].opr", "GTEQ");
        params.addBodyParameter("filters[0].values[0]", nowTime);
        params.addBodyParameter("sorts[0].key", "createtime");
        params.addBodyParameter("sorts[0].value", "ASC");
        DialogUtil.showProgressDialog(this, "加载骑行卡订单信息...");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                // The progress dialog is dismissed before parsing, so every outcome, the catch
                // path included, closes it.
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String Status = jsonObject.getString("status");
                    switch (Status) {
                        case "1":
                            //成功
                            JSONObject object = jsonObject.optJSONObject("result");
                            // If result is absent, object is null and this line throws; the catch
                            // handles that as a failed load.
                            ArrayList<JSONObject> addList = FormatUtil.jsonArrayToArrayListJSONObject(object.getJSONArray("rows"));
                            if (isRefreshMore) {
                                applyList.addAll(addList);
                            } else {
                                applyList.clear();
                                applyList.addAll(addList);
                            }
                            // Success goes through mHandler instead of a direct onLoad call, so
                            // the list is updated when the handler processes the message.
                            mHandler.sendEmptyMessage(REFRESHDATA);
                            break;
                        case "0":
                            //失败
                            String errorcode = jsonObject.optString("errorcode");
                            // For errorcode 60001 quickLogin runs; if it succeeds the list reloads
                            // from page 1, otherwise reLogin is called.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean flag) {
                                        if (flag) {
                                            page = 1;
                                            syncData(false);
                                        } else {
                                            reLogin(MonthCardOrderActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                Toast.makeText(MonthCardOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
                                onLoadFailed(isRefreshMore);
                            }
                            break;
                    }
                } catch (Exception e) {
                    Log.i("", e.getMessage() + "");
                    // Any parse error or missing field rolls back a load-more page and stops the
                    // indicators.
                    onLoadFailed(isRefreshMore);
                }
            }
        });
    }
}
