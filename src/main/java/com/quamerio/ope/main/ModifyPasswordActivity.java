/*
 * Collects a user name and a new password, and enables the next button only when both pass length
 * checks. The two text watchers share the isUsername and isPassword flags. A click hands the
 * trimmed values to SMSActivity. When that step returns RESULT_OK for this request, the screen
 * passes RESULT_OK to its own caller and closes.
 */
package com.quamerio.ope.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.util.NetUtil;

public class ModifyPasswordActivity extends BaseActivity {

    /**
     * Request code checked in onActivityResult; only a RESULT_OK under this code closes the
     * screen.
     */
    private final static int REQUEST_MODIFY_PASSWORD = 1;
    private EditText et_username;
    private EditText et_password;
    private Button btn_next;
    /**
     * Validity flags written by the text watchers; both start false, and only afterTextChanged
     * changes whether the button is enabled.
     */
    private boolean isUsername = false;
    private boolean isPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);

        initView();
        // initData runs before initListener, so the stored user name set by setText does not fire
        // the watcher; the button keeps its layout state until the user edits a field.
        initData();
        initListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other results are ignored, leaving the user on this screen.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_MODIFY_PASSWORD:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    private void initView() {
        initToolbar(true, "修改密码", "");
        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        btn_next = (Button) findViewById(R.id.btn_next);
    }

    private void initData() {
        et_username.setText(sp.getString("username", ""));
        et_password.setHint("新密码(至少六位)");
    }

    private void initListener() {
        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The user name counts as valid only at exactly 11 characters after trimming;
                // isPassword keeps whatever the password watcher last set.
                isUsername = (s.toString().trim().length() == 11);

                if (isUsername && isPassword) {
                    btn_next.setEnabled(true);
                } else {
                    btn_next.setEnabled(false);
                }
            }
        });

        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both flags are recomputed here; the password must trim to 6 through 14
                // characters, so a 6-character entry can enable the button and a 15-character one
                // disables it.
                isUsername = (et_username.getText().toString().trim().length() == 11);
                isPassword = (s.toString().trim().length() > 5) && (s.toString().trim().length() < 15);

                if (isUsername && isPassword) {
                    btn_next.setEnabled(true);
                } else {
                    btn_next.setEnabled(false);
                }
            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network is checked only at click time; with no network the SMS step is not
                // started.
                if (!NetUtil.hasNet(ModifyPasswordActivity.this)) {
                    Toast.makeText(ModifyPasswordActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent nextIntent = new Intent(ModifyPasswordActivity.this, SMSActivity.class);
                nextIntent.putExtra("isSMS", 1);
                // Trimmed values are sent, the same strings whose lengths the watchers checked.
                nextIntent.putExtra("username", et_username.getText().toString().trim());
                nextIntent.putExtra("password", et_password.getText().toString().trim());
                startActivityForResult(nextIntent, REQUEST_MODIFY_PASSWORD);
            }
        });
    }
}
