/*
 * Shows a paged list of the member's month card records created inside one chosen period, with a
 * total count and a label for the chosen month. initListener loads a default period from DateUtil.
 * The date button opens a full-screen wheel picker whose positive action swaps in a new date map
 * and reloads from page 1. syncData is the single loader for first load, refresh, load-more and
 * re-login: it posts createtime bounds from mDateMap, then replaces or appends rows in applyList
 * and hands that list to the adapter. page is shared state: refresh resets it, load-more
 * increments it, and a failed load-more steps it back.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.MonthCardHistoryAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DateUtil;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;
import com.quamerio.ope.zxing.timepicker.WheelTimeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class MonthCardHistoryActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView mListView;
    private MonthCardHistoryAdapter mAdapter;
    private TextView tvTotalCard;
    /**
     * Total record count from the last successful response; zero triggers the empty-period toast.
     */
    private int mTotal = 0;
    /**
     * 1-based page index sent with each request; each page asks for 20 rows.
     */
    private int page = 1;
    /**
     * Rows gathered across pages; a fresh load replaces it with a new list, load-more appends to
     * it.
     */
    private ArrayList<JSONObject> applyList = new ArrayList<>();
    //日期选择
    private TextView tv_date;
    private Button btn_date;
    /**
     * Current period: key 2 is sent as the upper createtime bound, key 3 as the lower bound and is
     * also parsed for the month label, and key 1 is compared with "-1" before any request.
     */
    private Map<Integer, String> mDateMap = new HashMap<>();
    private Calendar c = Calendar.getInstance();
    private final int GET_CAR_RENT_INFO = 1;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CAR_RENT_INFO:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_month_history);
        initView();
        initListener();
    }

    private void initView() {
        initToolbar(true,"骑行卡历史","");
        tv_date = (TextView) findViewById(R.id.tv_date);
        btn_date = (Button) findViewById(R.id.btn_date);
        tvTotalCard = (TextView) findViewById(R.id.tv_month_card_order_history);
        // Calendar.MONTH is zero-based, so one is added: MONTH 0 is shown as month 1. A successful
        // load later overwrites this label from mDateMap.
        tv_date.setText(c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月");
        btn_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(v);
            }
        });
        mListView = (XListView) findViewById(R.id.xListView_renting_order);
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        mAdapter = new MonthCardHistoryAdapter(this);
        // The adapter starts on an empty list so the view is bound before the first response
        // arrives.
        mAdapter.setData(new ArrayList<JSONObject>());
        mListView.setAdapter(mAdapter);
    }

    /**
     * 时间选择框
     */
    private void showDialog(View v) {
        final PopupWindow mPopWindow = new PopupWindow(this);
        final View contentView = LayoutInflater.from(this).inflate(R.layout.pop_time_picker, null);
        Button bt1 = (Button) contentView.findViewById(R.id.btnCancel);
        Button bt2 = (Button) contentView.findViewById(R.id.btnSubmit);
        final boolean[] type = {true, true, true, false, false, false};
        final WheelTimeView mTimePicker = new WheelTimeView(contentView, type, Gravity.CENTER, 18);
        mTimePicker.setAction(new WheelTimeView.onActionListener() {
            @Override
            public void onPositive(Map<Integer, String> dateMap) {
                // The picker's map replaces the period outright; page goes back to 1 and a
                // non-append load rebuilds applyList, so rows from the old period are dropped.
                mDateMap = dateMap;
                page = 1;
                syncData(false);
            }

            @Override
            public void onNegative() {
            }
        });
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
            }
        });

        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
                mTimePicker.onAction();
            }
        });
        Drawable drawable = getResources().getDrawable(R.drawable.shape_pop_rectange_gray);
        mPopWindow.setContentView(contentView);
        mPopWindow.setBackgroundDrawable(drawable);
        mPopWindow.setOutsideTouchable(true);
        WindowManager wm = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        // The popup is sized to the whole default display and opened at offset 0,0 with
        // NO_GRAVITY.
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        mPopWindow.setWidth(width);
        mPopWindow.setHeight(height);
        mPopWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
    }

    private void initListener() {
        Calendar ca = Calendar.getInstance();
        // Default period built from the current year and the zero-based Calendar month, then
        // loaded as page 1.
        mDateMap = DateUtil.getWheelView(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH));
        syncData(false);
    }

    private void syncData(final boolean isRefreshMore) {
        // Each early exit goes through onLoadFailed, so the list's refresh or load-more indicator
        // stops and a load-more page is rolled back.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            onLoadFailed(isRefreshMore);
            return;
        }
        String endTime = mDateMap.get(2);//截取结束时间
        String startTime=mDateMap.get(3);//获取年月日 时分秒
        if(mDateMap.get(1)=="-1")
        {
            Toast.makeText(this, R.string.month_history_tip, Toast.LENGTH_SHORT).show();
            onLoadFailed(isRefreshMore);
            return;
        }
        RequestParams params = new RequestParams("https://app.bikeapp.example//android/appcustomer/monthcard/queryMemberMonthCard.json");
        params.addBodyParameter("page", page + "");
        params.addBodyParameter("pageSize", "20");
        // Both filters apply to createtime, LTEQ the end value and GTEQ the start value, so rows
        // on either boundary are included; rows come sorted oldest first.
        params.addBodyParameter("filters[0].key", "createtime");
        params.addBodyParameter("filters[0].opr", "LTEQ");
        params.addBodyParameter("filters[0].values[0]", endTime);
        params.addBodyParameter("filters[1].key", "createtime");
        params.addBodyParameter("filters[1].opr", "GTEQ");
        params.addBodyParameter("filters[1].values[0]", startTime);
        params.addBodyParameter("sorts[0].key", "createtime");
        params.addBodyParameter("sorts[0].value", "ASC");
        Log.i("Month","+++++++   当前的请求： "+params.toString());
        DialogUtil.showProgressDialog(this, "加载骑行卡订单信息...");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                // The progress dialog is dismissed before parsing, so the catch path also leaves
                // it closed.
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "1":
                            JSONObject object = jsonObject.optJSONObject("result");
                            // optJSONObject returns null when result is missing; the next call
                            // then throws, and the catch below treats that as a failed load.
                            mTotal = object.optInt("total");
                            tvTotalCard.setText(getResources().getString(R.string.month_card_history_menu, mTotal));
                            ArrayList<JSONObject> addList = FormatUtil.jsonArrayToArrayListJSONObject(object.getJSONArray("rows"));
                            if (isRefreshMore) {
                                applyList.addAll(addList);
                            } else {
                                applyList = new ArrayList<>();
                                applyList.addAll(addList);
                                // On a fresh load only, a non-zero total with an empty page shows
                                // a refresh-failure toast, e.g. total 5 but no rows.
                                if (mTotal != 0 && addList.size() == 0) {
                                    Toast.makeText(MonthCardHistoryActivity.this, R.string.refresh_failure, Toast.LENGTH_SHORT).show();
                                }
                            }
                            mListView.stopRefresh();
                            mListView.stopLoadMore();
                            mListView.setRefreshTime("刚刚");
                            // The adapter receives applyList after either branch, so a refresh
                            // shows only the new page and a load-more shows every page loaded so
                            // far.
                            mAdapter.setData(applyList);
                            //提示选择哪个月的数据
                            SimpleDateFormat df1 = new SimpleDateFormat("yyyy年MM月");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String result1="";
                            try {
                                // Reformats the start value from yyyy-MM-dd HH:mm:ss into the
                                // year-month label; on ParseException result1 stays empty and the
                                // label keeps its previous text.
                                result1 = df1.format(sdf.parse(mDateMap.get(3)));
                            } catch (ParseException e) {
                                Log.i("Month","exception : "+e.getMessage());
                            }
                            if(!result1.equals(""))
                            {
                                tv_date.setText(result1);
                            }
                            Log.i("Month","+++++++   当前的数据条数： "+addList.size());
                            //如果没有数据则提示未骑行
                            if(mTotal==0)
                            {
                                Toast.makeText(MonthCardHistoryActivity.this, R.string.month_history_empty, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "0":
                            //失败
                            String errorcode = jsonObject.optString("errorcode");
                            // For errorcode 60001 quickLogin runs; if it succeeds the list
                            // restarts from page 1, otherwise reLogin is called.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean flag) {
                                        if (flag) {
                                            page = 1;
                                            syncData(false);
                                        } else {
                                            reLogin(MonthCardHistoryActivity.this);
                                        }
                                    }
                                });
                            } else {
                                // Any other error code shows the server's msg text and rolls back
                                // the page.
                                String errorMsg = jsonObject.optString("msg");
                                Toast.makeText(MonthCardHistoryActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                                onLoadFailed(isRefreshMore);
                            }
                            break;
                    }
                } catch (Exception e) {
                    // Reached on JSON errors or a missing result object; the page is rolled back
                    // the same way as for a network failure.
                    Log.e("MonthCard", e.getMessage());
                    onLoadFailed(isRefreshMore);
                }
            }
        });
    }

    /** A page that did not load: the list stops its refresh or load-more, and the next load-more asks for that page again. */
    private void onLoadFailed(boolean isRefreshMore) {
        // Refresh has already set page to 1, so only load-more is undone: page 2 becomes 3 in
        // onLoadMore and returns to 2 here, and the next load-more asks for 3 again.
        if (isRefreshMore) {
            page--;
        }
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        // The Handler is created with the activity on the main thread, so after the 400 ms delay
        // the page change and reload run on the UI thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                syncData(false);
            }
        }, 400);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // page is incremented before the request and decremented by onLoadFailed if the
                // request fails.
                page++;
                syncData(true);
            }
        }, 400);
    }
}
