/*
 * Shows one notice's title, content, start time and end time, all taken from the Intent extras
 * that NoticeActivity sets; initView binds the views before iniData fills them.
 */
package com.quamerio.ope.main;

import android.os.Bundle;
import android.widget.TextView;

import com.quamerio.ope.R;

/**
 * 公告详情
 */
public class NoticeDetailActivity extends BaseActivity {

    protected TextView tvTitle;
    protected TextView tvContent;
    protected TextView tvStartTime;
    protected TextView tvEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_notice_detail);
        initView();
        iniData();
    }

    /**
     * 初始化View
     */
    private void initView() {
        initToolbar(true, "公告详情", "");
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvContent = (TextView) findViewById(R.id.tv_content);
        tvStartTime = (TextView) findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_end_time);
    }

    /**
     * 加载数据
     */
    private void iniData() {
        // A missing extra yields null; title and content then show empty, while string
        // concatenation makes the time lines end in "null".
        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");
        String startTime = getIntent().getStringExtra("effecttime");
        String endTime = getIntent().getStringExtra("expiredtime");
        tvTitle.setText(title);
        tvContent.setText(content);
        tvStartTime.setText("起始时间：" + startTime);
        tvEndTime.setText("终止时间：" + endTime);
    }
}
