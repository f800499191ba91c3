/*
 * Shows a paged list of verified customers fetched from the server, with pull-to-refresh,
 * load-more and an 11-character account search. Every fetch goes through getAgencyInfo, which
 * posts the request and, on success, stores the returned rows and total in fields and sends
 * REFUSH_OR_ADD to the handler. The handler decides from the shared page field whether to replace
 * the list or append to it, so page and memberName must be set before each request.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.CustomerAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CustomerManagerActivity extends BaseActivity implements XListView.IXListViewListener {
    private static final int REQUST_CUSTOMER_INFO = 1;
    private static final int GET_CUSTOMER_LIST = 2;
    private XListView customer_list;
    private CustomerAdapter adapter;
    private int page = 1;
    /**
     * Holds only the rows of the most recent successful response, not the whole list; each
     * successful fetch replaces it.
     */
    private ArrayList<JSONObject> customerList = new ArrayList<>();
    private String memberName = "";
    private TextView tvAcount;
    private SearchView sv_customer;
    private String total = "--";

    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CUSTOMER_LIST:
                // Both cases restart from page 1 with an empty memberName, so a search filter is
                // dropped on refresh.
                case REFASH_DATA:
                    //刷新列表
                    page = 1;
                    memberName = "";
                    getAgencyInfo(memberName, page);
                    // onLoad runs right after the request is issued, so the indicators stop before
                    // the response arrives.
                    onLoad();
                    break;
                case ADD_DATA:
                    //获取更多数据
                    getAgencyInfo(memberName, page);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // page is read when the message is handled: page 1 replaces the adapter data
                    // and updates the total label, and any other page appends the rows. A search
                    // resets page to 1, so its result replaces the list.
                    if (page == 1) {
                        adapter.refresh(customerList);
                        tvAcount.setText("会员统计：" + total + "人");
                    } else {
                        adapter.addData(customerList);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_manager);
        initData();
        initView();
        initListener();

        memberName = "";
        getAgencyInfo(memberName, page);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to REQUST_CUSTOMER_INFO reloads the list; other results leave it
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUST_CUSTOMER_INFO:
                    handler.sendEmptyMessage(GET_CUSTOMER_LIST);
                    break;
            }
        }
    }

    private void initView() {
        initToolbar(true, "会员列表", "");
        setRecyclerView();
        tvAcount=(TextView)this.findViewById(R.id.tv_acount);
    }

    @Override
    protected void initToolbar(boolean isShowBack, String title, String subTitle) {
        super.initToolbar(isShowBack, title, subTitle);
        sv_customer=(SearchView)this.findViewById(R.id.sv_customer);
        sv_customer.setIconifiedByDefault(true);
        sv_customer.setSubmitButtonEnabled(false);
        sv_customer.setQueryHint("输入用户账号");

        sv_customer.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only queries of exactly 11 characters are searched; anything else shows a toast
                // and keeps the current list.
                if(query.length()==11){
                    // The rows are cleared before the request, so the old list is gone even if the
                    // search returns nothing.
                    adapter.getData().clear();
                    adapter.notifyDataSetChanged();
                    memberName = query;
                    page = 1;
                    getAgencyInfo(memberName, page);
                }else{
                    Toast.makeText(CustomerManagerActivity.this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

    }

    private void setRecyclerView() {
        customer_list = (XListView) findViewById(R.id.customer_list);
        customer_list.setPullLoadEnable(true);
        setRecyclerViewData(new ArrayList<JSONObject>());
        customer_list.setClickable(false);
    }

    private void setRecyclerViewData(ArrayList<JSONObject> arrayList) {
        adapter = null;
        adapter = new CustomerAdapter(this, arrayList);
        customer_list.setAdapter(adapter);
        customer_list.setXListViewListener(this);
    }

    /**
     * 获取运营商下的用户信息
     *
     * @param memberName 客户名称
     * @param page       页码
     */
    private void getAgencyInfo(final String memberName, int page) {
        // Without a connection only a toast is shown and the list stays as it is.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://api.example/android/appcustomer/member/queryMember.json");

        params.addBodyParameter("membername", memberName);
        params.addBodyParameter("page", page + "");
        params.addBodyParameter("pageSize", "15");

        //filters参数实现带条件查询
        params.addBodyParameter("filters[0].key", "verifystatus");
        params.addBodyParameter("filters[0].opr", "EQ");
        params.addBodyParameter("filters[0].values[0]", "1");


        DialogUtil.showProgressDialog(this, "正在查询用户信息");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i("查询用户信息回调", response);
                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws JSONException when status is missing; that exception is
                    // caught below and only printed, leaving the list unchanged.
                    String status = json.getString("status");
                    switch (status) {
                        case "1":
                            JSONObject jsonResult = json.optJSONObject("result");
                            // The rows and total go into fields before the message is sent,
                            // because the handler reads these fields rather than the message.
                            customerList = FormatUtil.jsonArrayToArrayListJSONObject(jsonResult.getJSONArray("rows"));
                            total = jsonResult.optString("total");
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0":
                            String errorCode = json.optString("errorcode");
                            // Only error code 60001 triggers a quick login; other errors, and
                            // statuses other than 1 or 0, give no feedback.
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            // The retry uses the activity's current page field,
                                            // not this call's page parameter, while memberName is
                                            // the value captured when this request was made.
                                            getAgencyInfo(memberName, CustomerManagerActivity.this.page);
                                        } else {
                                            reLogin(CustomerManagerActivity.this);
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

    @Override
    public void onRefresh() {
        // After a one-second delay on the handler, page is reset here as well as in the
        // REFASH_DATA branch.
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

                // page is incremented before ADD_DATA, so both the fetch and the later
                // REFUSH_OR_ADD see the new page and append.
                page++;
                handler.sendEmptyMessage(ADD_DATA);

            }
        }, 1000);
    }

    private void onLoad() {
        customer_list.stopRefresh();
        customer_list.stopLoadMore();
        customer_list.setRefreshTime("刚刚");
    }

    private void initListener() {

    }

    private void initData() {
    }
}
