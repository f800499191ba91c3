/*
 * Shows one long-rent application, passed in as a JSON string in the "applyData" intent extra, and
 * lets the operator move it through its states. onCreate binds the views, then iniData copies the
 * JSON into string fields and picks one state layout from applystatus. Button taps open DialogUtil
 * confirmation dialogs and then call cancelApply, cofirmLongRent or readyLongRent, each posting
 * applyid and the trimmed remark through doHttp. On status "1" the handler updates the shared
 * fields and redraws the matching layout. A bike code can be scanned with CaptureActivity, whose
 * result arrives in onActivityResult.
 */
package com.quamerio.ope.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.util.SoftHideKeyBoardUtil;
import com.quamerio.ope.zxing.activity.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 长租详情
 */
public class LongRentDetailActivity extends BaseActivity implements View.OnClickListener {

	private String applyData = "";
	private String reportid = "";

	/**
	 * Parsed application; the string fields below are copied out of it once in iniData, and
	 * applystatus, remark and bikecode are later overwritten by the request handlers after a
	 * successful call.
	 */
	private JSONObject detail;
	private String applyid;
	private String applystatus;
	private String createtime;
	private String price;
	private String day;
	private String truename;
	/**
	 * Used as the phone number when the member row is tapped.
	 */
	private String membername = "";
	private String remark;
	private String bikecode;

	/**
	 * Bound once in initView; the state methods only change their visibility, text and
	 * editability.
	 */
	protected TextView tvUserName;
	protected TextView tvCreateTime;
	protected TextView tvRentType;
	protected TextView tvBikecode;
	protected LinearLayout llBike;
	protected EditText etRemark;
	protected LinearLayout llRemark;
	protected Button btnCancel;
	protected Button btnConfirm;
	protected EditText etBikecode;
	protected TextView tvScanBikeCode;
	protected LinearLayout llBikecode;
	protected LinearLayout llMember;
	protected TextView tvAppstatus;
	protected LinearLayout llDoProcess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_long_apply_detail);
		// initView must run before iniData, because iniData writes into the bound views.
		initView();
		SoftHideKeyBoardUtil.assistActivity(this);
		iniData();
	}

	private void initView() {
		initToolbar(true, "长租详情", "");
		tvUserName = (TextView) findViewById(R.id.tv_user_name);
		llMember = (LinearLayout) findViewById(R.id.ll_member);
		llMember.setOnClickListener(this);
		tvCreateTime = (TextView) findViewById(R.id.tv_create_time);
		tvRentType = (TextView) findViewById(R.id.tv_rent_type);
		tvBikecode = (TextView) findViewById(R.id.tv_bikecode);
		llBike = (LinearLayout) findViewById(R.id.ll_bike);
		etRemark = (EditText) findViewById(R.id.et_remark);
		llRemark = (LinearLayout) findViewById(R.id.ll_remark);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(this);
		etBikecode = (EditText) findViewById(R.id.et_bikecode);
		tvScanBikeCode = (TextView) findViewById(R.id.tv_scan_bike_code);
		tvScanBikeCode.setOnClickListener(this);
		llBikecode = (LinearLayout) findViewById(R.id.ll_bikecode);
		tvAppstatus = (TextView) findViewById(R.id.tv_appstatus);
		llDoProcess = (LinearLayout) findViewById(R.id.ll_do_process);
	}

	private void iniData() {
		applyData = getIntent().getStringExtra("applyData");
		Log.i("applyData", "" + applyData);
		try {
			// optString returns an empty string for a missing key, so absent fields show as
			// blanks; if parsing throws, the exception is only printed and the fields keep their
			// earlier values.
			detail = new JSONObject(applyData);
			applyid = detail.optString("applyid");
			applystatus = detail.optString("applystatus");
			bikecode = detail.optString("bikecode");
			createtime = detail.optString("createtime");
			price = detail.optString("price");
			day = detail.optString("day");
			truename = detail.optString("truename");
			membername = detail.optString("membername");
			remark = detail.optString("remark");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tvUserName.setText(truename + "  (联系用户)");
		tvCreateTime.setText(createtime);
		// For example, day "30" and price "300" render as "30天  300元".
		tvRentType.setText(day + "天  " + price + "元");
		// A status that matches none of these branches leaves the layout's default visibility
		// unchanged.
		if (applystatus.equals("WAIT")) {
			waitUI();
		} else if (applystatus.equals("CANCELLED")) {
			cancelledUI();
		} else if (applystatus.equals("CONFIRM")) {
			confirmedUI();
		} else if (applystatus.equals("READY")) {
			readyOrFinishUI(0);
		} else if (applystatus.equals("FINISH")) {
			readyOrFinishUI(1);
		}
		if (bikecode != null && !bikecode.equals("")) {
			tvBikecode.setText(bikecode);
		}
	}

	/**
	 * The bike section keeps its space but is hidden (INVISIBLE), while the remark stays editable
	 * so it can be sent with a confirm or a cancel.
	 */
	private void waitUI() {
		llBike.setVisibility(View.INVISIBLE);
		tvBikecode.setVisibility(View.GONE);
		llRemark.setVisibility(View.VISIBLE);
		tvAppstatus.setText("长租申请等待确认");
	}

	/**
	 * Runs both at load and after a successful cancel; it hides the action row and shows the bike
	 * code and remark read-only, each only when non-empty.
	 */
	private void cancelledUI() {
		llBike.setVisibility(View.INVISIBLE);
		llRemark.setVisibility(View.INVISIBLE);
		llDoProcess.setVisibility(View.INVISIBLE);
		if (bikecode != null && !bikecode.equals("")) {
			llBike.setVisibility(View.VISIBLE);
			tvBikecode.setVisibility(View.VISIBLE);
			llBikecode.setVisibility(View.GONE);
			tvBikecode.setText(bikecode);
		}
		if (remark != null && !remark.equals("")) {
			llRemark.setVisibility(View.VISIBLE);
			etRemark.setText(remark);
			// Disabling, unfocusing and making the field unclickable together stop a cancelled
			// order's remark from being edited.
			etRemark.setEnabled(false);
			etRemark.setFocusable(false);
			etRemark.setClickable(false);
		}
		tvAppstatus.setText("长租申请订单已取消");
	}

	// 0 (READY):商家已准备好车辆; 1 (FINISH):用户已提车
	private void readyOrFinishUI(int type) {
		// Type 0 leaves the bike code and remark editable and relabels the confirm button so the
		// bike can be prepared again; type 1 shows both read-only and removes the action row.
		llBike.setVisibility(View.VISIBLE);
		switch (type) {
		case 0:// 已备车
			llBikecode.setVisibility(View.VISIBLE);
			llRemark.setVisibility(View.VISIBLE);
			tvBikecode.setVisibility(View.GONE);
			etBikecode.setText(bikecode);
			// Places the cursor after the prefilled code so typing appends to it.
			etBikecode.setSelection(bikecode.length());

			llRemark.setVisibility(View.VISIBLE);
			if (remark != null && !remark.equals("")) {
				etRemark.setText(remark);
				etRemark.setSelection(remark.length());
			}
			tvAppstatus.setText("车辆已准备好，用户尚未提车");
			btnConfirm.setText("重新备车");
			break;

		case 1:// 用户已提车
			tvAppstatus.setText("用户已提车");
			llBikecode.setVisibility(View.GONE);
			tvBikecode.setVisibility(View.VISIBLE);
			tvBikecode.setText(bikecode);
			llDoProcess.setVisibility(View.GONE);

			llRemark.setVisibility(View.INVISIBLE);
			if (remark != null && !remark.equals("")) {
				llRemark.setVisibility(View.VISIBLE);
				etRemark.setText(remark);
				etRemark.setEnabled(false);
				etRemark.setFocusable(false);
				etRemark.setClickable(false);
			}
			break;
		}
	}

	// 商家已确认
	private void confirmedUI() {
		// Reached at load or after cofirmLongRent succeeds; shows the editable bike code field so
		// that readyLongRent can send it.
		llBike.setVisibility(View.VISIBLE);
		tvBikecode.setVisibility(View.GONE);
		llBikecode.setVisibility(View.VISIBLE);
		llRemark.setVisibility(View.VISIBLE);
		tvAppstatus.setText("订单申请已确认，等待商家备车");
		if (remark != null && !remark.equals("")) {
			etRemark.setText(remark);
			etRemark.setSelection(remark.length());
		}
		btnConfirm.setText("备车完成");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful scan started with BIKE_CODE is handled, so a cancelled scan leaves the
		// field unchanged.
		if (resultCode == RESULT_OK && requestCode == BIKE_CODE) {
			// 取车辆编号
			Bundle bundle = data.getExtras();
			String result = bundle.getString("result");
			String tmpUrl = "http://app.rental.example/static/download/index.html?";
			// A fixed URL prefix is removed from the scanned text and the rest becomes the bike
			// code; for example, the prefix followed by "12345" yields "12345", and text without
			// the prefix is used whole.
			result = result.replace(tmpUrl, "");// 截取到车ID
			bikecode = result;
			etBikecode.setText(bikecode);
			etBikecode.setSelection(bikecode.length());
		}
	}

	/**
	 * Request code that ties the scan started in onClick to its result in onActivityResult.
	 */
	static final int BIKE_CODE = 1;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {// 取消申请
			DialogUtil.showNoticeDialog("是否取消该长租申请？", this, new DialogUtil.NoticeCallBack() {
				@Override
				public void confirm() {
					cancelApply();
				}

				@Override
				public void cancel() {

				}
			});
		} else if (v.getId() == R.id.btn_confirm) {// 确认申请/重新备车
			// The action depends on applystatus, which the handlers advance after success, so
			// repeated taps take the next step: WAIT confirms the application, while CONFIRM or
			// READY submits the bike as ready.
			if (applystatus.equals("WAIT")) {
				DialogUtil.showNoticeDialog("是否确认该长租申请？", this, new DialogUtil.NoticeCallBack() {
					@Override
					public void confirm() {
						cofirmLongRent();
					}

					@Override
					public void cancel() {

					}
				});
			} else if (applystatus.equals("CONFIRM") || applystatus.equals("READY")) {
				etBikecode.getText();
				DialogUtil.showNoticeDialog("确认该车辆已准备好？", this, new DialogUtil.NoticeCallBack() {
					@Override
					public void confirm() {
						readyLongRent();
					}

					@Override
					public void cancel() {

					}
				});
			}
		} else if (v.getId() == R.id.ll_member) {
			DialogUtil.showNoticeDialog("是否联系该用户?", this, new DialogUtil.NoticeCallBack() {

				@Override
				public void confirm() {
					// ACTION_DIAL only opens the dialer with the number filled in; it does not
					// place the call.
					String mobile = "tel:" + membername;
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(mobile));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}

				@Override
				public void cancel() {

				}
			});
		} else if (v.getId() == R.id.tv_scan_bike_code) {
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, BIKE_CODE);
		}
	}

	// 取消申请
	private void cancelApply() {
		// Without a network the request is skipped and only a toast is shown.
		if (!NetUtil.hasNet(this)) {
			Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
			return;
		} else {
			RequestParams params = new RequestParams("https://app.rental.example/android/appcustomer/longrent/cancelLongrent.json");
			params.addBodyParameter("applyid", applyid);
			final String remarks = etRemark.getText().toString().trim();
			// The remark is sent only when it is non-empty after trimming.
			if (!remarks.equals("")) {
				params.addBodyParameter("remark", remarks);
			}
			doHttp(params, new NetUtil.CallBack() {
				@Override
				public void onResponse(String result) {
					try {
						JSONObject data = new JSONObject(result);
						// A status other than "1" or "0" matches no case and does nothing; a
						// response that is not JSON or has no status is caught and only printed.
						switch (data.getString("status")) {
						case "1": // 成功
							Toast.makeText(LongRentDetailActivity.this, "已取消该申请", Toast.LENGTH_SHORT).show();
							// The stored remark is updated before cancelledUI, because cancelledUI
							// reads it to fill the read-only remark.
							LongRentDetailActivity.this.remark = remarks;
							cancelledUI();
							break;

						case "0": // 失败
							String errorcode = data.optString("errorcode");
							// On this error code quickLogin is tried; if it succeeds, the whole
							// cancel is reissued by calling cancelApply again, otherwise reLogin
							// is called. Any other failure shows the server's msg.
							if (errorcode.equals("60001")) {
								quickLogin(new QuickLoadCallBack() {
									@Override
									public void doSomeThing(Boolean result) {
										if (result) {
											cancelApply();
										} else {
											reLogin(LongRentDetailActivity.this);
										}
									}
								});
							} else {
								String msg = data.optString("msg");
								Toast.makeText(LongRentDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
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

	// 确认长租申请
	private void cofirmLongRent() {
		if (!NetUtil.hasNet(this)) {
			Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
			return;
		} else {
			RequestParams params = new RequestParams("https://app.rental.example/android/appcustomer/longrent/confirmLongrent.json");
			params.addBodyParameter("applyid", applyid);
			final String remarks = etRemark.getText().toString().trim();
			if (!remarks.equals("")) {
				params.addBodyParameter("remark", remarks);
			}
			doHttp(params, new NetUtil.CallBack() {
				@Override
				public void onResponse(String result) {
					try {
						JSONObject data = new JSONObject(result);
						switch (data.getString("status")) {
						case "1": // 成功
							Toast.makeText(LongRentDetailActivity.this, "已确认该申请，请尽快准备车辆", Toast.LENGTH_SHORT).show();
							// Setting CONFIRM makes the next confirm-button tap go to
							// readyLongRent.
							applystatus = "CONFIRM";
							LongRentDetailActivity.this.remark = remarks;
							confirmedUI();
							break;

						case "0": // 失败
							String errorcode = data.optString("errorcode");
							// Same retry pattern as in cancelApply: a successful quickLogin
							// re-runs cofirmLongRent from the start, including the network check
							// and reading the current remark.
							if (errorcode.equals("60001")) {
								quickLogin(new QuickLoadCallBack() {
									@Override
									public void doSomeThing(Boolean result) {
										if (result) {
											cofirmLongRent();
										} else {
											reLogin(LongRentDetailActivity.this);
										}
									}
								});
							} else {
								String msg = data.optString("msg");
								Toast.makeText(LongRentDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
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

	// 确认已备车
	private void readyLongRent() {
		if (!NetUtil.hasNet(this)) {
			Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
			return;
		} else {
			RequestParams params = new RequestParams("https://app.rental.example/android/appcustomer/longrent/readyLongrent.json");
			params.addBodyParameter("applyid", applyid);
			final String bikcod = etBikecode.getText().toString().trim();
			// The bike code is always sent, even when empty, unlike the optional remark.
			params.addBodyParameter("bikecode", bikcod);
			final String remarks = etRemark.getText().toString().trim();
			if (!remarks.equals("")) {
				params.addBodyParameter("remark", remarks);
			}
			doHttp(params, new NetUtil.CallBack() {
				@Override
				public void onResponse(String result) {
					try {
						JSONObject data = new JSONObject(result);
						switch (data.getString("status")) {
						case "1": // 成功
							Toast.makeText(LongRentDetailActivity.this, "备车完成，等待用户取车", Toast.LENGTH_SHORT).show();
							// bikecode and remark are set before readyOrFinishUI(0) because that
							// method reads both; applystatus then becomes READY, so another tap
							// re-submits the bike.
							bikecode = bikcod;
							remark = remarks;
							readyOrFinishUI(0);
							applystatus = "READY";
							break;

						case "0": // 失败
							String errorcode = data.optString("errorcode");
							// A successful quickLogin re-runs readyLongRent, which re-reads both
							// fields, so edits made in the meantime are what get sent.
							if (errorcode.equals("60001")) {
								quickLogin(new QuickLoadCallBack() {
									@Override
									public void doSomeThing(Boolean result) {
										if (result) {
											readyLongRent();
										} else {
											reLogin(LongRentDetailActivity.this);
										}
									}
								});
							} else {
								String msg = data.optString("msg");
								Toast.makeText(LongRentDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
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
}
