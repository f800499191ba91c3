/*
 * Logs a user in with a phone number and an SMS code. Clicking tv_verify checks the number and
 * posts SEND_SMS. The handler then calls sendSMS, which on success starts a 60-second countdown
 * that locks the resend link and enables btn_next. Clicking btn_next posts SET_LOGIN. login then
 * sends the code, saves the returned user fields to shared preferences, opens a screen chosen by
 * role and finishes this one.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.quamerio.ope.R;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.util.SoftKeyInputHidWidget;
import com.quamerio.ope.view.KeyboardLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

//短信验证界面
public class QuickLoginActivity extends BaseActivity {
    private static final String TAG = "短信验证界面";
    private EditText et_username;
    private EditText et_verify;
    private TextView tv_verify;
    private Button btn_next;
    private ScrollView sll;
    private KeyboardLayout kl;

    private CountDownTimer time;
    private String username = "";
    /**
     * Filled in initData from the push SDK's client id.
     */
    private String cid = "";
    /**
     * Set from the identifying_code field of a successful send response.
     */
    private String identifyCode = "" ;

    private final int SEND_SMS = 1;

    private  final int SET_LOGIN = 2;

    /**
     * The click listeners post to this handler instead of calling the network methods directly, so
     * sendSMS and login run after the click handler has returned.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SEND_SMS:
                    sendSMS();
                    break;
                case SET_LOGIN:
                    login();
                    break;

            }

        }

        ;

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_login);

        // initData can run before initView because the timer it creates reads tv_verify only
        // inside its callbacks, which fire after start. addLayoutListener uses kl, so it must
        // follow initView.
        initData();
        initView();
        addLayoutListener();
        initListener();

    }

    public void addLayoutListener() {
        kl.setKeyboardListener(new KeyboardLayout.KeyboardLayoutListener() {
            @Override
            public void onKeyboardStateChanged(boolean isActive, int keyboardHeight) {

                // Only the keyboard opening triggers a scroll. Closing it leaves the position
                // unchanged.
                if (isActive) {
                    scrollToBottom();
                }
            }
        });
    }

    private void scrollToBottom() {

        sll.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The target is btn_next's Y position relative to its parent minus the status bar
                // height. postDelayed runs the scroll 30 ms later, not during the keyboard
                // callback.
                sll.smoothScrollTo(0, (int) btn_next.getY() - SoftKeyInputHidWidget.getStatusBarHeight(QuickLoginActivity.this));
            }
        }, 30);
    }

    private void initView() {

        et_username = (EditText) findViewById(R.id.et_username);
        et_verify = (EditText) findViewById(R.id.et_verify);
        tv_verify = (TextView) findViewById(R.id.tv_verify);
        btn_next = (Button) findViewById(R.id.btn_next);
        sll = (ScrollView) findViewById(R.id.sll);
        kl = (KeyboardLayout) findViewById(R.id.kl);

    }

    private void initData() {

        cid = PushManager.getInstance().getClientid(QuickLoginActivity.this);

        // Lasts 60000 ms in total, with a tick every 1000 ms.
        time = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                // Whole seconds left, by integer division. For example, 45300 ms shows as 45.
                long time = millisUntilFinished / 1000;
                // The link stays disabled through every tick, so a new code cannot be requested
                // until onFinish re-enables it.
                tv_verify.setEnabled(false);
                tv_verify.setTextColor(Color.parseColor("#B6B6B6"));
                tv_verify.setText(time + "秒后重新发送");
            }

            @Override
            public void onFinish() {
                tv_verify.setEnabled(true);
                tv_verify.setTextColor(getResources().getColor(R.color.colorPrimary));
                tv_verify.setText("重新发送");

            }
        };

    }

    private void initListener() {

        tv_verify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                username = et_username.getText().toString().trim();

                // Only the length is checked: exactly 11 characters after trimming, with no test
                // that they are digits.
                if (username.length() == 11) {
                    handler.sendEmptyMessage(SEND_SMS);
                } else {
                    Toast.makeText(QuickLoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String code = et_verify.getText().toString().trim();
                // Rejects codes that are empty or only whitespace.
                if (!code.equals("")) {
                    handler.sendEmptyMessage(SET_LOGIN);
                } else {
                    Toast.makeText(QuickLoginActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(QuickLoginActivity.this, LoginActivity.class));
            }
        });

    }

    /**
     * 发送验证码
     */
    private void sendSMS(){

        // With no network, a toast is shown and no request is made, so the timer does not start.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams("https://app.operator.example/android/appcustomer/user/sendSMS.json");
        params.addBodyParameter("tel", username);
        DialogUtil.showProgressDialog(this, "正在发送验证码中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject result = new JSONObject(s);
                    String status = result.optString("status");
                    String msg = result.optString("msg");
                    // The server msg is shown for every parsed response, whatever the status.
                    Toast.makeText(QuickLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                    switch (status) {
                        case "1":
                            // The countdown starts only after the server reports status "1".
                            time.start();
                            identifyCode = result.optString("identifying_code");
                            btn_next.setEnabled(true);
                            break;
                        case "0":
                            // Status "0" disables btn_next. Other statuses leave it as it was.
                            btn_next.setEnabled(false);
                            break;

                        default:
                            break;
                    }
                } catch (JSONException e) {
                    // A response that is not JSON shows a generic failure toast and leaves the
                    // timer and btn_next unchanged.
                    e.printStackTrace();
                    Toast.makeText(QuickLoginActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    protected void login() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams("https://app.operator.example/android/appcustomer/user/smsLogin.json");
        params.addBodyParameter("code", et_verify.getText().toString());
        DialogUtil.showProgressDialog(this, "正在登录");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");
                    String msg = jsonObject.optString("msg");
                    switch (status) {
                        case "1":
                            JSONObject resultObject = jsonObject.optJSONObject("result");
                            JSONObject user = resultObject.optJSONObject("user");
                            String token = user.optString("token");
                            final String tel = user.optString("tel");
                            String truename = user.optString("truename");
                            String rolecode = user.optString("rolecode");



                            // getRoleTypes runs on rolecode before roleType is saved and tested
                            // below.
                            getRoleTypes(rolecode);
                            // Saves token, tel under the key "username", truename, rolecode and
                            // roleType as a string. apply updates memory at once and writes to
                            // disk in the background.
                            editor.putString("token", token);
                            editor.putString("username", tel);
                            editor.putString("truename", truename);
                            editor.putString("rolecode", rolecode);
                            editor.putString("roleType",roleType + "");
                            editor.apply();

                            // 角色为0、1、5时进入MainGlyActivity
                            if (roleType == 0 || roleType == 1 || roleType == 5) {

                                Intent maintenance = new Intent(getApplicationContext(), MainGlyActivity.class);

                                startActivity(maintenance);
                            } else if (roleType == -1) {
                                startActivity(new Intent(getApplicationContext(), QuickLoginActivity.class));
                            } else {
                                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            }

                            // Roles 0, 1 and 5 go to MainGlyActivity, -1 reopens this screen, and
                            // any other role goes to MainActivity. finish closes this instance
                            // after each branch.
                            finish();

                            break;
                        // Any status other than "1" only shows the server msg.
                        default:
                            Toast.makeText(QuickLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(QuickLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so its callbacks stop updating tv_verify once the screen is gone.
        time.cancel();
    }

}
