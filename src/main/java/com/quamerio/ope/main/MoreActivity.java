/*
 * Shows a "more functions" screen where the recharge row or label opens a rent-recharge dialog and
 * the recharge-record row or label opens RechargeRecordActivity. A click on recharge posts
 * RECHARGE_MONEY to the handler, which builds the dialog. Confirming with both fields filled sends
 * username, money and the stored id as agencyId to the agencyPayOrder endpoint through doHttp. The
 * id is read in initData before any recharge can start.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class MoreActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout ll_cash_back, ll_recharge_record, ll_recharge;
    private TextView tv_cash_back, tv_recharge_record, tv_recharge;
    /**
     * Agency id sent as agencyId with every recharge; it stays empty when sp holds no "id" value.
     */
    private String id = "";
    private static final int RECHARGE_MONEY = 1;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RECHARGE_MONEY) {
                rechargeMoneyDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        initData();
        // initView must run before initListener, which dereferences all six view fields it binds.
        initView();
        initListener();
    }

    private void initData() {
        id = sp.getString("id", "");
    }

    private void initView() {
        initToolbar(true, "更多功能", "");
        ll_cash_back = (RelativeLayout) findViewById(R.id.ll_cash_back);
        ll_recharge_record = (RelativeLayout) findViewById(R.id.ll_recharge_record);
        ll_recharge = (RelativeLayout) findViewById(R.id.ll_recharge);
        tv_cash_back = (TextView) findViewById(R.id.tv_cash_back);
        tv_recharge_record = (TextView) findViewById(R.id.tv_recharge_record);
        tv_recharge = (TextView) findViewById(R.id.tv_recharge);
    }

    private void initListener() {
        ll_cash_back.setOnClickListener(this);
        ll_recharge_record.setOnClickListener(this);
        ll_recharge.setOnClickListener(this);
        tv_cash_back.setOnClickListener(this);
        tv_recharge.setOnClickListener(this);
        tv_recharge_record.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The row and the label of one feature share a case, so tapping either behaves the same.
        switch (v.getId()) {
            case R.id.ll_recharge:
            case R.id.tv_recharge:
                handler.sendEmptyMessage(RECHARGE_MONEY);
                break;
            case R.id.ll_recharge_record:
            case R.id.tv_recharge_record:
                startActivity(new Intent(MoreActivity.this, RechargeRecordActivity.class));
                break;
        }
    }

    private void rechargeMoneyDialog() {
        // Inflated without a parent because the AlertDialog hosts it through setView.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_recharge_record, null);
        final EditText et_username = (EditText) view.findViewById(R.id.et_username);
        final EditText et_money = (EditText) view.findViewById(R.id.et_money);
        new AlertDialog.Builder(this)
                .setTitle("租金充值")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String username = et_username.getText().toString().trim();
                        String money = et_money.getText().toString().trim();
                        // Both trimmed fields must be non-empty; for example, a money field
                        // holding only spaces trims to "" and shows the empty-input toast instead
                        // of sending a request.
                        if (username.equals("") || money.equals("")) {
                            Toast.makeText(MoreActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                        } else {
                            rechargeMoney(username, money);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }


    /**
     * 充值
     */
    private void rechargeMoney(String username, String money) {
        // Returns with a toast when NetUtil reports no network, so no progress dialog is shown and
        // nothing is sent.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://server.example/agencyPayOrder");
        params.addBodyParameter("username", username);
        params.addBodyParameter("agencyId", id);
        params.addBodyParameter("money", money);
        // This progress dialog is dismissed as the first step of onResponse.
        DialogUtil.showProgressDialog(MoreActivity.this, "正在充值中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                DialogUtil.dismissProgressDialog();
                Log.i("充值", json);
                try {
                    JSONObject obj = new JSONObject(json);
                    // getString throws JSONException when code_id or msg is missing or the text
                    // does not parse, and the catch shows the failure toast; otherwise the
                    // server's msg is shown whatever code_id holds.
                    String code_id = obj.getString("code_id");
                    String msg = obj.getString("msg");
                    Toast.makeText(MoreActivity.this, msg, Toast.LENGTH_SHORT).show();
                    switch (code_id) {
                        case "ss":
                            break;
                    }
                } catch (JSONException e) {
                    Toast.makeText(MoreActivity.this, "充值不成功", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }
}
