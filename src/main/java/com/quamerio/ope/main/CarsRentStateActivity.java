/*
 * Shows a paged list of vehicle usage records fetched from the server, with pull-to-refresh,
 * load-more and a plate-number search. Refresh, load-more and search all end in getCusVerifyInfo,
 * which posts the code filter and page number. Its callback stores the parsed rows in carUsage and
 * sends REFUSH_OR_ADD carrying that page number; the handler then replaces the adapter data for
 * page 1 and appends it otherwise. The page field is shared state: list gestures change it before
 * a request, and a failed connectivity check steps it back. Tapping a row opens CarInfoActivity
 * for that row's bikeid.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.CarsRentStateAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CarsRentStateActivity extends BaseActivity implements XListView.IXListViewListener{

    private CarsRentStateAdapter adapter;
    private XListView mListView;
    /**
     * 1-based page number sent with each request; onRefresh resets it to 1 and onLoadMore
     * increments it before the request goes out.
     */
    private int page = 1;
    /**
     * Value for the bikecode LIKE filter; a search sets it, and every REFASH_DATA message clears
     * it before requesting, so a refresh lists rows without a code filter.
     */
    private String bikeCode = "";
    private final int REQUESTCODE = 100;
    boolean flag = false;
    private int position = 0;
    /**
     * Taken from the launching Intent and forwarded unchanged to CarInfoActivity when a row is
     * tapped.
     */
    private String districts = "";
    private SearchView sv_customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cars_rent_state);
        initView();
    }


    private void initView() {
        initToolbar(true, "租用状况", "");
        // sv_customer is assigned inside initToolbar, which runs on the line above, so it is not
        // null here.
        sv_customer.setVisibility(View.GONE);
        districts = getIntent().getStringExtra("districts");
        setRecyclerView();
        // The first load goes through the handler with page still 1, so its result replaces the
        // empty list set up by setRecyclerView.
        handler.sendEmptyMessage(REFASH_DATA);
    }

    @Override
    protected void initToolbar(boolean showBack, String title, String subtitle) {
        super.initToolbar(showBack, title, subtitle);
        sv_customer = (SearchView) findViewById(R.id.sv_customer);
        sv_customer.setIconifiedByDefault(true);
        sv_customer.setSubmitButtonEnabled(false);
        sv_customer.setQueryHint("输入车牌号");
        sv_customer.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getData().clear();
                if(!TextUtils.isEmpty(query)){
                    bikeCode = query;
                    // A search restarts paging at page 1, so the response replaces the list rather
                    // than being appended to it.
                    page = 1;
                    flag = true;
                    adapter.getData().clear();
                    adapter.notifyDataSetChanged();
                    getCusVerifyInfo(query,1);
                }else{
                    Toast.makeText(CarsRentStateActivity.this,"输入不能为空",Toast.LENGTH_SHORT).show();
                }

                // Returning false leaves the SearchView free to run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true marks text changes as handled, so typing alone never starts a
                // query; only submit does.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setRecyclerView() {
        mListView = (XListView) findViewById(R.id.customer_list);
        mListView.setPullLoadEnable(true);
        // Starts with an empty list; setRecyclerViewData also registers this activity as the
        // refresh and load-more listener.
        setRecyclerViewData(new ArrayList<JSONObject>());

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CarsRentStateActivity.this, CarInfoActivity.class);
                intent.putExtra("districts",districts);
                // The list's click positions run one ahead of the adapter's indexes, so position 1
                // maps to data row 0.
                intent.putExtra("bikeid",adapter.getData().get(position-1).optString("bikeid"));
                startActivityForResult(intent, REQUESTCODE);
            }
        });
    }

    private void setRecyclerViewData(ArrayList<JSONObject> data) {
        adapter = null;
        // A new adapter is built on every call, so any rows shown before are dropped along with
        // the old one.
        adapter = new CarsRentStateAdapter();
        adapter.setData(data);

        mListView.setAdapter(adapter);
        mListView.setXListViewListener(this);
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The reset happens inside the delayed runnable, so page and the REFASH_DATA
                // request change together on the main thread one second after the pull.
                page = 1;
                handler.sendEmptyMessage(REFASH_DATA);
            }
        },1000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: page goes from 1 to 2 before ADD_DATA is sent; if the device is
                // offline, getCusVerifyInfo moves it back to 1.
                page++;
                handler.sendEmptyMessage(ADD_DATA);
            }
        },1000);
    }

    /**
     * Ends both the header and footer loading states; the handler calls it right after sending a
     * request, without waiting for the response.
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
    }

    /**
     * Message codes read by handler; only REFUSH_OR_ADD carries data, with the requested page in
     * arg1.
     */
    private final int REFASH_DATA = 2;
    private final int ADD_DATA = 3;
    private final int REFUSH_OR_ADD = 4;
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA:
                    bikeCode = "";
                    getCusVerifyInfo(bikeCode,page);
                    onLoad();
                    break;
                case ADD_DATA:
                    getCusVerifyInfo(bikeCode,page);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // arg1 is the page the response belongs to: page 1 replaces the adapter rows
                    // with carUsage, while page 2 or any later page appends them.
                    if (msg.arg1 == 1) {
                        adapter.refresh(carUsage);
                    } else {
                        adapter.addData(carUsage);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Rows of the latest successful response; written in the HTTP callback and read when the
     * handler processes the REFUSH_OR_ADD message sent right after.
     */
    private ArrayList<JSONObject> carUsage = new ArrayList<>();
    /**
     * Requests one page of 40 usage rows whose bikecode matches bikeCode with LIKE. Status 1
     * parses result.rows and hands them to the handler. Status 0 with errorcode 60001 runs
     * quickLogin, then repeats the same request on success or calls reLogin on failure; other
     * statuses and error codes change nothing on screen.
     */
    private void getCusVerifyInfo(final String bikeCode, final int pageNo) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            // Example: a load-more moved page from 2 to 3; while offline, page returns to 2. A
            // failed page-1 request leaves page at 1.
            if (pageNo > 1) {
                page = pageNo - 1; // the next load-more asks for this page again
            }
            return;
        }
        RequestParams requestParams = new RequestParams("https://app.service.example/android/appcustomer/bike/queryBikeUsage.json");
        requestParams.addBodyParameter("filters[0].key", "bikecode");
        requestParams.addBodyParameter("filters[0].opr", "LIKE");
        requestParams.addBodyParameter("filters[0].values[0]", bikeCode);
        requestParams.addBodyParameter("page",pageNo+"");
        requestParams.addBodyParameter("pageSize", "40");
        // Dismissed at the start of onResponse, before the response is parsed.
        DialogUtil.showProgressDialog(this, "加载车辆信息中");
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    Log.i("查询车辆使用",result);

                    switch (status) {
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            //重新再刷新一次
                                            getCusVerifyInfo(bikeCode,pageNo);
                                        } else {
                                            //跳到登录界面
                                            reLogin(CarsRentStateActivity.this);
                                        }
                                    }
                                });

                            }
                            break;
                        case "1":
                            JSONObject result1 = jsonObject.optJSONObject("result");
                            // getJSONArray throws JSONException when rows is absent; the catch
                            // below only prints it, so the list keeps its current rows.
                            carUsage = FormatUtil.jsonArrayToArrayListJSONObject(result1.getJSONArray("rows"));
                            // pageNo comes from this call, not from the page field, so the handler
                            // picks refresh or append by the page actually requested.
                            handler.sendMessage(handler.obtainMessage(REFUSH_OR_ADD, pageNo, 0));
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
