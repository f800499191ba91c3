/*
 * Reuses OperationRecordActivity's screen. The constructor swaps in the battery-change endpoint so
 * that it is in place before any of the parent's lifecycle code runs.
 */
package com.quamerio.ope.main;

import android.os.Bundle;

/**
 * 维修人员某一天的换电记录：与操作记录同样按人和日期查询
 */
public class ChangeBettaryInfoActivity extends OperationRecordActivity {

    public ChangeBettaryInfoActivity() {
        url = "https://app.example/android/appcustomer/bike/queryChangeBattery.json";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar(true, "换电记录", "");
    }
}
