/*
 * Screen that inflates its layout and shows a toolbar with a fixed title and a back arrow that
 * closes the screen.
 */
package com.quamerio.ope.main;

import android.os.Bundle;

import com.quamerio.ope.R;

public class AccountManagerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manager);
        initData();
        initView();
        initListener();
    }

    private void initView(){
        initToolbar(true,"账户管理","");
    }

    private void initData(){

    }

    private void initListener(){

    }




}
