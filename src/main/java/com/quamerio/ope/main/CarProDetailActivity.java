/*
 * Shows one bike fault report passed in as a JSON string extra and lets the operator reject it or
 * mark it processed, with a remark. onCreate binds the views, then iniData parses the "carProblem"
 * extra into detail and fills the screen, then addLayoutListener hooks the keyboard and fetches
 * user info whose districts array is kept for the location screen. Reject and process each need a
 * non-empty remark and a confirm dialog, then post reportid and remark; a status of "1" sets
 * RESULT_OK and finishes. In every request, errorcode 60001 calls quickLogin and reruns the same
 * method on success, or reLogin on failure.
 */
package com.quamerio.ope.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.util.SoftKeyInputHidWidget;
import com.quamerio.ope.view.KeyboardLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CarProDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Raw JSON text of the report, taken from the "carProblem" intent extra in iniData.
     */
    private String carProblem = "";
    private String appealtype = "";
    private String createtime = "";
    private String bikecode = "";
    private String description = "";
    private String errortypename = "";
    private String processtime = "";
    private String status = "";
    private String truename = "";
    /**
     * Shown as the member line and also used as the number dialed when the member row is
     * confirmed.
     */
    private String membername = "";
    /**
     * Sent as the reportid body parameter by both refuseBikeError and processBikeError; stays ""
     * if the extra could not be parsed.
     */
    private String reportid = "";
    /**
     * JSON array text set only by a successful getAgencyInfo response; until then the location
     * button passes "".
     */
    private String districts = "";

    protected TextView resultDescription;
    protected TextView tvDealStatus;
    protected TextView tvProcessor;
    protected LinearLayout llDoPorcess;
    protected LinearLayout llDealDetail;
    protected EditText etInfo;
    protected Button btnCancel;
    protected Button btnProcessed;
    protected TextView tvProcessTime;     //处理日期
    protected TextView tvDescriptionProblem;    //故障描述
    protected TextView tvProblemType3;
    protected TextView tvProblemType2;
    protected TextView tvProblemType1;
    protected TextView tvBikecode;
    protected TextView tvCreateTime;
    protected TextView tvMember;
    protected LinearLayout llMember;
    private KeyboardLayout kl;
    private ScrollView sll;


    /**
     * Parsed report; stays null when the extra is not valid JSON, because the JSONException is
     * caught and only logged, so the views keep their layout defaults.
     */
    private JSONObject detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carpro_detail);
        initView();
        iniData();
        addLayoutListener();
    }

    private void initView() {
        initToolbar(true, "", "处理进度");
        tvCreateTime = (TextView) findViewById(R.id.tv_create_time);
        tvBikecode = (TextView) findViewById(R.id.tv_bikecode);
        tvProblemType1 = (TextView) findViewById(R.id.tv_problem_type1);
        tvProblemType2 = (TextView) findViewById(R.id.tv_problem_type2);
        tvProblemType3 = (TextView) findViewById(R.id.tv_problem_type3);
        tvDescriptionProblem = (TextView) findViewById(R.id.tv_description_problem);
        tvProcessTime = (TextView) findViewById(R.id.tv_process_time);
        tvDealStatus = (TextView) findViewById(R.id.tv_deal_status);
        resultDescription = (TextView) findViewById(R.id.result_description);
        llDealDetail = (LinearLayout) findViewById(R.id.ll_deal_detail);
        etInfo = (EditText) findViewById(R.id.et_info);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        btnProcessed = (Button) findViewById(R.id.btn_processed);
        btnProcessed.setOnClickListener(this);
        llDoPorcess = (LinearLayout) findViewById(R.id.ll_do_process);
        tvProcessor = (TextView) findViewById(R.id.tv_processor);
        tvMember = (TextView) findViewById(R.id.tv_member);
        llMember = (LinearLayout) findViewById(R.id.ll_member);
        llMember.setOnClickListener(this);
        sll = (ScrollView) findViewById(R.id.sll);
        kl = (KeyboardLayout) findViewById(R.id.kl);
    }

    private void iniData() {

        // Everything below reads from detail, so the raw string matters only for this parse.
        carProblem = getIntent().getStringExtra("carProblem");
        try {
            detail = new JSONObject(carProblem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (detail != null) {
            // optString gives "" for a missing key, so the equals checks below never see null.
            bikecode = detail.optString("bikecode");
            createtime = detail.optString("createtime");
            description = detail.optString("description");
            errortypename = detail.optString("errortypename");
            membername = detail.optString("membername");
            reportid = detail.optString("reportid");
            tvMember.setText(membername);
            tvBikecode.setText("车牌号：" + bikecode);
            tvCreateTime.setText(createtime);


            // Only the first three comma-separated names are shown, e.g. "brake,chain,bell,seat"
            // fills three views and drops "seat"; an empty errortypename splits into one empty
            // piece, so tvProblemType1 becomes visible with empty text.
            String[] ss = errortypename.split(",");
            for (int i = 0; i < ss.length; i++) {
                switch (i) {
                    case 0:
                        tvProblemType1.setText(ss[0]);
                        tvProblemType1.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        tvProblemType2.setText(ss[1]);
                        tvProblemType2.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tvProblemType3.setText(ss[2]);
                        tvProblemType3.setVisibility(View.VISIBLE);
                        break;
                }
            }
            // An empty description hides the description view rather than showing the label alone.
            if (description.equals("")){
                tvDescriptionProblem.setVisibility(View.GONE);
            }else {
                tvDescriptionProblem.setVisibility(View.VISIBLE);
                tvDescriptionProblem.setText("故障描述：\n"+description);
            }

            // Only "WAIT" shows the remark input panel; any other value, including "" from a
            // missing key, shows the result panel instead.
            status = detail.optString("status");
            if (!status.equals("WAIT")) {
                llDealDetail.setVisibility(View.VISIBLE);
                llDoPorcess.setVisibility(View.GONE);
                processtime = detail.optString("processtime");
                truename = detail.optString("truename");
                tvProcessTime.setText(processtime);
                tvProcessor.setText("处理人：" + truename);
                resultDescription.setText("处理信息：\n" + detail.optString("remark").trim());
                // Only "PROCESSED" gets the processed label; every other non-WAIT status, e.g. ""
                // or any unknown value, is labeled as refused.
                if (status.equals("PROCESSED")) {//已处理
                    tvDealStatus.setText("已处理");
                } else {
                    tvDealStatus.setText("已拒绝");
                }

            } else {   //未处理
                llDealDetail.setVisibility(View.GONE);
                llDoPorcess.setVisibility(View.VISIBLE);
            }
        }
        // bikeid is read from detail and districts from the field when the click happens, so
        // districts reflects whatever getAgencyInfo has stored by then.
        findViewById(R.id.car_problem_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CarProDetailActivity.this, CarInfoActivity.class);
                intent.putExtra("bikeid", detail.optString("bikeid"));
                intent.putExtra("districts", districts);
                startActivity(intent);
            }
        });
    }

    //增加页面布局监听
    public void addLayoutListener() {
        // Only the keyboard-shown state is handled; hiding the keyboard does not scroll back.
        kl.setKeyboardListener(new KeyboardLayout.KeyboardLayoutListener() {
            @Override
            public void onKeyboardStateChanged(boolean isActive, int keyboardHeight) {
                if (isActive) {
                    scrollToBottom();//当键盘弹出的时候就将焦点聚焦在底部的View上
                }
            }
        });
        // The user-info fetch starts here, so it runs once per creation plus any retry after quick
        // login.
        getAgencyInfo();
    }

    private void getAgencyInfo() {
        // Without a network the fetch is abandoned after the toast and is not retried later by
        // this class.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        final RequestParams params = new RequestParams("https://app.fleetservice.example/android/appcustomer/user/getUserInfo.json");
        // The progress dialog stays up until the response arrives; onResponse dismisses it before
        // parsing.
        DialogUtil.showProgressDialog(this, "加载故障信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String resultStr) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject result = new JSONObject(resultStr);
                    // A status of "0" with errorcode 60001 reruns the whole fetch after
                    // quickLogin; other "0" codes and unknown statuses change nothing.
                    switch (result.optString("status")) {
                        case "0": {
                            String errorCode = result.optString("errorcode");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            getAgencyInfo();
                                        } else {
                                            reLogin(CarProDetailActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                        }
                        case "1": {
                            // getJSONObject and getJSONArray throw JSONException when the key is
                            // missing; the catch below logs it and districts keeps its old value.
                            JSONObject resul = result.getJSONObject("result");
                            resul.optJSONObject("customer");
                            resul.optJSONObject("user");
                            districts = resul.getJSONArray("districts").toString();
                            break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //让布局向上移动
    private void scrollToBottom() {
        // The 30 ms delay runs the scroll in a later message loop pass instead of inside the
        // keyboard callback.
        sll.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The target y is the view's bottom edge plus the status bar height; ScrollView
                // clamps smoothScrollTo to the scrollable range, so this scrolls to the end.
                sll.smoothScrollTo(0, sll.getBottom() + SoftKeyInputHidWidget.getStatusBarHeight(CarProDetailActivity.this));
            }
        }, 30);
    }

    @Override
    public void onClick(View view) {
        // Both action buttons need a remark; trim makes a remark of only spaces, e.g. "   ", count
        // as empty and show the toast.
        if (view.getId() == R.id.btn_cancel) {
            if (etInfo.getText().toString().trim().equals("")) {
                Toast.makeText(this, "请填写处理信息", Toast.LENGTH_SHORT).show();
                return;
            }
            DialogUtil.showNoticeDialog("是否拒绝该故障信息？", this, new DialogUtil.NoticeCallBack() {
                @Override
                public void confirm() {
                    // The reject request is sent only on confirm; cancel leaves the screen
                    // unchanged.
                    refuseBikeError();

                }

                @Override
                public void cancel() {

                }
            });

        } else if (view.getId() == R.id.btn_processed) {
            if (etInfo.getText().toString().trim().equals("")) {
                Toast.makeText(this, "请填写处理信息", Toast.LENGTH_SHORT).show();
                return;
            }
            DialogUtil.showNoticeDialog("是否处理该故障信息？", this, new DialogUtil.NoticeCallBack() {
                @Override
                public void confirm() {
                    // The process request is sent only on confirm, in the same way as reject.
                    processBikeError();
                }

                @Override
                public void cancel() {

                }
            });
        } else if (view.getId() == R.id.ll_member) {   //联系用户
            DialogUtil.showNoticeDialog("是否联系该用户?", this, new DialogUtil.NoticeCallBack() {
                @Override
                public void confirm() {
                    // ACTION_DIAL opens the dialer with membername filled in as the number; it
                    // does not place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + membername));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void cancel() {

                }
            });


        }
    }

    /**
     * 拒绝
     */
    private void refuseBikeError() {
        // Checked on each call, including the retry after quick login.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // The remark is read again from the field on each call, so a retry after quick login sends
        // the current text.
        String remark = etInfo.getText().toString().trim();
        final RequestParams params = new RequestParams("https://app.fleetservice.example/android/appcustomer/bikeerrorreport/rejectBikeErrorReport.json");
        // The server identifies the report only by reportid taken from the intent extra.
        params.addBodyParameter("reportid", reportid);
        params.addBodyParameter("remark", remark);

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String resultStr) {
                try {
                    JSONObject result = new JSONObject(resultStr);
                    // getString throws when status is missing; the catch logs it and the user sees
                    // no message.
                    switch (result.getString("status")) {
                        case "0": {
                            String errorCode = result.optString("errorcode");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            refuseBikeError();
                                        } else {
                                            reLogin(CarProDetailActivity.this);
                                        }
                                    }
                                });
                            } else {
                                // Any error code other than 60001 shows the server's msg text,
                                // which may be "" if the key is absent.
                                String msg = result.optString("msg");
                                Toast.makeText(CarProDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            break;
                        }
                        case "1": {
                            Toast.makeText(CarProDetailActivity.this, "已拒绝", Toast.LENGTH_SHORT).show();
                            // RESULT_OK is set before finish so the calling screen learns the
                            // report was refused.
                            CarProDetailActivity.this.setResult(RESULT_OK);
                            finish();
                            break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 处理
     */
    private void processBikeError() {
        // Same flow as refuseBikeError, with a different endpoint and success text.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String remark = etInfo.getText().toString().trim();
        // The body fields match the reject request; only the endpoint tells the server which
        // action is taken.
        final RequestParams params = new RequestParams("https://app.fleetservice.example/android/appcustomer/bikeerrorreport/processBikeErrorReport.json");
        params.addBodyParameter("reportid", reportid);
        params.addBodyParameter("remark", remark);

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String resultStr) {
                try {
                    JSONObject result = new JSONObject(resultStr);
                    // getString throws when status is missing, and the catch below only logs the
                    // error.
                    switch (result.getString("status")) {
                        case "0": {
                            String errorCode = result.optString("errorcode");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            // A successful quick login reruns the whole method,
                                            // including the network check and a fresh read of the
                                            // remark.
                                            processBikeError();
                                        } else {
                                            reLogin(CarProDetailActivity.this);
                                        }
                                    }
                                });
                            } else {
                                // Server-side errors other than 60001 surface as the msg text in a
                                // toast, and the screen stays open.
                                String msg = result.optString("msg");
                                Toast.makeText(CarProDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            break;
                        }
                        case "1": {
                            Toast.makeText(CarProDetailActivity.this, " 已处理", Toast.LENGTH_SHORT).show();
                            // RESULT_OK before finish lets the caller know the report was
                            // processed.
                            CarProDetailActivity.this.setResult(RESULT_OK);
                            finish();
                            break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
