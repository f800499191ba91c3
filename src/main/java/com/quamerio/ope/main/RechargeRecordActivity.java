/*
 * Loads recharge records page by page into a RecyclerView. onCreate and pull-to-refresh load page
 * 1, and a scroll that comes to rest at the bottom asks for page + 1. Page 1 replaces the list,
 * and later pages append to it. The adapter shares rechargeList, so the list is changed in place
 * and a notify call is enough. A session-expired error runs a quick login and then asks for the
 * same page again.
 */
package com.quamerio.ope.main;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.RechargeRecordAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

import java.util.ArrayList;

/**
 * 充值记录：下拉刷新，滑到底部加载下一页
 */
public class RechargeRecordActivity extends BaseActivity {

    private SwipeRefreshLayout srl_recharge_record;
    private RecyclerView rv_recharge_record;
    private RechargeRecordAdapter adapter;
    private ArrayList<JSONObject> rechargeList = new ArrayList<>();
    /**
     * The last page that loaded; it moves forward only when a later page returns rows.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_record);
        initView();
        getRechargeRecord(1);
    }

    private void initView() {
        initToolbar(true, "充值记录", "");
        srl_recharge_record = (SwipeRefreshLayout) findViewById(R.id.srl_recharge_record);
        srl_recharge_record.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRechargeRecord(1);
            }
        });
        rv_recharge_record = (RecyclerView) findViewById(R.id.rv_recharge_record);
        rv_recharge_record.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps this same list, so it must be changed in place and never replaced.
        adapter = new RechargeRecordAdapter(rechargeList);
        rv_recharge_record.setAdapter(adapter);
        rv_recharge_record.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Checked only when scrolling stops. canScrollVertically(1) is false at the
                // bottom, so each scroll that ends at the bottom sends one request.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
                    getRechargeRecord(page + 1);
                }
            }
        });
    }

    /**
     * 加载充值记录
     */
    private void getRechargeRecord(final int pageNo) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            // The refresh spinner is stopped here too; otherwise a pull with no network would
            // leave it spinning.
            srl_recharge_record.setRefreshing(false);
            return;
        }
        RequestParams params = new RequestParams("https://server.example/android/appcustomer/recharge/queryRecharge.json");
        params.addBodyParameter("page", pageNo + "");
        // The page size is fixed at 15 rows.
        params.addBodyParameter("pageSize", "15");
        DialogUtil.showProgressDialog(this, "加载充值记录中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                // The dialog and spinner are closed before parsing, so they close on every
                // response, even one that fails to parse.
                DialogUtil.dismissProgressDialog();
                srl_recharge_record.setRefreshing(false);
                try {
                    JSONObject obj = new JSONObject(json);
                    // A missing status throws and is logged; any status other than 1 or 0 changes
                    // nothing.
                    switch (obj.getString("status")) {
                        case "1":
                            ArrayList<JSONObject> rows = FormatUtil.jsonArrayToArrayListJSONObject(obj.optJSONObject("result").getJSONArray("rows"));
                            // With page 3 loaded, a bottom scroll asks for page 4. If page 4 has
                            // no rows, page stays at 3 and nothing is added, so the next bottom
                            // scroll asks for page 4 again.
                            if (pageNo == 1) {
                                rechargeList.clear();
                            }
                            if (pageNo == 1 || rows.size() > 0) {
                                page = pageNo;
                            }
                            rechargeList.addAll(rows);
                            adapter.notifyDataSetChanged();
                            break;
                        case "0":
                            // Error code 60001 leads to a quick login and a retry of the same
                            // pageNo. If the quick login fails, the user is sent back to log in
                            // fully.
                            if (obj.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            getRechargeRecord(pageNo);
                                        } else {
                                            reLogin(RechargeRecordActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(RechargeRecordActivity.this, obj.optString("msg"), Toast.LENGTH_SHORT).show();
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
