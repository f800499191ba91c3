/*
 * Reuses QuickLoginActivity's phone-and-code screen for a password change. The phone number comes
 * from the intent's username extra and is locked, the button is relabelled, and the login link is
 * hidden. login is overridden to send the phone, the entered code and the intent's password to the
 * modify-password endpoint. On success it returns RESULT_OK and closes.
 */
package com.quamerio.ope.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

//修改密码的短信验证界面，发送验证码同QuickLoginActivity
public class SMSActivity extends QuickLoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate has to set up the layout first, because the lookups below depend
        // on its views.
        super.onCreate(savedInstanceState);
        EditText et_username = (EditText) findViewById(R.id.et_username);
        et_username.setText(getIntent().getStringExtra("username"));
        // The request reads the number from the intent, not from this field, so the field is
        // disabled to keep what is shown the same as what is sent.
        et_username.setEnabled(false);
        ((Button) findViewById(R.id.btn_next)).setText("修改密码");
        findViewById(R.id.tv_login).setVisibility(View.GONE);
    }

    /**
     * 验证码通过后设置新密码
     */
    @Override
    protected void login() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams("https://app.operator.example/android/appcustomer/user/modifyPassword.json");
        params.addBodyParameter("tel", getIntent().getStringExtra("username"));
        params.addBodyParameter("code", ((EditText) findViewById(R.id.et_verify)).getText().toString().trim());
        // The new password comes from the intent, not from an input on this screen.
        params.addBodyParameter("password", getIntent().getStringExtra("password"));
        DialogUtil.showProgressDialog(this, "正在修改密码");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Any status other than 1 or 0 does nothing apart from closing the dialog.
                    switch (jsonObject.optString("status")) {
                        case "1":
                            Toast.makeText(SMSActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                            // RESULT_OK tells the calling screen that the password was changed.
                            setResult(RESULT_OK);
                            finish();
                            break;
                        case "0":
                            // After a successful quick login, login runs again and resends the
                            // same phone, code and password. If it fails, a full re-login is asked
                            // for instead.
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            login();
                                        } else {
                                            reLogin(SMSActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(SMSActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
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
