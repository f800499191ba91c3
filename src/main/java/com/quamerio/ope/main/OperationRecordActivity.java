/*
 * Shows one day of records for a user or a bike in a pull-to-refresh list, fetched from the server
 * 30 rows per page. onCreate reads the "username" and "bikeid" extras, sets today's date window
 * and queues the first fetch. The date button, pull-down refresh and load-more each adjust the
 * shared page and date fields and then post a message to the handler. The handler runs
 * getOperationRecord. A successful response replaces recordList and posts REFUSH_OR_ADD, which
 * either resets the adapter on page 1 or appends to it.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.OperationRecordAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DateUtil;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class OperationRecordActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {

    private XListView record_list;
    /**
     * Current page, starting at 1. Refresh and the date button reset it to 1, each load-more
     * raises it by one, and REFUSH_OR_ADD reads it to choose between replacing and appending.
     */
    private int page = 1;
    /**
     * Each successful response replaces this with the rows of that page only, not with an
     * accumulated list.
     */
    private ArrayList<JSONObject> recordList = new ArrayList<>();
    private OperationRecordAdapter adapter;

    private TextView tv_date;
    private Button btn_date;
    private Calendar c = Calendar.getInstance();

    /**
     * Lower and upper createtime bounds, sent as filters 0 and 1. initData and the date picker
     * build them from the chosen day with hour, minute and second 0, the upper one from the day
     * number plus one.
     */
    private String startDate = "";
    private String endDate = "";
    private String username;
    private String bikeid;
    //查询地址：操作记录，换电记录界面换成换电查询
    protected String url = "https://app.operator.example/android/appcustomer/bike/queryUserOperation.json";
    /**
     * 1 filters by username and 0 by bikeid. It stays -1 only until initData runs, and with -1 no
     * third filter would be sent.
     */
    private int type = -1;


    private final  int REFASH_DATA = 6;
    private final  int ADD_DATA = 7;
    private final  int REFUSH_OR_ADD = 8;
    private final int GET_RECORD = 9;
    /**
     * Every fetch and adapter update goes through this handler. The runnables posted with
     * postDelayed in onRefresh and onLoadMore also run here, one at a time.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case REFASH_DATA:
                    // REFASH_DATA and ADD_DATA do the same work and differ only in how page was
                    // set before posting. onLoad stops the pull indicators right after the request
                    // is issued, not when it returns.
                    getOperationRecord(page,type);
                    onLoad();
                    break;
                case ADD_DATA:
                    getOperationRecord(page,type);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // Uses page as it is now. For example, after two load-mores page is 3, so the
                    // new rows are appended; after a refresh page is 1, so the list is replaced.
                    if (page == 1){
                        adapter.refresh(recordList);
                    }else {
                        adapter.addData(recordList);
                    }
                    break;
                case GET_RECORD:
                    getOperationRecord(page,type);
                    break;

            }
        };

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_record);
        initView();
        initData();
    }

    private void initView() {
        setRecyclerView();
        tv_date = (TextView)findViewById(R.id.tv_date);
        btn_date = (Button)findViewById(R.id.btn_date);

        btn_date.setOnClickListener(this);
    }

    private void initData() {

        // Calendar months are zero-based, so 1 is added for display only. For example, March is
        // MONTH 2 and shows as 3月, while DateUtil.formatDate receives the raw 2, the same form the
        // date picker passes in setDate.
        tv_date.setText(c.get(Calendar.YEAR)+"年"+(c.get(Calendar.MONTH)+1)+"月"+c.get(Calendar.DAY_OF_MONTH)+"日");
        startDate = DateUtil.formatDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),0,0,0);
        endDate = DateUtil.formatDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)+1,0,0,0);

        // A non-empty username selects type 1 with the "操作记录" title. Otherwise, including when the
        // extra is missing, type 0 applies and records are filtered by bikeid.
        username = getIntent().getStringExtra("username");
        bikeid = getIntent().getStringExtra("bikeid");
        if (username!=null&&!username.equals("")){
            type=1;
            initToolbar(true, "操作记录", "");
        }else {
            type=0;
            initToolbar(true, "连接记录", "");
        }

        // The first fetch is posted rather than called, so it runs after onCreate returns.
        handler.sendEmptyMessage(GET_RECORD);
    }


    private void setRecyclerView() {

        record_list = (XListView) findViewById(R.id.record_list);
        record_list.setPullRefreshEnable(true);
        record_list.setPullLoadEnable(true);
        record_list.setXListViewListener(this);
        // Starts with an empty adapter so the list has one attached before any data arrives.
        setRecyclerViewData(new ArrayList<JSONObject>());
    }

    private void setRecyclerViewData(ArrayList<JSONObject> data) {
        adapter = null;
        adapter = new OperationRecordAdapter(OperationRecordActivity.this, data);
        record_list.setAdapter(adapter);
    }

    /**
     * The picker opens on c, which holds the date at creation. Choosing a day never updates c, so
     * the picker reopens at that first date each time.
     */
    private void setDate() {
        new DatePickerDialog(OperationRecordActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                startDate = DateUtil.formatDate(year,month,dayOfMonth,0,0,0);
                endDate = DateUtil.formatDate(year,month,dayOfMonth+1,0,0,0);
                tv_date.setText(year+"年"+(month+1)+"月"+dayOfMonth+"日");
                // onClick already reset page to 1, so this fetch replaces the list.
                handler.sendEmptyMessage(GET_RECORD);

            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }


    /**
     * 获取车辆 连接 操作记录 type:1 操作  否则 连接
     */
    private void getOperationRecord(final int page, final int type) {
        // The request sends page and pageSize=30, then createtime between startDate and endDate
        // inclusive (GTEQ and LTEQ), plus an EQ filter on username or bikeid chosen by type.
        RequestParams params = new RequestParams(url);

        params.addBodyParameter("page", ""+page);
        params.addBodyParameter("pageSize", "30");
        params.addBodyParameter("filters[0].key", "createtime");
        params.addBodyParameter("filters[0].opr", "GTEQ");
        params.addBodyParameter("filters[0].values[0]", startDate);
        params.addBodyParameter("filters[1].key", "createtime");
        params.addBodyParameter("filters[1].opr", "LTEQ");
        params.addBodyParameter("filters[1].values[0]", endDate);
        if (type==1){
            params.addBodyParameter("filters[2].key", "username");
            params.addBodyParameter("filters[2].opr", "EQ");
            params.addBodyParameter("filters[2].values[0]", username);
        }else if (type==0){
            params.addBodyParameter("filters[2].key", "bikeid");
            params.addBodyParameter("filters[2].opr", "EQ");
            params.addBodyParameter("filters[2].values[0]", bikeid);
        }

        DialogUtil.showProgressDialog(this, "正在查询");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                // The dialog is dismissed before parsing, so it also closes when the body is not
                // valid JSON or lacks status.
                DialogUtil.dismissProgressDialog();
                 Log.i("车辆链接记录","参数："+startDate+endDate+s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            // getJSONArray throws JSONException if rows is missing, which lands in
                            // the catch and leaves recordList as it was.
                            JSONArray rows = result.getJSONArray("rows");
                            recordList = FormatUtil.jsonArrayToArrayListJSONObject(rows);
                            Log.d("startDate+endDate",startDate+"---"+endDate);
                            Log.d("username",""+username);
                            Log.d("changebatterys",""+recordList.toString());
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            // The retry reuses the captured page and type parameters, not the
                            // current fields. The return skips the msg toast below.
                            if (errorcode.equals("60001")) {
                                // 错误码60001时先快捷登录，成功后重新查询
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            getOperationRecord(page,type);
                                        } else {
                                            reLogin(OperationRecordActivity.this);
                                        }
                                    }
                                });
                                return;
                            }
                            // Any other error shows the server's msg. Statuses other than "1" and
                            // "0" are ignored.
                            String msg = jsonObject.optString("msg");
                            Toast.makeText(OperationRecordActivity.this, msg, Toast.LENGTH_SHORT).show();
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
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_date:
                // Reset before the picker opens, so the fetch for a newly chosen date starts at
                // page 1. If the dialog is cancelled, nothing is fetched but page stays 1.
                page=1;
                setDate();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Both pull actions wait 1000 ms before changing page and posting their message.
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
                page++;
                handler.sendEmptyMessage(ADD_DATA);
                Log.e("onLoadMore", "onLoadMore");
            }
        }, 1000);
    }

    /**
     * Called from the REFASH_DATA and ADD_DATA branches to end the header and footer states and
     * label the refresh time "刚刚".
     */
    private void onLoad() {
        record_list.stopRefresh();
        record_list.stopLoadMore();
        record_list.setRefreshTime("刚刚");
    }

}
