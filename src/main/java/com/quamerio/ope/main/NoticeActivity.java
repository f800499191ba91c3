/*
 * Lists notices page by page in an XListView, reloading page 1 on every resume and after a
 * successful delete, and appending later pages on pull-up. Pull gestures wait one second and then
 * post messages to handler, which calls getNotice and stops the list's indicators. getNotice posts
 * the parsed rows back as REFUSH_OR_ADD, and there the shared page field decides between replacing
 * and appending. Tapping an item offers details in NoticeDetailActivity or a confirmed
 * deleteNotice. Both requests repeat after quickLogin succeeds when the server answers status "0"
 * with errorcode "60001", and call reLogin otherwise.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.NoticeAdapter;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 公告列表
 */
public class NoticeActivity extends BaseActivity implements XListView.IXListViewListener {
    private SearchView svNotice;
    private TextView addNotice;
    private XListView mListView;
    private NoticeAdapter adapter;
    /**
     * Page number currently shown; 1 means the list holds only the first page. It is read again
     * when rows arrive, so this field, not the requested pageNo, picks refresh versus append.
     */
    private int page = 1;
    private final int REQUESTCODE = 100;
    /**
     * Rows of the most recent response only; each successful load replaces it before REFUSH_OR_ADD
     * hands it to the adapter.
     */
    private ArrayList<JSONObject> noticeList = new ArrayList<>();
    private final int REFASH_DATA = 2;
    private final int ADD_DATA = 3;
    private final int REFUSH_OR_ADD = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        initView();
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, since the handler is created while the activity is
            // constructed.
            switch (msg.what) {
                case REFASH_DATA:
                    page = 1;
                    getNotice(page);
                    // onLoad runs right after the request is started, not when it completes, so
                    // the pull indicators stop before the rows arrive.
                    onLoad();
                    break;
                case ADD_DATA:
                    getNotice(page);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // Example: after onLoadMore has raised page to 2, the ten rows for page 2 are
                    // appended; at page 1 they replace the list.
                    if (page == 1) {
                        adapter.refresh(noticeList);
                    } else {
                        adapter.addData(noticeList);
                    }
                    break;
            }
        }
    };

    private void initView() {
        // Must run before the next line, because the overridden initToolbar is what assigns
        // svNotice.
        initToolbar(true, "公告列表", "");
        addNotice = (TextView) findViewById(R.id.tv_edit_notice);
        // The search view and the add-notice link are both hidden, so the list is the only
        // interactive part.
        svNotice.setVisibility(View.GONE);
        setRecyclerView();
        addNotice.setVisibility(View.GONE);
        addNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NoticeActivity.this, AddNoticeActivity.class));
            }
        });
    }

    @Override
    protected void initToolbar(boolean isGoBack, String title, String secondTitle) {
        super.initToolbar(isGoBack, title, secondTitle);
        svNotice = (SearchView) findViewById(R.id.sv_notice);
        svNotice.setIconifiedByDefault(true);
        svNotice.setSubmitButtonEnabled(false);
        svNotice.setQueryHint("");
        // 设置搜索文本监听
        svNotice.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit clears the adapter's data for any query; a non-empty query also refreshes
                // the view, while an empty one only shows a toast. Returning false lets SearchView
                // apply its default submit handling.
                adapter.getData().clear();
                if (!TextUtils.isEmpty(query)) {
                    adapter.getData().clear();
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(NoticeActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true marks text changes as handled, so typing triggers nothing.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from page 1 each time the screen comes to the foreground, including the first
        // start and returns from the detail or add screens.
        handler.sendEmptyMessage(REFASH_DATA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setRecyclerView() {
        mListView = (XListView) findViewById(R.id.customer_list);
        mListView.setPullLoadEnable(true);
        // Starts with an empty list; setRecyclerViewData also creates the adapter that the handler
        // and item clicks rely on, so it must run before the first REFUSH_OR_ADD.
        setRecyclerViewData(new ArrayList<JSONObject>());

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NoticeActivity.this);
                builder.setTitle("选择操作");
                String[] items = new String[]{"查看详情", "删除公告"};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list position is shifted down by one before indexing the adapter's
                        // data, so position 1 maps to the first notice; the lookup happens when an
                        // option is chosen.
                        final JSONObject jsonObject = adapter.getData().get(position - 1);
                        switch (which) {
                            case 0: {
                                Intent intent = new Intent(NoticeActivity.this, NoticeDetailActivity.class);
                                // Passes the four fields NoticeDetailActivity reads; optString
                                // turns a missing field into an empty string.
                                intent.putExtra("title", jsonObject.optString("title"));
                                intent.putExtra("content", jsonObject.optString("content"));
                                intent.putExtra("effecttime", jsonObject.optString("effecttime"));
                                intent.putExtra("expiredtime", jsonObject.optString("expiredtime"));
                                startActivity(intent);
                                break;
                            }
                            case 1: {
                                DialogUtil.showNoticeDialog("确定该公告吗?", NoticeActivity.this, new DialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                        // Runs only after the confirm button of the notice dialog.
                                        deleteNotice(jsonObject.optString("noticeid"));
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                });
                                break;
                            }
                        }
                    }
                });
                builder.show();
            }
        });
    }

    private void setRecyclerViewData(ArrayList<JSONObject> listData) {
        adapter = null;
        adapter = new NoticeAdapter();
        adapter.setData(listData);
        mListView.setAdapter(adapter);
        // Registers this activity for onRefresh and onLoadMore.
        mListView.setXListViewListener(this);
    }

    @Override
    public void onRefresh() {
        // Both pull callbacks wait one second before posting; onRefresh resets page to 1 here and
        // again in the REFASH_DATA handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                handler.sendEmptyMessage(REFASH_DATA);
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // page is raised here, for example from 1 to 2, and ADD_DATA then requests that
                // page.
                page++;
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
    }

    /**
     * 加载公告信息
     */
    private void getNotice(final int pageNo) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(NoticeActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://server.example/android/appcustomer/customernotice/queryNotice.json");
        // Sent as text, so pageNo 3 becomes "3".
        params.addBodyParameter("page", pageNo + "");
        // 每页多少条数据
        params.addBodyParameter("pageSize", "10");
        DialogUtil.showProgressDialog(this, "加载公告信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                // The progress dialog is dismissed before parsing, so it closes even when parsing
                // fails.
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject obj = new JSONObject(json);
                    // getString throws JSONException when status is missing; the catch only prints
                    // it, and statuses other than "0" and "1" are ignored.
                    switch (obj.getString("status")) {
                        case "0":
                            // errorcode "60001" leads to quickLogin; on success the same pageNo is
                            // requested again, otherwise reLogin is called.
                            if (obj.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            getNotice(pageNo);
                                        } else {
                                            reLogin(NoticeActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = obj.optString("msg");
                                Toast.makeText(NoticeActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1":
                            JSONObject result = obj.optJSONObject("result");
                            // Parses result.rows into JSONObjects; getJSONArray throws
                            // JSONException when rows is missing.
                            noticeList = FormatUtil.jsonArrayToArrayListJSONObject(result.getJSONArray("rows"));
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 删除公告
     */
    private void deleteNotice(final String noticeid) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(NoticeActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://server.example/android/appcustomer/customernotice/deleteNotice.json");
        params.addBodyParameter("noticeid", noticeid);
        DialogUtil.showProgressDialog(this, "删除公告信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject obj = new JSONObject(json);
                    switch (obj.getString("status")) {
                        case "0":
                            if (obj.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            // Retries the same noticeid after a successful quick
                                            // login.
                                            deleteNotice(noticeid);
                                        } else {
                                            reLogin(NoticeActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = obj.optString("msg");
                                Toast.makeText(NoticeActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1":
                            // A successful delete reloads from page 1 rather than removing the row
                            // locally.
                            handler.sendEmptyMessage(REFASH_DATA);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
