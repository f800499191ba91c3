package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 维修人员某一天的换电记录
 */
public class ChangeBettaryInfoActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {

    private XListView record_list;
    private int page = 1;
    private ArrayList<JSONObject> recordList = new ArrayList<>();
    private OperationRecordAdapter adapter;

    private TextView tv_date;
    private Button btn_date;
    private Calendar c = Calendar.getInstance();

    private String startDate = "";
    private String endDate = "";
    private String username;

    private final int GET_RECORD = 9;
    private final int REFUSH_OR_ADD = 8;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case GET_RECORD:
                    getChangeBattery(page);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    if (page == 1) {
                        adapter.refresh(recordList);
                    } else {
                        adapter.addData(recordList);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_bettary_info);
        initView();
        initData();
    }

    private void initView() {
        initToolbar(true, "换电记录", "");
        tv_date = (TextView) findViewById(R.id.tv_date);
        btn_date = (Button) findViewById(R.id.btn_date);
        btn_date.setOnClickListener(this);

        record_list = (XListView) findViewById(R.id.record_list);
        record_list.setPullLoadEnable(true);
        record_list.setXListViewListener(this);
        adapter = new OperationRecordAdapter(this, new ArrayList<JSONObject>());
        record_list.setAdapter(adapter);
    }

    private void initData() {
        username = getIntent().getStringExtra("username");
        setDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private void setDay(int year, int month, int day) {
        startDate = DateUtil.formatDate(year, month, day, 0, 0, 0);
        endDate = DateUtil.formatDate(year, month, day + 1, 0, 0, 0);
        tv_date.setText(year + "年" + (month + 1) + "月" + day + "日");
        page = 1;
        handler.sendEmptyMessage(GET_RECORD);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_date:
                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        setDay(year, month, dayOfMonth);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
                break;
        }
    }

    /**
     * 查询换电记录
     */
    private void getChangeBattery(final int pageNo) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("http://app.example/android/appcustomer/bike/queryChangeBattery.json");
        params.addBodyParameter("page", "" + pageNo);
        params.addBodyParameter("pageSize", "30");
        params.addBodyParameter("filters[0].key", "createtime");
        params.addBodyParameter("filters[0].opr", "GTEQ");
        params.addBodyParameter("filters[0].values[0]", startDate);
        params.addBodyParameter("filters[1].key", "createtime");
        params.addBodyParameter("filters[1].opr", "LTEQ");
        params.addBodyParameter("filters[1].values[0]", endDate);
        params.addBodyParameter("filters[2].key", "username");
        params.addBodyParameter("filters[2].opr", "EQ");
        params.addBodyParameter("filters[2].values[0]", username);
        DialogUtil.showProgressDialog(this, "正在查询");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    switch (jsonObject.getString("status")) {
                        case "1":
                            recordList = FormatUtil.jsonArrayToArrayListJSONObject(jsonObject.optJSONObject("result").getJSONArray("rows"));
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0":
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            getChangeBattery(pageNo);
                                        } else {
                                            reLogin(ChangeBettaryInfoActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(ChangeBettaryInfoActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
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
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                handler.sendEmptyMessage(GET_RECORD);
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page++;
                handler.sendEmptyMessage(GET_RECORD);
            }
        }, 1000);
    }

    private void onLoad() {
        record_list.stopRefresh();
        record_list.stopLoadMore();
        record_list.setRefreshTime("刚刚");
    }
}
