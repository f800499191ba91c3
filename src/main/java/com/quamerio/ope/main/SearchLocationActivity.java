/*
 * Shows the names passed in the CityList extra and narrows them as the user types. Tapping a row
 * returns that name in the custname extra with RESULT_OK. cityList keeps the full list, while the
 * adapter holds a separate copy that the filter clears and refills.
 */
package com.quamerio.ope.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.quamerio.ope.R;

import java.util.ArrayList;

/**
 * 选择加盟商：按名称筛选，选中的名称以custname返回
 */
public class SearchLocationActivity extends BaseActivity {

    private EditText et_search;
    private ListView lv_location;
    private ArrayAdapter<String> adapter;
    private ArrayList<String> cityList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);
        initView();
        initListener();
    }

    private void initView() {
        initToolbar(true, "切换加盟商", "");
        et_search = (EditText) findViewById(R.id.et_search);
        lv_location = (ListView) findViewById(R.id.lv_location);
        cityList = getIntent().getStringArrayListExtra("CityList");
        // The adapter gets its own copy. ArrayAdapter.clear empties the list it was given, and
        // without the copy that would wipe cityList and leave nothing to filter against.
        adapter = new ArrayAdapter<>(this, R.layout.spinner_main_agency, new ArrayList<>(cityList));
        lv_location.setAdapter(adapter);
    }

    private void initListener() {
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.clear();
                for (String name : cityList) {
                    // A case-sensitive substring match on the trimmed text, so clearing the search
                    // shows every name again in its original order.
                    if (name.contains(s.toString().trim())) {
                        adapter.add(name);
                    }
                }
            }
        });
        lv_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // getItem reads from the filtered adapter, so the position refers to the row
                // shown, not to an index in cityList.
                intent.putExtra("custname", adapter.getItem(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
