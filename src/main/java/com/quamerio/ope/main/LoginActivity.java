/*
 * Signs a user in with phone number and password, stores the returned session details and opens
 * the screen for the user's role. login checks connectivity and non-empty input, then posts the
 * credentials. On status 1 it reads the user object, resolves the role through getRoleTypes, saves
 * token, names and role to editor, then routes and finishes this activity. Any other status only
 * shows the server's message.
 */
package com.quamerio.ope.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class LoginActivity extends BaseActivity {
    private EditText et_username;//账号
    private EditText et_password;//密码
    private Button btn_login;//登录按钮
    private TextView tv_modify_password;//忘记密码
    private final static String TAG="登陆界面";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        initData();
        initListener();
    }

    /**
     * The toolbar on this screen has no back button.
     */
    private void initView() {
        initToolbar(false, "账户登录", "");
        et_username = (EditText)findViewById(R.id.et_username);
        et_password = (EditText)findViewById(R.id.et_password);
        btn_login = (Button)findViewById(R.id.btn_login);
        tv_modify_password=(TextView) findViewById(R.id.tv_modify_password);

    }

    private void initListener() {
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        tv_modify_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyPassword();
            }
        });
    }

    //登陆
    private void login() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both fields are trimmed, so input made only of spaces counts as empty and is rejected
        // below.
        String username = et_username.getText().toString().trim();
        String password = et_password.getText().toString().trim();
        if (username.equals("")) {
            Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.equals("")) {
            Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams("https://api.example/android/appcustomer/user/login.json");
        params.addBodyParameter("username", username);
        params.addBodyParameter("password", password);
        DialogUtil.showProgressDialog(LoginActivity.this, "正在登录");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i(TAG, "response received");
                try {
                    JSONObject json = new JSONObject(response);

                    // optString gives an empty string for a missing key, so a response without
                    // status falls through the switch after the toast.
                    String status = json.optString("status");
                    String msg =json.optString("msg");
                    // The server's msg is shown for every parsed response, success or not.
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                    switch (status) {
                        case "1"://登陆成功
                            JSONObject userObj = json.optJSONObject("result").optJSONObject("user");
                            String token =userObj.optString("token");
                            String accountName=userObj.optString("username");
                            String trueName = userObj.optString("truename");
                            String roleCode = userObj.optString("rolecode");
                            // getRoleTypes runs before roleType is saved and switched on below, so
                            // the role code is resolved first.
                            getRoleTypes(roleCode);
                             /*
                              将信息保存到本地
                             */
                            editor.putString("rolecode",roleCode);
                            editor.putString("roleType",roleType+"");
                            editor.putString("token",token);
                            editor.putString("username", accountName);
                            editor.putString("truename", trueName);
                            // The session values are saved before any screen is started.
                            editor.apply();

                            //按角色类型跳转到对应页面
                            switch (roleType) {
                                case 0:
                                case 1:
                                case 5:
                                    startActivity(new Intent(getApplicationContext(), MainGlyActivity.class));
                                    break;

                                case -1:
                                    startActivity(new Intent(getApplicationContext(), QuickLoginActivity.class));
                                    break;
                                default:
                                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                    break;
                            }
                            //结束当前页面
                            finish();
                            break;
                    }
                } catch (JSONException e) {
                    // A malformed response prints the stack trace and shows a login-failed toast
                    // instead of the server message.
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //忘记密码
    private void modifyPassword() {
        // The forgotten-password link opens QuickLoginActivity, the same screen that role type -1
        // is sent to.
        startActivity(new Intent(this, QuickLoginActivity.class));
    }

    private void initData() {

    }

}
