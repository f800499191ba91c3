/*
 * Shows a paged member-verification list in an XListView, with pull-to-refresh and load-more. The
 * data moves through three handler messages. REFASH_DATA resets to page 1 and fetches, and
 * ADD_DATA fetches the current page. After a reply is parsed, REFUSH_OR_ADD either replaces the
 * adapter data or appends to it, depending on the page field. The shared state is page, membername
 * and customerList, all written and read on the main thread. The handler is created in onCreate,
 * so it exists before onResume sends the first REFASH_DATA.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.VerifyAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class VerifyManagerActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView mListView;
    private VerifyAdapter adapter;

    /**
     * Page to request next, counted from 1. onLoadMore raises it, and REFASH_DATA resets it to 1.
     */
    private int page = 1;
    private String membername = "";
    /**
     * Request code for VerifyStatusActivity; a RESULT_OK coming back under it triggers a reload.
     */
    private final int REQUESTCODE = 100;

    private SearchView sv_customer;

    boolean flag = false;
    private int position = 0;

    /**
     * Holds only the rows of the latest reply; REFUSH_OR_ADD hands it to the adapter.
     */
    private ArrayList<JSONObject> customerList = new ArrayList<>();

    @SuppressLint("HandlerLeak")
    public Handler handler;
    private final int REFASH_DATA = 2;
    private final int ADD_DATA = 3;
    private final int REFUSH_OR_ADD = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_manager);
        initView();

        // Created after initView and before onResume, which is the first place a message is sent
        // to it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REFASH_DATA:
                        page = 1;
                        membername = "";
                        getCusVerifyInfo(membername, page, position + "");
                        // Called right after the request is started, so the refresh and load-more
                        // indicators stop before the reply arrives.
                        onLoad();
                        break;
                    case ADD_DATA:
                        getCusVerifyInfo(membername, page, position + "");
                        onLoad();
                        break;
                    case REFUSH_OR_ADD:
                        // With page 1, rows replace the list. With a higher page, for example 2
                        // after one load-more, the 40 new rows are appended.
                        if (page == 1) {
                            adapter.refresh(customerList);
                        }else {
                            adapter.addData(customerList);
                        }
                        break;
                    default:
                        break;
                }
            }

        };
    }

    private void initView() {
        initToolbar(true, "会员认证", "");
        setRecyclerView();
        // The search view is set up in initToolbar and then hidden, so its submit listener runs
        // only if the view is shown again.
        sv_customer.setVisibility(View.GONE);
    }

    @Override
    protected void initToolbar(boolean isBack, String titleText, String menuText) {
        super.initToolbar(isBack, titleText, menuText);
        sv_customer = (SearchView) findViewById(R.id.sv_customer);
        sv_customer.setIconifiedByDefault(true); //默认收起为搜索图标
        sv_customer.setSubmitButtonEnabled(false);    // 设置是否显示搜索框展开时的提交按钮
        sv_customer.setQueryHint("输入账号");      // 让查询文本框中显示灰色的提示文字
        sv_customer.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The current rows are cleared before the empty-input check, so an empty submit
                // still empties the list.
                adapter.getData().clear();
                if (!TextUtils.isEmpty(query)) {
                    membername = query;
                    flag = true;
                    adapter.getData().clear();
                    // Always asks for page 1. REFUSH_OR_ADD still decides between replace and
                    // append from the page field, not from the value passed here.
                    getCusVerifyInfo(query, 1, "0");
                } else {
                    Toast.makeText(VerifyManagerActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                }

                // Returning false leaves the SearchView to carry out its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.sendEmptyMessage(REFASH_DATA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE && resultCode == RESULT_OK) {
            // Coming back from the detail screen also triggers onResume, which sends the same
            // REFASH_DATA.
            handler.sendEmptyMessage(REFASH_DATA);
        }
    }

    //初始化列表
    private void setRecyclerView() {
        mListView = (XListView) findViewById(R.id.customer_list);
        mListView.setPullLoadEnable(true);
        setRecyclerViewData(new ArrayList<JSONObject>());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(VerifyManagerActivity.this, VerifyStatusActivity.class);
                // The click position is one above the adapter index: row 1 maps to adapter item 0.
                // The item is passed on as a String extra.
                intent.putExtra("verifyInfo", (String) adapter.getItem(position - 1));
                startActivityForResult(intent, REQUESTCODE);
            }

        });
    }

    //设置列表数据
    private void setRecyclerViewData(ArrayList<JSONObject> data) {
        adapter = null;
        adapter = new VerifyAdapter();

        adapter.setData(data);
        mListView.setAdapter(adapter);
        // The activity itself gets the XListView's pull-to-refresh and load-more callbacks.
        mListView.setXListViewListener(this);
    }

    @Override
    public void onRefresh() {
        // Waits 1000 ms before reloading page 1.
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
                // Raised before ADD_DATA is sent, so the fetch asks for the next page, for example
                // 2 after the first load.
                page++;
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);

    }

    //停止刷新或者加载更多
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
    }

    /**
     * 获取用户信息
     */
    private void getCusVerifyInfo(String userphone, int pagen, String iswhich) {
        // Without a network nothing is requested, and the current list stays as it is.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.operator.example/android/appcustomer/member/verify/queryVerify.json");
        params.addBodyParameter("page", pagen + "");
        // Pages are 40 rows each.
        params.addBodyParameter("pageSize", "40");
        DialogUtil.showProgressDialog(this, "加载用户信息中");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws when "status" is missing; that case ends in the catch below
                    // and nothing changes on screen.
                    switch (jsonObject.getString("status")) {
                        case "1":
                            JSONObject result_jso = jsonObject.optJSONObject("result");
                            JSONArray rows_jsa = result_jso.getJSONArray("rows");

                            customerList = FormatUtil.jsonArrayToArrayListJSONObject(rows_jsa);
                            // The rows go through the handler instead of straight into the
                            // adapter, so the replace-or-append choice reads page when the message
                            // is handled.
                            handler.sendEmptyMessage(REFUSH_OR_ADD);

                            break;
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            // Only error code 60001 is handled. A successful quickLogin repeats
                            // this same call with the same arguments, and a failed one goes to
                            // reLogin.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean islogin) {
                                        if (islogin) {
                                            getCusVerifyInfo(userphone, pagen, iswhich);
                                        } else {
                                            reLogin(VerifyManagerActivity.this);
                                        }
                                    }
                                });
                            }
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
