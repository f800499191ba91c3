/*
 * Lists the customers waiting for identity verification and opens VerifyInfoActivity for the one
 * tapped. The list is fetched again on every onResume and on every pull-to-refresh, both through
 * one handler message. Each successful reply builds a new adapter from the reply's "list" array.
 * Each item's JSON is passed to the detail screen as a string.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.CustomerVerifyAdapter;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class VerifyListActivity extends BaseActivity {
    private RecyclerView rv_customer_verify;
    private SwipeRefreshLayout srl_customer_verify;

    /**
     * Replaced on every successful fetch, not updated in place.
     */
    private CustomerVerifyAdapter adapter;

    private final int GET_CUSTOMER_INFO = 1;

    /**
     * The handler has a single job: turning GET_CUSTOMER_INFO into a call to getVerifyInfo on the
     * main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GET_CUSTOMER_INFO) {
                getVerifyInfo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_list);
        initData();
        // Views are set up here, before onResume queues the first fetch, so the response callback
        // can rely on srl_customer_verify and rv_customer_verify being set.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fires on first display and again when returning from VerifyInfoActivity, so a customer
        // approved or rejected there drops off the list.
        handler.sendEmptyMessage(GET_CUSTOMER_INFO);
    }

    private void initData() {

    }

    //初始化控件
    private void initView() {
        initToolbar(true, "身份验证", "");
        setRefresh();
        setRecyclerView();
    }

    // 设置下拉刷新
    private void setRefresh() {
        srl_customer_verify = (SwipeRefreshLayout) findViewById(R.id.srl_customer_verify);
        srl_customer_verify.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                handler.sendEmptyMessage(GET_CUSTOMER_INFO);
            }
        });
    }

    //设置RecyclerView
    private void setRecyclerView() {
        rv_customer_verify = (RecyclerView) findViewById(R.id.rv_customer_verify);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_customer_verify.setLayoutManager(manager);
    }

    /**
     * Any list delivered by getVerifyInfo replaces the whole dataset by attaching a fresh adapter.
     */
    private void setRecyclerViewData(ArrayList<JSONObject> customerVerifyList) {

        adapter = null;
        adapter = new CustomerVerifyAdapter(customerVerifyList);
        adapter.setOnItemClickLitener(new CustomerVerifyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject customerInfo) {
                Intent intent = new Intent(VerifyListActivity.this, VerifyInfoActivity.class);
                // The item travels as a JSON string, and VerifyInfoActivity parses it back with
                // new JSONObject.
                intent.putExtra("customerInfo", customerInfo.toString());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(JSONObject customerInfo) {

            }
        });
        rv_customer_verify.setAdapter(adapter);
    }

    /**
     * 获取身份验证信息
     */
    private void getVerifyInfo() {
        // No body parameters are added; the request is sent to the endpoint as is.
        RequestParams params = new RequestParams("https://app.operator.example/getVerifyInfo");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("验证用户信息", response);
                // Stopped before parsing, so the refresh spinner ends even when the reply is not
                // JSON or its code_id is not "ss".
                srl_customer_verify.setRefreshing(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code_id = jsonObject.optString("code_id");
                    // Only code_id "ss" updates the list; any other code keeps the current items
                    // on screen.
                    switch (code_id) {
                        case "ss":
                            JSONArray jsonArray = jsonObject.optJSONArray("list");
                            setRecyclerViewData(FormatUtil.jsonArrayToArrayListJSONObject(jsonArray));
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
}
