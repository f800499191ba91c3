/*
 * Shows one customer's identity-check request and lets the operator approve or reject it. The
 * customer arrives as a JSON string in the "customerInfo" extra. Its id card number is shown, and
 * its two photo paths are turned into URLs and loaded through queued handler messages. Approving
 * asks for the user's name in a dialog, and rejecting asks for confirmation and reads the reason
 * from the text field. Both end in a POST with the agency id, taken from the shared preferences
 * key "id", and the customer id; the screen closes only when the reply's code_id is "ss".
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class VerifyInfoActivity extends BaseActivity {
    private Button btn_confirm;
    private Button btn_cancel;

    /**
     * Tapping either photo opens ImageActivity with that photo's full URL.
     */
    private ImageView iv_selfie_photo;  //自拍照
    private ImageView iv_card_photo;  //证件照
    /**
     * Holds the rejection reason; rejectPriority reads it only after the reject dialog is
     * confirmed.
     */
    private EditText et_info;
    private TextView tv_name;  //身份证号

    /**
     * Built in initData as the fixed host prefix plus the customer's photo path, for example
     * "a/1.jpg" gives the prefix followed by "a/1.jpg"; a missing key gives the bare prefix,
     * because optString returns "".
     */
    private String selfieUrl;
    private String cardUrl;
    private String agencyId;
    private String customerId;


    private JSONObject customerInfo;

    private String idCard;
    /**
     * Set by the approval dialog just before CONFIRM_PRIORITY is sent, and read by confirmPriority
     * when that message is handled.
     */
    private String name;

    /**
     * Message codes for the handler below; each one maps to exactly one method in handleMessage.
     */
    private final int GET_SELFIE_PHOTO = 1;
    private final int GET_CARD_PHOTO = 2;
    private final int CONFIRM_PRIORITY = 3;
    private final int REJECT_PRIORITY = 4;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_SELFIE_PHOTO:
                    setSelfiePhoto(selfieUrl);
                    break;
                case GET_CARD_PHOTO:
                    setCardPhoto(cardUrl);
                    break;
                case CONFIRM_PRIORITY:  //确认通过
                    confirmPriority();
                    break;
                case REJECT_PRIORITY:
                    rejectPriority(); //拒绝通过
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_info);
        // initView must come first: initData writes into tv_name, and initListener attaches to the
        // buttons and photos that initView looks up.
        initView();
        initData();
        initListener();
    }

    //初始化控件
    private void initView() {
        initToolbar(true, "身份验证", "");
        iv_selfie_photo = (ImageView) findViewById(R.id.iv_selfie_photo);
        iv_card_photo = (ImageView) findViewById(R.id.iv_card_photo);
        et_info = (EditText) findViewById(R.id.et_info);
        tv_name = (TextView) findViewById(R.id.tv_name);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
    }

    //初始化数据
    private void initData() {
        agencyId = sp.getString("id", "");
        try {
            customerInfo = new JSONObject(getIntent().getStringExtra("customerInfo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON keys read here ("id", "id_card", "selfie_photo", "card_photo") are the fields
        // of the list item that VerifyListActivity serialised into the extra.
        customerId = customerInfo.optString("id");
        idCard = customerInfo.optString("id_card");
        selfieUrl = "https://app.operator.example/" + customerInfo.optString("selfie_photo");
        cardUrl = "https://app.operator.example/" + customerInfo.optString("card_photo");
        tv_name.setText("身份证号\t" + idCard);
        // Both loads are queued rather than called directly, so they run once onCreate has
        // finished.
        handler.sendEmptyMessage(GET_SELFIE_PHOTO);
        handler.sendEmptyMessage(GET_CARD_PHOTO);
    }

    //初始化监听器
    private void initListener() {
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(VerifyInfoActivity.this);
                // The dialog's own layout holds the name field, so its EditText is found on v1 and
                // not on the activity.
                View v1 = inflater.inflate(R.layout.dialog_confirm_verify, null);
                final EditText et_name = (EditText) v1.findViewById(R.id.et_name);
                new AlertDialog.Builder(VerifyInfoActivity.this)
                        .setTitle("通过身份验证")
                        .setView(v1)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button closes the dialog in either branch, so an
                                // empty name only shows the toast, and the operator has to open
                                // the dialog again.
                                name = et_name.getText().toString().trim();
                                if (TextUtils.isEmpty(name)) {
                                    Toast.makeText(VerifyInfoActivity.this, "请输入用户姓名", Toast.LENGTH_SHORT).show();
                                } else {
                                    handler.sendEmptyMessage(CONFIRM_PRIORITY);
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
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm() callback sends REJECT_PRIORITY, and the reason text is
                // checked after that, inside rejectPriority.
                DialogUtil.showNoticeDialog("是否拒绝身份验证?", VerifyInfoActivity.this, new DialogUtil.NoticeCallBack() {

                    @Override
                    public void confirm() {
                        handler.sendEmptyMessage(REJECT_PRIORITY);
                    }

                    @Override
                    public void cancel() {

                    }
                });
            }
        });
        iv_card_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VerifyInfoActivity.this, ImageActivity.class);
                intent.putExtra(ImageActivity.EXTRA_IMAGE_URL, cardUrl);
                startActivity(intent);
            }
        });
        iv_selfie_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VerifyInfoActivity.this, ImageActivity.class);
                intent.putExtra(ImageActivity.EXTRA_IMAGE_URL, selfieUrl);
                startActivity(intent);
            }
        });
    }

    /**
     * Loads the photo into the selfie ImageView with xUtils. CENTER shows the image at its own
     * size, centred and not scaled. setIgnoreGif(false) keeps GIFs animated.
     */
    private void setSelfiePhoto(String url) {
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setPlaceholderScaleType(ImageView.ScaleType.MATRIX)
                .setIgnoreGif(false)
                .setImageScaleType(ImageView.ScaleType.CENTER)
                .build();
        x.image().bind(iv_selfie_photo, url, imageOptions);
    }

    /**
     * Same options as setSelfiePhoto, but the result is bound to the card ImageView.
     */
    private void setCardPhoto(String url) {
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setPlaceholderScaleType(ImageView.ScaleType.MATRIX)
                .setIgnoreGif(false)
                .setImageScaleType(ImageView.ScaleType.CENTER)
                .build();
        x.image().bind(iv_card_photo, url, imageOptions);
    }

    /**
     * 确认验证
     */
    private void confirmPriority() {
        // Without a network it returns before the progress dialog is shown, so nothing is left to
        // dismiss.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.operator.example/confirmPriority");
        params.addBodyParameter("agencyId", agencyId);
        params.addBodyParameter("customerId", customerId);
        params.addBodyParameter("name", name);
        DialogUtil.showProgressDialog(this, "正在设置通过验证中");
        // The progress dialog is dismissed first in onResponse, so it closes before the reply is
        // parsed.
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code_id = jsonObject.optString("code_id");
                    String msg = jsonObject.optString("msg");
                    // The server's msg is shown whatever code_id it carries. Only code_id "ss"
                    // finishes the screen, which sends the operator back to the list, and the list
                    // reloads in its onResume.
                    Toast.makeText(VerifyInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                    switch (code_id) {
                        case "ss":
                            finish();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(VerifyInfoActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void rejectPriority() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // Trimmed, so a reason made only of spaces counts as empty and stops the request.
        String info = et_info.getText().toString().trim();
        if (TextUtils.isEmpty(info)) {
            Toast.makeText(this, "请输入拒绝原因", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.operator.example/rejectPriority");
        params.addBodyParameter("agencyId", agencyId);
        params.addBodyParameter("customerId", customerId);
        params.addBodyParameter("info", info);
        DialogUtil.showProgressDialog(this, "正在设置拒绝验证中");
        // Handles the reply the same way as confirmPriority: shows msg, finishes only on code_id
        // "ss", and shows a failure toast on bad JSON.
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code_id = jsonObject.optString("code_id");
                    String msg = jsonObject.optString("msg");
                    Toast.makeText(VerifyInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                    switch (code_id) {
                        case "ss":
                            finish();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(VerifyInfoActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
