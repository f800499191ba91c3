/*
 * Shows an income overview with rows of total amount, order count and actual payment. On creation
 * it fetches a summary covering today, yesterday and last week. The date button opens a dialog
 * whose start and end fields each launch a date picker. Each pick is stored in startDate or
 * endDate and written back through the handler. Confirming a valid range calls getStatistic, which
 * hides the three preset rows and fills a single row for the chosen range. The dialog's text views
 * are fields, so the handler writes to those of the most recently opened dialog.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DateUtil;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.NetUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CarRentRecordActivity extends BaseActivity {

    /**
     * Each period has three views, filled from sumamount, countorder and sumactualpayment and
     * suffixed with 元 or 单.
     */
    private TextView today_money, today_order, today_rel, yes_money, yes_order, yes_rel;
    private TextView week_money, week_order, week_rel, all_money, all_order, all_rel;
    /**
     * Read once when the activity is created; the date label and both pickers' starting dates come
     * from it.
     */
    private Calendar c = Calendar.getInstance();
    private TextView show_time, tv_date;
    private Button btn_date;
    /**
     * These are the rows for the preset periods and for the custom range. A successful range query
     * hides the first three and shows all_lin.
     */
    private LinearLayout today_lin, yes_lin;
    private LinearLayout week_lin, all_lin;
    /**
     * Rebound each time chooseTimeDialog runs, and written by handler after a date is picked.
     */
    TextView tv_start_time, tv_end_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_car_rent_record);
        // initView must run first, because initData, initListener and the summary callback all use
        // the views it binds.
        initView();
        initData();
        initListener();
        getSummary();
    }

    private void initView() {
        initToolbar(true, "收入总览", "");
        today_money = (TextView) findViewById(R.id.today_money);
        today_order = (TextView) findViewById(R.id.today_order);
        today_rel = (TextView) findViewById(R.id.today_rel);

        yes_money = (TextView) findViewById(R.id.yes_money);
        yes_order = (TextView) findViewById(R.id.yes_order);
        yes_rel = (TextView) findViewById(R.id.yes_rel);

        week_money = (TextView) findViewById(R.id.week_money);
        week_order = (TextView) findViewById(R.id.week_order);
        week_rel = (TextView) findViewById(R.id.week_rel);

        all_money = (TextView) findViewById(R.id.all_money);
        all_order = (TextView) findViewById(R.id.all_order);
        all_rel = (TextView) findViewById(R.id.all_rel);

        show_time = (TextView) findViewById(R.id.show_time);
        tv_date = (TextView) findViewById(R.id.tv_date);

        btn_date = (Button) findViewById(R.id.btn_date);

        today_lin = (LinearLayout) findViewById(R.id.today_lin);
        yes_lin = (LinearLayout) findViewById(R.id.yes_lin);
        week_lin = (LinearLayout) findViewById(R.id.week_lin);
        all_lin = (LinearLayout) findViewById(R.id.all_lin);
    }

    private void initData() {
        // Calendar.MONTH is zero-based, so one is added: a March date gives month 2 and shows 3月.
        tv_date.setText(c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日");
    }

    private void initListener() {
        //查询统计数据
        btn_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTimeDialog();
            }
        });

    }

    private void setStartDate() {

        // The picker's monthOfYear is zero-based and goes unchanged to DateUtil.formatDate. The
        // picker opens on the date held in c.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                startDate = DateUtil.formatDate(year, monthOfYear, dayOfMonth);
                // The label is set through the handler, in whichever dialog's tv_start_time was
                // bound last.
                handler.sendEmptyMessage(SHOW_START_TIME);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();

    }

    private void setEndDate() {

        // Works like setStartDate, but for endDate, and updates tv_end_time through SHOW_END_TIME.
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDate = DateUtil.formatDate(year, monthOfYear, dayOfMonth);
                handler.sendEmptyMessage(SHOW_END_TIME);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();

    }

    private void getSummary() {
        // Without a network, only a toast is shown and the rows keep their layout text.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this,"请连接网络",Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/order/summary.json");
        DialogUtil.showProgressDialog(this,"正在获取简报");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i("简报", response);
                try {
                    JSONObject obj = new JSONObject(response);
                    String statusCode = obj.getString("status");
                    switch (statusCode) {
                        //1，表示成功
                        case "1":
                            JSONObject result = obj.optJSONObject("result");
                            // Each row reads its own object under result: today, yestoday and
                            // lastweek.
                            today_money.setText(result.optJSONObject("today").optString("sumamount") + "元");
                            today_order.setText(result.optJSONObject("today").optString("countorder") + "单");
                            today_rel.setText(result.optJSONObject("today").optString("sumactualpayment") + "元");
                            yes_money.setText(result.optJSONObject("yestoday").optString("sumamount") + "元");
                            yes_order.setText(result.optJSONObject("yestoday").optString("countorder") + "单");
                            yes_rel.setText(result.optJSONObject("yestoday").optString("sumactualpayment") + "元");
                            week_money.setText(result.optJSONObject("lastweek").optString("sumamount") + "元");
                            week_order.setText(result.optJSONObject("lastweek").optString("countorder") + "单");
                            week_rel.setText(result.optJSONObject("lastweek").optString("sumactualpayment") + "元");
                            break;
                        //0，表示失败
                        case "0":
                            // After a successful quick login the summary is fetched again;
                            // otherwise the user must log in. Any other failure leaves the rows
                            // unchanged.
                            if (obj.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (result) {
                                            getSummary();
                                        } else {
                                            reLogin(CarRentRecordActivity.this);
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


    /**
     * form and to are the date strings from the dialog, sent as the from and to parameters.
     */
    private void getStatistic(String form, String to) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this,"请连接网络",Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/order/statistic.json");
        params.addBodyParameter("from", form);
        params.addBodyParameter("to", to);
        DialogUtil.showProgressDialog(this,"正在获取信息");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i("简报", response);
                try {
                    JSONObject obj = new JSONObject(response);
                    String statusCode = obj.getString("status");
                    switch (statusCode) {
                        //1，表示成功
                        case "1":
                            // The range row replaces the preset rows, and nothing in this class
                            // shows them again.
                            today_lin.setVisibility(View.GONE);
                            yes_lin.setVisibility(View.GONE);
                            week_lin.setVisibility(View.GONE);
                            all_lin.setVisibility(View.VISIBLE);

                            JSONObject result = obj.optJSONObject("result");
                            // startDate and endDate are read when the response arrives, so the
                            // label shows their current values.
                            show_time.setText(startDate + " 起~" + endDate + " 止");
                            all_money.setText(result.optJSONObject("statistic").optString("sumamount") + "元");
                            all_order.setText(result.optJSONObject("statistic").optString("countorder") + "单");
                            all_rel.setText(result.optJSONObject("statistic").optString("sumactualpayment") + "元");

                            break;
                        //0，表示失败
                        case "0":
                            // getString throws if msg is absent; the JSONException is caught below
                            // and no toast appears.
                            String msg = obj.getString("msg");
                            Toast.makeText(CarRentRecordActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void chooseTimeDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_main_choose_time, null);
        tv_start_time = (TextView) view.findViewById(R.id.tv_start_time);
        tv_end_time = (TextView) view.findViewById(R.id.tv_end_time);
        tv_start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is cleared first, so a dismissed picker leaves the start date empty
                // and confirming is rejected.
                startDate = "";
                setStartDate();
            }
        });
        tv_end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing works the same way for the end date.
                endDate = "";
                setEndDate();
            }
        });
        // The dialog can only be closed by its buttons. Cancel just dismisses it and keeps the
        // stored dates.
        new AlertDialog.Builder(this).setTitle("选择时间").setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both dates must be set, and an end date before the start is rejected. Equal
                // dates give a difference of 0 and query that single day.
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
                    if (DateUtil.parseDate(endDate) - DateUtil.parseDate(startDate) < 0) {
                        Toast.makeText(CarRentRecordActivity.this, "请选择正确日期", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        getStatistic(startDate, endDate);
                    }
                } else {
                    Toast.makeText(CarRentRecordActivity.this, "请选择正确日期", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(false).show();
    }


    /**
     * The chosen range, formatted by DateUtil.formatDate. Each value is null before its first pick
     * and emptied whenever its field is tapped.
     */
    private String startDate;
    private String endDate;

    private static final int SHOW_START_TIME = 1;
    private static final int SHOW_END_TIME = 2;
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        // Runs on the main thread and copies the stored dates into the current dialog's fields;
        // other message codes are ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_START_TIME:
                    tv_start_time.setText(startDate);
                    break;
                case SHOW_END_TIME:
                    tv_end_time.setText(endDate);
                    break;
                default:
                    break;
            }
        }

    };
}
