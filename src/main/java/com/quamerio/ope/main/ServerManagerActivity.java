/*
 * Shows a pull-to-refresh, paged list of maintenance staff accounts fetched over HTTP, and lets
 * the user add an account or delete one. Every UI action goes through the activity's Handler by
 * message code: a message calls getServer, and when the response arrives it sends REFUSH_OR_ADD
 * back, which fills the adapter. The shared page field decides what happens to the result: page 1
 * replaces the adapter's rows and higher pages are appended. Add and delete requests end in
 * onRefresh, which resets page to 1 and reloads the list.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.ServerManagerAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class ServerManagerActivity extends BaseActivity implements XListView.IXListViewListener {
    /**
     * Holds the tapped list position so the action dialog's callback, which runs later, can still
     * find the row.
     */
    int posit;
    private String username = "";
    /**
     * Page number for the next getServer call; onRefresh resets it to 1 and onLoadMore increments
     * it, and REFUSH_OR_ADD reads it to choose between replace and append.
     */
    private int page = 1;
    private XListView server_list;
    /**
     * Holds only the rows of the most recently fetched page, not the whole list; each successful
     * getServer response replaces it.
     */
    private ArrayList<JSONObject> serverList = new ArrayList<JSONObject>();
    private FloatingActionButton fab;
    private ServerManagerAdapter adapter;
    private final int GET_SERVER = 1;
    private final int ADD_SERVER = 2;
    private final int DELETE_SERVER = 3;
    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_SERVER:
                    getServer(page);
                    break;
                case ADD_SERVER:
                    addServerDialog();
                    break;
                case REFASH_DATA:
                    getServer(page);
                    onLoad();
                    break;
                case ADD_DATA:
                    getServer(page);
                    onLoad();
                    break;
                // Example: after two onLoadMore calls page is 3, so the fetched 40-row page is
                // appended with addData; after onRefresh page is 1 and the adapter's rows are
                // replaced.
                case REFUSH_OR_ADD:
                    if (page == 1) {
                        adapter.refresh(serverList);
                    } else {
                        adapter.addData(serverList);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_manager);
        // initView must run first because it assigns fab and adapter, which initListener and the
        // REFUSH_OR_ADD case use.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        initToolbar(true, "维修管理", "");
        fab = (FloatingActionButton) findViewById(R.id.fab);
        setRefresh();
    }

    private void initData() {
        handler.sendEmptyMessage(GET_SERVER);
    }


    private void initListener() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(ADD_SERVER);
            }
        });
    }

    private void setRefresh() {
        server_list = (XListView) findViewById(R.id.server_list);
        server_list.setPullLoadEnable(true);
        // Starts with an empty adapter; later rows arrive through adapter.refresh or addData
        // rather than by rebuilding the adapter.
        setRecyclerView(new ArrayList<JSONObject>());
        server_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                posit = position;
                AlertDialog.Builder builder = new AlertDialog.Builder(ServerManagerActivity.this);
                builder.setTitle("选择操作");
                String[] strings = {"更换电池", "连接记录"};
                builder.setItems(strings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i;
                        switch (which) {
                            case 0:
                                i = new Intent(ServerManagerActivity.this, ChangeBettaryInfoActivity.class);
                                // The adapter index is the list position minus one, so position 1
                                // maps to the first data row; the same offset is used for the
                                // long-click handler below.
                                i.putExtra("username", adapter.getData().get(posit - 1).optString("username"));
                                startActivity(i);
                                break;
                            case 1:
                                i = new Intent(ServerManagerActivity.this, OperationRecordActivity.class);
                                i.putExtra("username", adapter.getData().get(posit - 1).optString("username"));
                                startActivity(i);
                                break;
                        }
                    }
                });
                builder.show();
            }
        });
        server_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is captured as final so the confirm callback can read its userid after
                // the dialog closes.
                final JSONObject jsonObject = adapter.getData().get(position - 1);
                DialogUtil.showNoticeDialog("是否删除维修人员:" + jsonObject.optString("truename") + "?", ServerManagerActivity.this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        delServer(jsonObject.optString("userid"));
                    }

                    @Override
                    public void cancel() {

                    }
                });
                // Returning true marks the long press as consumed, so the item-click dialog does
                // not also open.
                return true;
            }
        });
    }

    private void setRecyclerView(ArrayList<JSONObject> data) {
        adapter = null;
        // Registers this activity as the XListView listener, so pull gestures call onRefresh and
        // onLoadMore.
        adapter = new ServerManagerAdapter(ServerManagerActivity.this, data);
        server_list.setAdapter(adapter);
        server_list.setXListViewListener(this);
    }


    private void addServerDialog() {
        View v = LayoutInflater.from(ServerManagerActivity.this).inflate(R.layout.dialog_add_server, null);
        final EditText etName = ((EditText) v.findViewById(R.id.et_name));
        final EditText et_truename = ((EditText) v.findViewById(R.id.et_truename));
        final EditText etPassword = ((EditText) v.findViewById(R.id.et_password));
        final EditText et_tel = (EditText) v.findViewById(R.id.et_tel);
        new AlertDialog.Builder(this)
                .setTitle("添加维修人员账号")
                .setView(v)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String trueName = et_truename.getText().toString().trim();
                        String tel = et_tel.getText().toString().trim();
                        // Both fields are trimmed first, so input made only of spaces counts as
                        // empty and is rejected.
                        if (trueName.equals("") || tel.equals("")) {
                            Toast.makeText(ServerManagerActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Checks only the length. Example: "1380013800" has 10 characters and is
                        // rejected with a toast, while any 11-character string passes.
                        if (tel.length() != 11) {
                            Toast.makeText(ServerManagerActivity.this, "请输入11位有效号码", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The first two arguments are empty strings, and addServer sends only
                        // rolecode, truename and tel, so the name and password fields in the
                        // layout are never read.
                        addServer("", "", trueName, tel);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(false).show();
    }

    private void addServer(String userName, String password, String trueName, String tel) {
        // With no network the method returns before the progress dialog is shown, so no dismissal
        // is needed.
        if (NetUtil.hasNet(this) != true) {
            Toast.makeText(ServerManagerActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://api.example/android/appcustomer/user/addUser.json");
        params.addBodyParameter("rolecode", "WXRY");//维修人员
        params.addBodyParameter("truename", trueName);
        params.addBodyParameter("tel", tel);
        // The progress dialog is dismissed only inside onResponse, at the start of the callback.
        DialogUtil.showProgressDialog(this, "添加维修人员中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i("注册维修人员", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.getString("status")) {
                        case "1":
                            Toast.makeText(ServerManagerActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                            // A successful add reloads the list from page 1 after onRefresh's
                            // one-second delay.
                            onRefresh();
                            break;
                        case "0":
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(ServerManagerActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests one page of accounts. The success path hands the rows to the Handler instead of
     * touching the adapter here, and a session error triggers a login retry for the same page.
     */
    private void getServer(final int pageNumber) {
        if (NetUtil.hasNet(this) != true) {
            Toast.makeText(ServerManagerActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://api.example/android/appcustomer/user/queryUser.json");
        // Each request asks for a fixed page size of 40.
        params.addBodyParameter("page", pageNumber + "");
        params.addBodyParameter("pageSize", "40");
        DialogUtil.showProgressDialog(ServerManagerActivity.this, "查询维修人员中");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i("查询维修人员", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.getString("status")) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            // The rows replace serverList; whether they replace or extend the
                            // displayed list depends on page when REFUSH_OR_ADD is handled.
                            serverList = FormatUtil.jsonArrayToArrayListJSONObject(result.getJSONArray("rows"));
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0":
                            // Only errorcode "60001" is handled: quickLogin runs and, on success,
                            // the same pageNumber is requested again, otherwise reLogin is called.
                            // Any other status-0 response changes nothing.
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isLoadSuccess) {
                                        if (isLoadSuccess == true) {
                                            getServer(pageNumber);
                                        } else {
                                            reLogin(ServerManagerActivity.this);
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
     * 删除服务人员
     */
    private void delServer(final String userid) {
        // Follows the same pattern as getServer: a network check, a request, then on errorcode
        // "60001" a quickLogin followed by a retry with the same userid.
        if (NetUtil.hasNet(this) != true) {
            Toast.makeText(ServerManagerActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://api.example/android/appcustomer/user/deleteUser.json");
        params.addBodyParameter("userid", userid + "");
        DialogUtil.showProgressDialog(ServerManagerActivity.this, "删除中");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.getString("status")) {
                        case "1":
                            // Success does not remove the row locally; the list is rebuilt by
                            // reloading from page 1.
                            onRefresh();
                            break;
                        case "0":
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isLoadSuccess) {
                                        if (isLoadSuccess == true) {
                                            delServer(userid);
                                        } else {
                                            reLogin(ServerManagerActivity.this);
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
     * 刷新事件
     */
    @Override
    public void onRefresh() {
        // After a one-second delay the runnable resets page to 1 and then sends REFASH_DATA. The
        // reset happens inside the runnable, so the handled message always sees page 1.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                handler.sendEmptyMessage(REFASH_DATA);
            }
        }, 1000);
    }

    /**
     * 加载更多事件
     */
    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: page 1 becomes 2, ADD_DATA calls getServer(2), and the response is
                // appended because page is no longer 1.
                page += 1;
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    private void onLoad() {
        // Called directly after getServer issues its request, so the refresh and load-more
        // indicators stop before the response arrives; the progress dialog is what remains visible
        // until then.
        server_list.stopRefresh();
        server_list.stopLoadMore();
        server_list.setRefreshTime("刚刚");
    }
}
