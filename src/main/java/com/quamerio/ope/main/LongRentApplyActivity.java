/*
 * Shows a paged list of long-rent applications, 20 rows per page, filtered by a status picked in a
 * spinner, and opens a detail screen when a row is tapped. Every load goes through the handler.
 * Spinner changes, resume and pull-to-refresh set page to 1 and post REFASH_DATA, and load-more
 * raises page and posts ADD_DATA. Both run queryLongRent with the shared page and position fields.
 * Each successful response stores its rows in applyList and posts REFUSH_OR_ADD with the requested
 * page, and that message either replaces or extends the adapter's data.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.LongRentApplyAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class LongRentApplyActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView  mListView;
    private ArrayList<String> sortSpinnerList = new ArrayList<>();
    private Spinner spinner_sort;
    /**
     * 1-based page number shared by all load paths: refreshes reset it to 1, load-more increments
     * it, and queryLongRent steps it back when there is no network.
     */
    private int page = 1;
    private SearchView sv_customer;
    private String svquery  = "";
    private LongRentApplyAdapter adapter;
    /**
     * Request code for the detail screen; only a RESULT_OK answer carrying this code triggers a
     * reload.
     */
    private final int REQUESTCODE = 100;
    boolean flag = false;
    /**
     * Spinner index 0–3, passed to queryLongRent as text to pick the status filter.
     */
    private int position=0;
    /**
     * Rows of the latest successful response, replaced on each one and read by the REFUSH_OR_ADD
     * message.
     */
    private ArrayList<JSONObject> applyList = new ArrayList<>();
    private final int REFASH_DATA = 2;
    private final int ADD_DATA = 3;
    private final int REFUSH_OR_ADD = 4;
    /**
     * When non-empty, pages after the first add a createtime LT filter bounded by this value.
     */
    private String tag = "";
    private TextView tvTotal;


    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // REFASH_DATA and ADD_DATA run the same steps; they differ only in how page was set
            // before sending.
            switch (msg.what) {
                case REFASH_DATA:
                    queryLongRent(page, position + "");
                    // Runs right after the request is sent, so the list's refresh and load-more
                    // indicators stop before the response arrives.
                    onLoad();
                    break;
                case ADD_DATA:
                    queryLongRent(page, position + "");
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // The choice reads the page the answered request asked for (arg1). Page 1
                    // replaces the list, and later pages are appended.
                    if (msg.arg1 == 1) {
                        adapter.refresh(applyList);
                    } else {
                        adapter.addData(applyList);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_long_rent_apply);
        initView();
    }

    private void initView(){
        initToolbar(true,"长租申请","");
        // The list and its adapter are set up first, because giving the spinner an adapter leads
        // to an initial onItemSelected whose load ends in adapter calls.
        setRecyclerView();
        setSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the activity comes back to the foreground, from page 1 with the current
        // filter.
        page = 1;
        handler.sendEmptyMessage(REFASH_DATA);
    }

    private void setSpinner() {
        spinner_sort = (Spinner) findViewById(R.id.spinner_sort);
        // The order of entries gives indices 0–3, which the switch in queryLongRent maps to status
        // filters; reordering them changes which statuses each entry shows.
        sortSpinnerList.add("待处理");
        sortSpinnerList.add("已准备");
        sortSpinnerList.add("已取消");
        sortSpinnerList.add("已提车");
        spinner_sort.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_main,
                sortSpinnerList));
        spinner_sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Qualified so the field is set rather than the parameter of the same name.
                LongRentApplyActivity.this.position = position;
                page = 1;
                handler.sendEmptyMessage(REFASH_DATA);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Page is left unchanged here, so the current page is fetched again; for page 3, the
        // response has arg1 3 and is appended rather than replacing the list.
        if(requestCode==REQUESTCODE&&resultCode== RESULT_OK){
            handler.sendEmptyMessage(REFASH_DATA);
        }
    }

    private void setRecyclerView() {
        mListView = (XListView) findViewById(R.id.customer_list);
        // 设置xlistview可以加载
        mListView.setPullLoadEnable(true);
        // Starts with an empty adapter so the list has one before the first response.
        setRecyclerViewData(new ArrayList<JSONObject>());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(LongRentApplyActivity.this,LongRentDetailActivity.class);
                // The clicked position is shifted down by one before indexing the adapter data;
                // the row is passed as JSON text under "applyData".
                intent.putExtra("applyData",adapter.getData().get(position-1).toString());
                startActivityForResult(intent,REQUESTCODE);
            }
        });

    }


    private void setRecyclerViewData(ArrayList<JSONObject> data) {
        // A new adapter replaces the old one and the list listener is registered again here.
        adapter = null;
        adapter = new LongRentApplyAdapter();
        adapter.setData(data);
        mListView.setAdapter(adapter);
        mListView.setXListViewListener(this);
    }

    @Override
    public void onRefresh() {
        // After a one-second delay, resets to page 1 and queues a full reload.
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
                // Incremented before the request; if offline, queryLongRent undoes it, for example
                // 2 back to 1.
                page = page + 1;
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);

    }

    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        // 设置更新时间
        mListView.setRefreshTime("刚刚");
    }

    private void queryLongRent(final int page, final String pinzi){
        // Without a network only a toast is shown, no request is made and the list keeps its rows;
        // a later page that was not loaded is asked for again by the next load-more.
        if(!NetUtil.hasNet(this)){
            Toast.makeText(this,"请连接网络",Toast.LENGTH_SHORT).show();
            // Page 1 is never lowered, so a refresh without network keeps page at 1.
            if (page > 1) {
                this.page = page - 1;
            }
        }else {
            // Sends page, a page size of 20, ascending createtime sort, a status filter and
            // sometimes a createtime bound as form body fields.
            String url = "https://app.example/android/appcustomer/longrent/queryLongrent.json";
            RequestParams params = new RequestParams(url);
            params.addBodyParameter("page", page + "");
            params.addBodyParameter("pageSize", "20");
            params.addBodyParameter("sorts[0].key","createtime");
            params.addBodyParameter("sorts[0].value","ASC");
            // "0" asks for WAIT or CONFIRM through IN, while "1" to "3" each match one status with
            // EQ; any other value adds no status filter.
            switch (pinzi) {
                case "0":
                    params.addBodyParameter("filters[0].key","applystatus");
                    params.addBodyParameter("filters[0].opr","IN");
                    params.addBodyParameter("filters[0].values[0]","WAIT");
                    params.addBodyParameter("filters[0].values[1]","CONFIRM");
                    break;
                case "1":
                    params.addBodyParameter("filters[0].key","applystatus");
                    params.addBodyParameter("filters[0].opr","EQ");
                    params.addBodyParameter("filters[0].values[0]","READY");
                    break;
                case "2":
                    params.addBodyParameter("filters[0].key","applystatus");
                    params.addBodyParameter("filters[0].opr","EQ");
                    params.addBodyParameter("filters[0].values[0]","CANCELLED");
                    break;
                case "3":
                    params.addBodyParameter("filters[0].key","applystatus");
                    params.addBodyParameter("filters[0].opr","EQ");
                    params.addBodyParameter("filters[0].values[0]","FINISH");
                    break;
            }
            // Uses index 1 because index 0 holds the status filter.
            if(page > 1 && !tag.equals("")){
                params.addBodyParameter("filters[1].key","createtime");
                params.addBodyParameter("filters[1].opr","LT");
                params.addBodyParameter("filters[1].values[0]",tag);
            }
            DialogUtil.showProgressDialog(this,"加载长租信息中");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    DialogUtil.dismissProgressDialog();
                    try {
                        JSONObject json = new JSONObject(result);
                        String status = json.getString("status");
                        Log.d("response", "" + result);
                        // Statuses other than "0" and "1" are ignored without a message.
                        switch (status) {
                            case "0":
                                String error = json.optString("errorcode");
                                // For this error code a quick login is tried; on success the same
                                // page and filter are requested again, otherwise the user is sent
                                // to log in again.
                                if (error.equals("60001")) {
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean flag) {
                                            if (flag) {
                                                queryLongRent(page,pinzi);
                                            } else {
                                                reLogin(LongRentApplyActivity.this);
                                            }

                                        }
                                    });

                                } else {
                                    String msg = json.optString("msg");
                                    Toast.makeText(LongRentApplyActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }

                                break;
                            case "1":
                                JSONObject result1 = json.optJSONObject("result");
                                // The rows are only stored here; the adapter is changed when the
                                // handler processes the message posted next.
                                applyList = FormatUtil.jsonArrayToArrayListJSONObject(result1.getJSONArray("rows"));
                                // The requested page goes in arg1, so the handler replaces the
                                // list for page 1 and appends for later pages, whatever the page
                                // field holds by then.
                                handler.sendMessage(handler.obtainMessage(REFUSH_OR_ADD, page, 0));
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }


    }


}
