/*
 * Fetches a list of feedback contacts from a server and shows them in a vertical list whose items
 * offer to dial a number. onCreate and each pull-to-refresh post GET_SUGGESTIONS to the handler,
 * which calls getSuggestions. A response with code "ss" rebuilds the adapter from its "list"
 * array. Tapping an item asks for confirmation and then opens the phone dialer.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.SuggestionsAdapter;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class SuggestionsActivity extends BaseActivity {

    private SwipeRefreshLayout srl_suggestions;

    private RecyclerView rv_suggestions;
    private SuggestionsAdapter adapter;

    private static final int GET_SUGGESTIONS = 1;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case GET_SUGGESTIONS:
                    getSuggestions();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_suggestions);

        initView();
        handler.sendEmptyMessage(GET_SUGGESTIONS);
    }

    private void initView(){
        initToolbar(true, "意见反馈", "");
        setRefresh();
        setRecyclerView();
    }

    private void setRefresh(){
        srl_suggestions = (SwipeRefreshLayout) findViewById(R.id.srl_suggestions);
        //刷新数据；
        srl_suggestions.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once, not when the response arrives; the fetch itself
                // is only queued.
                srl_suggestions.setRefreshing(false);
                handler.sendEmptyMessage(GET_SUGGESTIONS);
            }
        });

    }

    private void setRecyclerView(){
        rv_suggestions = (RecyclerView) findViewById(R.id.rv_suggestions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_suggestions.setLayoutManager(layoutManager);
    }

    private void setRecyclerViewData(ArrayList<JSONObject> list){
        // A new adapter is built for each successful response, so the list shows only the latest
        // data and clicks refer to that list.
        adapter = null;
        adapter = new SuggestionsAdapter(list);
        adapter.setOnItemClickListener(new SuggestionsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JSONObject object) {
                // The dialog names the entry by its "name" field, and confirming uses "username"
                // as the phone number. ACTION_DIAL opens the dialer with the number filled in but
                // does not place the call.
                DialogUtil.showNoticeDialog("是否联系" + object.optString("name") + "?", SuggestionsActivity.this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        Intent phone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + object.optString("username")));
                        phone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(phone);
                    }

                    @Override
                    public void cancel() {

                    }
                });
            }

            @Override
            public void onItemLongClick(JSONObject object) {

            }
        });
        rv_suggestions.setAdapter(adapter);
    }

    private void getSuggestions(){

        RequestParams params = new RequestParams("https://app.example/getSuggestion");

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("意见反馈", response);
                try {
                    JSONObject object = new JSONObject(response);
                    // optString gives an empty string for a missing key, so a response without
                    // code_id falls to the default branch and shows msg in a toast.
                    String state = object.optString("code_id");
                    String msg = object.optString("msg");

                    switch (state) {
                        case "ss":
                            // If "list" is missing or not an array, getJSONArray throws a
                            // JSONException, which is caught below and leaves the previous list on
                            // screen.
                            setRecyclerViewData(FormatUtil.jsonArrayToArrayListJSONObject(object.getJSONArray("list")));

                            break;

                        // Codes e2 and e3 are ignored silently; any other code that is not "ss"
                        // shows the server's msg.
                        case "e2":
                        case "e3":
                            break;

                        default:
                            Toast.makeText(SuggestionsActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }

                } catch (JSONException e) {
                    // Malformed JSON is only printed, and the displayed list stays as it was.
                    e.printStackTrace();
                }
            }
        });

    }
}
