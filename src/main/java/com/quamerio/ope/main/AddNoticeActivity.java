/*
 * Lets the user write a notice title and body plus start and end date-time fields, checks them,
 * asks for confirmation and posts them to the server. A submit click runs the shared double-click
 * guard, the text checks, then getTime, which validates the ten date fields and stores the
 * formatted results in startDate and endDate. The confirm button of the dialog reads those fields
 * and calls addNotice. addNotice handles error code 60001 by running quickLogin and, on success,
 * sending the same request again; a successful reply closes the screen.
 */
package com.quamerio.ope.main;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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

/**
 * 添加公告
 */
public class AddNoticeActivity extends BaseActivity implements View.OnClickListener {

    //标题、内容
    protected TextView tvTitle,tvContent,tvSubmit;
    protected EditText etTitle,etContent;

    //开始时间
    protected EditText etStartYear,etStartMonth,etStartDay,etStartHour,etStartMinute;

    //结束时间
    protected EditText etEndYear,etEndMonth,etEndDay,etEndHour,etEndMinute;

    /**
     * Written by getTime only when every date check passes, and read later by the confirm
     * callback; they hold the text the server receives as effecttime and expiredtime.
     */
    private String startDate = "";
    private String endDate = "";

    /**
     * Captured once when the activity object is built, so setTime fills both start and end fields
     * with the moment the screen opened.
     */
    private Calendar c = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_add_notice);
        this.initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_submit:
                /**
                 * 防暴力点击
                 */
                if (isFastDoubleClick()) {
                    return;
                }
                final String title = etTitle.getText().toString().trim();
                final String content = etContent.getText().toString().trim();

                if(title.equals("")){
                    Toast.makeText(this,"标题不能为空！",Toast.LENGTH_SHORT).show();
                    return;
                }

                if (content.equals("")){
                    Toast.makeText(this,"内容不能为空！",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Limits are checked after trimming and count Java chars, so a 10-character
                // Chinese title passes while 11 characters fail.
                if(title.length()>10){
                    Toast.makeText(this,"标题请不要超过10个字！",Toast.LENGTH_SHORT).show();
                    return;
                }

                if(content.length()>200){
                    Toast.makeText(this,"内容请不要超过200个字！",Toast.LENGTH_SHORT).show();
                    return;
                }

                // getTime must succeed before the dialog opens because the confirm callback reads
                // startDate and endDate, which getTime sets; on failure it has already shown a
                // toast.
                if(!getTime()){
                    return;
                }

                DialogUtil.showNoticeDialog("确定要添加公告吗？", this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        addNotice(title,content,startDate,endDate);
                    }
                    @Override
                    public void cancel() {

                    }
                });
                break;
        }
    }

    private void initView(){
        initToolbar(true,"添加公告","");
        tvTitle = (TextView) findViewById(R.id.tv_title);
        etTitle = (EditText) findViewById(R.id.et_title);
        tvContent = (TextView) findViewById(R.id.tv_content);
        etContent = (EditText) findViewById(R.id.et_content);


        etStartYear = (EditText) findViewById(R.id.et_start_year);
        etStartMonth = (EditText) findViewById(R.id.et_start_month);
        etStartDay = (EditText) findViewById(R.id.et_start_day);
        etStartHour = (EditText) findViewById(R.id.et_start_hour);
        etStartMinute = (EditText) findViewById(R.id.et_start_minute);

        etEndYear = (EditText) findViewById(R.id.et_end_year);
        etEndMonth = (EditText) findViewById(R.id.et_end_month);
        etEndDay = (EditText) findViewById(R.id.et_end_day);
        etEndHour = (EditText) findViewById(R.id.et_end_hour);
        etEndMinute = (EditText) findViewById(R.id.et_end_minute);

        tvSubmit = (TextView) findViewById(R.id.tv_submit);
        tvSubmit.setOnClickListener(this);
        this.setTime();
    }

    /**
     * 设置时间
     */
    private void setTime(){
        etStartYear.setText(""+c.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so January is held as 0 and shown as 1.
        etStartMonth.setText(""+(c.get(Calendar.MONTH)+1));
        etStartDay.setText(""+c.get(Calendar.DATE));
        etStartHour.setText(""+c.get(Calendar.HOUR_OF_DAY));
        etStartMinute.setText(""+c.get(Calendar.MINUTE));

        etEndYear.setText(""+c.get(Calendar.YEAR));
        etEndMonth.setText(""+(c.get(Calendar.MONTH)+1));
        etEndDay.setText(""+c.get(Calendar.DATE));
        etEndHour.setText(""+c.get(Calendar.HOUR_OF_DAY));
        etEndMinute.setText(""+c.get(Calendar.MINUTE));
    }

    /**
     * Reads the ten date fields and returns false with a toast if any is empty, out of range, or
     * the end is before the start; otherwise it leaves startDate and endDate set for the caller.
     */
    private boolean getTime(){
        String sYear = etStartYear.getText().toString().trim();
        String sMonth = etStartMonth.getText().toString().trim();
        String sDay = etStartDay.getText().toString().trim();
        String sHour = etStartHour.getText().toString().trim();
        String sMinute = etStartMinute.getText().toString().trim();

        String eYear = etEndYear.getText().toString().trim();
        String eMonth = etEndMonth.getText().toString().trim();
        String eDay = etEndDay.getText().toString().trim();
        String eHour = etEndHour.getText().toString().trim();
        String eMinute = etEndMinute.getText().toString().trim();

        if(sYear.equals("")||sMonth.equals("")||sDay.equals("")||sHour.equals("")||sMinute.equals("")){
            Toast.makeText(this,"输入不能为空",Toast.LENGTH_SHORT).show();
            return false;
        }

        if(eYear.equals("")||eMonth.equals("")||eDay.equals("")||eHour.equals("")||eMinute.equals("")){
            Toast.makeText(this,"输入不能为空",Toast.LENGTH_SHORT).show();
            return false;
        }

        // Month must be 1 to 12, day 1 to 31, hour at most 23 and minute at most 59; the year is
        // passed through as typed.
        if(Integer.parseInt(sMonth)>12||Integer.parseInt(eMonth)>12||Integer.parseInt(sDay)>31||Integer.parseInt(eDay)>31||Integer.parseInt(sHour)>23||Integer.parseInt(eHour)>23||Integer.parseInt(sMinute)>59||Integer.parseInt(eMinute)>59
                ||Integer.parseInt(sMonth)<1||Integer.parseInt(eMonth)<1||Integer.parseInt(sDay)<1||Integer.parseInt(eDay)<1){
            Toast.makeText(this,"请正确填写日期",Toast.LENGTH_SHORT).show();
            return false;
        }


        // Pads a one-digit value with a leading zero, e.g. 7 becomes 07, so every part has two
        // digits; the year is not padded.
        if(sMonth.length()!=2){
            sMonth = "0"+sMonth;
        }

        if(sDay.length()!=2){
            sDay = "0"+sDay;
        }
        if(sHour.length()!=2){
            sHour = "0"+sHour;
        }
        if(sMinute.length()!=2){
            sMinute = "0"+sMinute;
        }


        if(eMonth.length()!=2){
            eMonth = "0"+eMonth;
        }
        if(eDay.length()!=2){
            eDay = "0"+eDay;
        }
        if(eHour.length()!=2){
            eHour = "0"+eHour;
        }
        if(eMinute.length()!=2){
            eMinute = "0"+eMinute;
        }
        // Example: month 3, day 7, hour 9 and minute 5 give the pattern year-03-07 09:05:00, with
        // seconds fixed at 00.
        startDate = sYear+"-"+sMonth+"-"+sDay+" "+sHour+":"+sMinute+":00";
        endDate = eYear+"-"+eMonth+"-"+eDay+" "+eHour+":"+eMinute+":00";

        //比较时间先后
        long start = DateUtil.parseDate(startDate);
        long end = DateUtil.parseDate(endDate);
        // Only a strictly earlier end is refused, so equal start and end times are accepted.
        if(end<start){
            Toast.makeText(this,"请正确填写日期",Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Shared by every instance and starting at 0, so the first click after the class loads always
     * passes.
     */
    private static long lastClickTime;
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Example: a click at time t passes and records t; a click at t+400 ms returns true
        // without updating the record; a click at t+1200 ms passes and records that time. A zero
        // or negative gap is not treated as a fast click.
        if ( 0 < timeD && timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }


    /**
     * Posts the four values as form fields; the arguments are final so the retry inside the
     * quick-login callback can resend them unchanged.
     */
    private void addNotice(final String title, final String content, final String effecttime, final String expiredtime){

        // Checked here because doHttp silently drops the request when there is no network, which
        // would leave the user with no feedback.
        if(!NetUtil.hasNet(this)){
            Toast.makeText(this,"请连接网络",Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.bikeops.example/android/appcustomer/customernotice/addNotice.json");
        params.addBodyParameter("title",title);
        params.addBodyParameter("content",content);
        params.addBodyParameter("effecttime",effecttime);
        params.addBodyParameter("expiredtime",expiredtime);


        // Dismissed in onResponse, and also by BaseActivity.onPause if the screen is left first.
        DialogUtil.showProgressDialog(this,"添加公告信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();

                try{
                    JSONObject jsonObject = new JSONObject(response);

                    // getString throws when status is missing, landing in the catch, which only
                    // prints the trace; status values other than 0 and 1 do nothing.
                    switch (jsonObject.getString("status")){
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");

                            // For this error code the stored token is refreshed through
                            // quickLogin; success resends the request, and failure shows the
                            // re-login prompt.
                            if(errorcode.equals("60001")){
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if(isSuccess){
                                            addNotice(title,content,effecttime,expiredtime);
                                        }else{
                                            reLogin(AddNoticeActivity.this);
                                        }
                                    }
                                });
                            }else{
                                String msg = jsonObject.optString("msg");
                                Toast.makeText(AddNoticeActivity.this,msg,Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case "1":
                            Toast.makeText(AddNoticeActivity.this,"添加成功！",Toast.LENGTH_SHORT).show();
                            AddNoticeActivity.this.finish();
                            break;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });

    }
}
