/*
 * Shows one member's identity details for review and lets the reviewer approve or reject them.
 * onCreate parses the member JSON passed in the intent, fills the labels and loads the ID photo,
 * then wires a tap on the photo to an enlarged view and a tap on the phone number to the dialer.
 * The two buttons post the member id and a message to separate server endpoints, and a
 * session-expired reply triggers a quick login followed by a retry of the same call. A successful
 * reply updates the status label, returns RESULT_OK to the caller and closes the screen.
 */
package com.quamerio.ope.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.NetUtil;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class VerifyStatusActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "VerifyStatusActivity";
    /**
     * Message sent with each request: reset to empty before an approval and taken from the text
     * box before a rejection.
     */
    private String verifymsg = "";
    /**
     * Filled from the intent JSON in initData and sent as the member id in both requests; it stays
     * empty if parsing fails.
     */
    private String memberid = "";
    private boolean isStudent = false;
    protected LinearLayout linearlayout;
    protected Button btnReject;
    protected Button btnConfirm;
    private TextView tv_name;
    private TextView tv_student_id;
    private TextView tv_priority;
    private TextView tv_username;
    protected EditText etVerifymsg;
    private Spinner sexSpinner;
    private ImageView ivId;
    private String idcardphotopath;
    /**
     * Parsed member record; initView and the listeners read every shown value from it with
     * optString, which yields an empty string for a missing key.
     */
    private JSONObject memberInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_status);
        // initData must run first because initView reads memberInfo, and initView must run before
        // initListener because the listeners attach to views that initView looks up.
        initData();
        initView();
        initListener();
    }

    private void initData() {
        String verifyInfo;
        try {
            // The extra holds the member record as a JSON string; on a JSONException the stack
            // trace is printed and memberInfo is left unset.
            verifyInfo = getIntent().getStringExtra("verifyInfo");
            memberInfo = new JSONObject(verifyInfo);
            memberid = memberInfo.optString("memberid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        initToolbar(true, "", "认证");
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_student_id = (TextView) findViewById(R.id.tv_student_id);
        tv_priority = (TextView) findViewById(R.id.tv_priority);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        etVerifymsg = (EditText) findViewById(R.id.et_verifymsg);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
        btnReject = (Button) findViewById(R.id.btn_reject);
        btnReject.setOnClickListener(this);
        linearlayout = (LinearLayout) findViewById(R.id.linearlayout);

        tv_username.setText(memberInfo.optString("membername")); //手机号
        tv_name.setText(memberInfo.optString("truename")); //姓名
        tv_student_id.setText(memberInfo.optString("idnumber"));//身份证号
        tv_priority.setText("社会认证");
        // The photo URL is the server host followed by the relative path stored in the record.
        idcardphotopath = "http://server.example/" + memberInfo.optString("idphotopath");

        sexSpinner = (Spinner) findViewById(R.id.spinner_sex);

        ivId = (ImageView) findViewById(R.id.iv_id);

        // Both the memory and network caches are bypassed, so every visit downloads the current
        // photo instead of a stored copy; a failed load shows the error image.
        Picasso.with(this)
                .load(idcardphotopath)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .error(R.mipmap.img_error)
                .into(ivId);
    }

    private void initListener() {

        ivId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same URL that Picasso loaded here, so the enlarged view shows the
                // same photo.
                transIntent(ivId, idcardphotopath);
            }
        });
        tv_username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first; confirming opens the dialer with the number filled
                // in, and ACTION_DIAL leaves placing the call to the user.
                DialogUtil.showNoticeDialog("是否联系" + memberInfo.optString("membername") + "?", VerifyStatusActivity.this,
                        new DialogUtil.NoticeCallBack() {
                            @Override
                            public void confirm() {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + memberInfo.optString("membername")));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }

                            @Override
                            public void cancel() {

                            }
                        });
            }
        });
    }

    /**
     * Starts the image viewer with a shared-element transition named picture. If the animated
     * start throws IllegalArgumentException, it falls back to a plain start without the animation.
     */
    private void transIntent(View view, String idcardphotopath) {
        Intent intent = ImageActivity.newIntent(this, idcardphotopath);
        ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "picture");
        try {
            ActivityCompat.startActivity(this, intent, compat.toBundle());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            startActivity(intent);
        }
    }

    /**
     * Fills the sex spinner with a prompt at position 0 and the two choices at positions 1 and 2;
     * the selection listener receives events but does nothing with them.
     */
    private void initSpinner() {

        /**
         * 下拉框的数据值
         */
        ArrayList strArr = new ArrayList();
        strArr.add("请选择性别");
        strArr.add("女");
        strArr.add("男");

        /**
         * 下拉显示我们自己的布局样式
         */
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.spinner_sex, strArr);
        sexSpinner.setAdapter(arrayAdapter);

        sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // Approval always sends an empty message, whatever is typed in the text box, and
                // asks for confirmation before sending.
                verifymsg = "";
                DialogUtil.showNoticeDialog("提示", "您将要对该用户认证通过", VerifyStatusActivity.this,
                        new DialogUtil.NoticeCallBack() {
                            @Override
                            public void confirm() {
                                confirmCustomer(isStudent, memberid, verifymsg);
                            }

                            @Override
                            public void cancel() {

                            }
                        });
                break;
            case R.id.btn_reject:
                // Rejection requires a reason and is sent without a confirmation dialog;
                // TextUtils.isEmpty only catches null or zero length, so a reason made of spaces
                // passes.
                verifymsg = etVerifymsg.getText().toString();
                if (TextUtils.isEmpty(verifymsg)) {
                    Toast.makeText(VerifyStatusActivity.this, "拒绝认证意见不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    rejectCustomer(isStudent, memberid, verifymsg);
                }
                break;
        }
    }

    /**
     * Checks connectivity first; with no network it only shows a toast and returns without sending
     * anything.
     */
    private void confirmCustomer(final boolean isStudent, final String memberid, final String verifymsg) {

        if (!NetUtil.hasNet(this)) {
            Toast.makeText(VerifyStatusActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params;
        params = new RequestParams("https://server.example/android/appcustomer/member/verify/doVerify.json");
        params.addBodyParameter("memberid", memberid + "");
        params.addBodyParameter("verifymsg", verifymsg);
        DialogUtil.showProgressDialog(this, "加载通过认证信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                // The progress dialog is closed before parsing, so it disappears even when the
                // reply is malformed or has an unhandled status.
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // getString throws JSONException when status is missing, and the catch below
                    // only logs it; any status other than 1 or 0 shows nothing.
                    switch (jsonObject.getString("status")) {
                        case "1":
                            Toast.makeText(VerifyStatusActivity.this, "用户认证通过", Toast.LENGTH_SHORT).show();
                            updateVerifyStatus(true);
                            break;
                        case "0":
                            // Error code 60001 starts a quick login. On success the same call is
                            // repeated with the captured arguments; otherwise the user is sent to
                            // the full login. Other error codes are ignored without a message.
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            confirmCustomer(isStudent, memberid, verifymsg);
                                        } else {
                                            reLogin(VerifyStatusActivity.this);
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
     * Mirrors confirmCustomer against the rejection endpoint, with the typed reason as the
     * message; reply handling and the 60001 retry work the same way and end in
     * updateVerifyStatus(false).
     */
    private void rejectCustomer(final boolean isStudent, final String memberid, final String verifymsg) {

        if (!NetUtil.hasNet(this)) {
            Toast.makeText(VerifyStatusActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params;

        params = new RequestParams("https://server.example/android/appcustomer/member/verify/doRejected.json");
        params.addBodyParameter("memberid", memberid + "");
        params.addBodyParameter("verifymsg", verifymsg);
        DialogUtil.showProgressDialog(this, "加载拒绝认证信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    switch (jsonObject.getString("status")) {
                        case "1":
                            Toast.makeText(VerifyStatusActivity.this, "已拒绝该用户认证", Toast.LENGTH_SHORT).show();
                            updateVerifyStatus(false);
                            break;
                        case "0":
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            rejectCustomer(isStudent, memberid, verifymsg);
                                        } else {
                                            reLogin(VerifyStatusActivity.this);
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
     * Shows the outcome label, hides the button row (INVISIBLE keeps its space in the layout),
     * returns RESULT_OK and closes the screen. Approval and rejection report the same result code.
     */
    private void updateVerifyStatus(boolean isPass) {

        if (isPass) {
            tv_priority.setText("已通过");
        } else {
            tv_priority.setText("已拒绝");
        }
        linearlayout.setVisibility(View.INVISIBLE);
        setResult(RESULT_OK);
        finish();
    }
}
