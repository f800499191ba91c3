/*
 * Lists vehicle fault reports fetched from a paged server query, filtered by a status spinner, and
 * opens a detail screen for a tapped report. Spinner changes, resume, detail-screen results and
 * pull-to-refresh all send the handler's REFASH_DATA message, and load-more sends ADD_DATA. Both
 * call getCarWithProblem, whose callback stores the rows in carProblemList and sends
 * REFUSH_OR_ADD. The handler then replaces or appends the adapter data depending on page. Paging
 * past the first page relies on tag, a createtime cursor taken from the last row of the previous
 * response.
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
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.CarProDealAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CarProblemActivity extends BaseActivity implements XListView.IXListViewListener{
    private SearchView sv_customer;
    private XListView mListView;
    /**
     * Current page number; every refresh path resets it to 1 and only onLoadMore increments it.
     * REFUSH_OR_ADD reads it to choose between replacing and appending rows.
     */
    private int page=1;
    /**
     * Search text; REFASH_DATA clears it, while ADD_DATA reuses it so further pages keep the same
     * query.
     */
    private String svquery="";
    private Spinner spinner_sort;
    private final int REQUESTCODE=100;
    private TextView tvTotal;
    boolean flag=false;
    private CarProDealAdapter adapter;
    /**
     * Spinner index sent as the status code: 0 all, 1 processed, 2 rejected, 3 waiting.
     */
    private int position=3;//取待处理
    private ArrayList<String> sortSpinnerList =new ArrayList<>();
    /**
     * Holds only the rows of the most recent successful response; each response replaces the list
     * before the handler passes it to the adapter.
     */
    private ArrayList<JSONObject> carProblemList=new ArrayList<>();
    private final int REFASH_DATA=2;
    private final int ADD_DATA=3;
    private final int REFUSH_OR_ADD=4;
    /**
     * Cursor holding the createtime of the previous response's last row. It is empty before any
     * data arrives and whenever the total fits in one 40-row page.
     */
    private String tag="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_problem);
        initView();
    }

    private void initView() {
        initToolbar(true,"车辆故障","");
        tvTotal= (TextView) findViewById(R.id.tv_total_unhandle);
        setRecyclerView();
        setSpinner();
        // initToolbar has already wired the search listener, so hiding the view keeps that setup
        // but takes it off screen.
        sv_customer.setVisibility(View.GONE);
    }

    @Override
    protected void initToolbar(boolean showBackBtn, String title, String text) {
        super.initToolbar(showBackBtn, title, text);
        sv_customer= (SearchView) findViewById(R.id.sv_customer);
        sv_customer.setIconifiedByDefault(true);
        sv_customer.setSubmitButtonEnabled(false);
        sv_customer.setQueryHint("输入账号");
        sv_customer.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A non-empty query selects All and requests page 1 with status code 0. Returning
                // false leaves SearchView's default submit handling in place.
                adapter.getData().clear();
                if (! TextUtils.isEmpty(query)){
                    svquery=query;
                    flag=true;
                    spinner_sort.setSelection(0);
                    adapter.getData().clear();
                    getCarWithProblem(query,1,"0");
                }else{
                    Toast.makeText(CarProblemActivity.this,"输入不能为空",Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true marks text changes as handled, so typing alone sends no request.
                return true;
            }
        });
    }


    private void setSpinner() {
        spinner_sort= (Spinner) findViewById(R.id.spinner_sort);
        sortSpinnerList.add("全部");
        sortSpinnerList.add("已处理");
        sortSpinnerList.add("已拒绝");
        sortSpinnerList.add("待处理");

        // The list order must match the status codes in getCarWithProblem, because the selected
        // index is sent directly as iswhich.
        spinner_sort.setAdapter(new ArrayAdapter<String>(this,R.layout.spinner_main,sortSpinnerList));
        spinner_sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection restarts from page 1 through REFASH_DATA, including the initial
                // setSelection(3).
                CarProblemActivity.this.position = position;
                page=1;
                handler.sendEmptyMessage(REFASH_DATA);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //默认待处理
        spinner_sort.setSelection(3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.sendEmptyMessage(REFASH_DATA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list reloads only when the detail screen started with REQUESTCODE returns RESULT_OK.
        if(requestCode==REQUESTCODE&&resultCode==RESULT_OK){
            handler.sendEmptyMessage(REFASH_DATA);
        }
    }

    private void setRecyclerView(){
        mListView= (XListView) findViewById(R.id.customer_list);
        mListView.setPullLoadEnable(true);

        // Starts with an empty adapter so the list and its pull listener exist before the first
        // response.
        setRecyclerViewData(new ArrayList<JSONObject>());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(CarProblemActivity.this,CarProDetailActivity.class);
                // Clicked list positions run one ahead of the adapter data, so position 1 opens
                // row 0. The row is passed as its JSON string.
                intent.putExtra("carProblem",adapter.getData().get(position - 1).toString());
                startActivityForResult(intent, REQUESTCODE);
            }
        });
    }
    private void  setRecyclerViewData(ArrayList<JSONObject> data) {
        adapter=null;
        adapter=new CarProDealAdapter();
        adapter.setData(data);
        mListView.setAdapter(adapter);
        mListView.setXListViewListener(this);
    }

    @SuppressLint("HandlerLeak")
    public Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what){
                case ADD_DATA:
                    // Uses svquery and the spinner status for the page that onLoadMore just
                    // incremented.
                    getCarWithProblem(svquery,page,position+"");
                    // onLoad runs as soon as the request is sent, not when its response arrives.
                    onLoad();
                    break;
                case REFASH_DATA:
                    svquery="";
                    page=1;
                    getCarWithProblem(svquery,page,position+"");
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // page is read when this message is handled: page 1 replaces the list and
                    // later pages append to it.
                    if(page==1){
                        adapter.refresh(carProblemList);
                    }else{
                        adapter.addData(carProblemList);
                    }
                    break;
            }
        };
    };

    @Override
    public void onRefresh() {
        // After one second, resets page and reloads through REFASH_DATA.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page=1;
                handler.sendEmptyMessage(REFASH_DATA);
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page++;
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
    }

    //加载数据
    private void getCarWithProblem(final String query, final int pagen, final String iswhich) {
        // Without a network, only a toast is shown and the list keeps its current rows.
        if (! NetUtil.hasNet(this)){
            Toast.makeText(this,"请连接网络",Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/bikeerrorreport/queryBikeErrorReport.json");
        //带createtime游标时游标已跳过前面的记录，从第一页取
        params.addBodyParameter("page", (pagen > 1 && !tag.equals("") ? 1 : pagen) + "");
        // Rows come newest first by createtime. The 40-row size is also the threshold below for
        // deciding whether a cursor is kept.
        params.addBodyParameter("pageSize", "40");
        params.addBodyParameter("sorts[0].key", "createtime");
        params.addBodyParameter("sorts[0].value", "DESC");
        // Status filters apply only without a search query; code 0 adds no filter.
        if (TextUtils.isEmpty(query)) {
            //已处理
            if (iswhich.equals("1")) {
                params.addBodyParameter("filters[0].key", "status");
                params.addBodyParameter("filters[0].opr", "EQ");
                params.addBodyParameter("filters[0].values[0]", "PROCESSED");
                //已拒绝
            } else if (iswhich.equals("2")) {
                params.addBodyParameter("filters[0].key", "status");
                params.addBodyParameter("filters[0].opr", "EQ");
                params.addBodyParameter("filters[0].values[0]", "REJECTED");
                //待处理
            } else if (iswhich.equals("3")) {
                params.addBodyParameter("filters[0].key", "status");
                params.addBodyParameter("filters[0].opr", "EQ");
                params.addBodyParameter("filters[0].values[0]", "WAIT");
            }
        }
        // A later page with a cursor asks for rows older than tag. For example, pagen 3 with tag X
        // sends page 1 plus createtime LT X.
        if (pagen > 1) {
            if (!tag.equals("")) {
                params.addBodyParameter("filters[1].key", "createtime");
                params.addBodyParameter("filters[1].opr", "LT");
                params.addBodyParameter("filters[1].values[0]", tag);
            }
        }
        DialogUtil.showProgressDialog(this,"加载故障信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String statusCode = jsonObject.getString("status");
                    Log.d("response",""+response);
                    switch (statusCode) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            carProblemList = FormatUtil.jsonArrayToArrayListJSONObject(result.getJSONArray("rows"));
                            int total = 0;
                            //拿到新的标签
                            if (carProblemList.size() > 0) {
                                JSONObject last = carProblemList.get(carProblemList.size() - 1);
                                total = result.optInt("total");
                                if (total <= 40) {
                                    tag = "";
                                } else {
                                    tag = last.optString("createtime");
                                }
                            }
                            // The waiting count is shown only for a first-page load of status 3.
                            if(iswhich.equals("3")&&pagen==1){
                                tvTotal.setText("待处理：" + total + "条");
                            }
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0":
                            // For error code 60001, a successful quick login repeats the same
                            // query, page and status; a failed one sends the user to log in again.
                            // Other error codes change nothing.
                            String errorCode=jsonObject.optString("errorcode");
                            //登录过期
                            if(errorCode.equals("60001")){
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if(result){
                                            getCarWithProblem(query,pagen,iswhich);
                                        }else{
                                            reLogin(CarProblemActivity.this);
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
}
