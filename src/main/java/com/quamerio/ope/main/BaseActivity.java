/*
 * Common base for the app's screens: it locks portrait orientation, registers each screen with the
 * application object and opens the shared preferences that store username, token, rolecode and
 * roleType. Subclasses call initToolbar after setContentView and send requests through doHttp.
 * When the server rejects a token, they use quickLogin to refresh it from the stored username,
 * falling back to reLogin, which clears the stored login and closes the screen. update fetches
 * version data and offers a download dialog when UpdateUtil reports a newer version.
 */
package com.quamerio.ope.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.AppUtil;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.util.UpdateUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * 共享用户信息
     */
    protected SharedPreferences sp;
    /**
     * Created once in onCreate and shared by quickLogin and reLogin, which each call apply after
     * writing.
     */
    protected SharedPreferences.Editor editor;
    protected String token = "";


    /**
     * 标题栏
     */
    protected Toolbar toolbar;
    protected TextView tv_toolbar;
    protected String username = "";
    /**
     * Stays -1 until getRoleTypes or getRoleType maps a role code; quickLogin saves it to
     * preferences as text.
     */
    protected int roleType=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass runs this, so all screens built on this class stay portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //get Application
        MyApplication application = MyApplication.getApp();

        //add activity
        application.addActivity(this);

        sp = application.getSp();
        editor = sp.edit();
        editor.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Case-insensitive mapping of six role codes to 0 through 5. Anything else, including the
     * empty string optString returns for a missing code, gives -1. The result is both stored in
     * roleType and returned, so lower-case gly also yields 1.
     */
    protected int getRoleTypes(String rolecode){
        if(rolecode.equalsIgnoreCase("CJGLY")){
            //超级管理员
            roleType = 0;
        }else if(rolecode.equalsIgnoreCase("GLY")){
            //管理员
            roleType = 1;
        }else if(rolecode.equalsIgnoreCase("WXRY")){
            //维修人员
            roleType = 2;
        }else if(rolecode.equalsIgnoreCase("LCY")){
            //路巡员
            roleType = 3;
        }else if(rolecode.equalsIgnoreCase("YY")){
            //运营
            roleType = 4;
        }else if(rolecode.equalsIgnoreCase("GCZ")){
            //工程子
            roleType = 5;
        }else {
            roleType = -1;
        }
        return roleType;
    }

    /**
     * Same mapping as getRoleTypes, but matched case-sensitively by a string switch and with no
     * return value, so gly gives -1 here; a null code throws before any case is tried.
     */
    protected void getRoleType(String rolecode){
        switch (rolecode) {
            case "CJGLY":
                roleType = 0;
                break;
            case "GLY":
                //管理员
                roleType = 1;
                break;
            case "WXRY":
                //维修人员
                roleType = 2;
                break;
            case "LCY":
                //路巡员
                roleType = 3;
                break;
            case "YY":
                //运营
                roleType = 4;
                break;
            case "GCZ":
                //工程子
                roleType = 5;
                break;
            default:
                roleType = -1;
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any progress dialog a subclass opened, so a dialog left by an unfinished request
        // does not stay on screen once this activity pauses.
        DialogUtil.dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * http请求
     */
    public void doHttp(RequestParams params, NetUtil.CallBack callBack){
        if(NetUtil.hasNet(this)){
            NetUtil.doXutilsHttp(this,params,callBack);
        }
    }

    /**
     * isNew decides whether a toast confirms that no newer version exists; nothing is requested
     * when offline or when the application's update flag is false.
     */
    protected void update(final boolean isNew){

        //判断网络状态
        if(!NetUtil.hasNet(this)){
            return;
        }

        if(!MyApplication.getApp().getUpdateState()){
            return;
        }

        RequestParams params = new RequestParams("https://app.bikeops.example/android/appcustomer/open/version.json");
        // Sends the installed version code as text, e.g. code 12 is sent as "12".
        params.addBodyParameter("version",""+AppUtil.getVersionCode(this));

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("升级信息",response);
                try{
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");

                    switch (status){
                        case "0":
                            String msg = jsonObject.optString("msg");
                            Toast.makeText(BaseActivity.this,msg,Toast.LENGTH_SHORT).show();
                            break;


                        case "1":

                            JSONObject version = jsonObject.optJSONObject("result").optJSONObject("version");

                            String version_new = version.optString("version");
                            String least = version.optString("least");
                            String description = version.optString("description");
                            String path = version.optString("url");
                            //判断是否有新版本
                            if(!TextUtils.isEmpty(version_new)){
                                final UpdateUtil manager = new UpdateUtil(BaseActivity.this);

                                // Only when UpdateUtil.isUpdate returns true for the offered
                                // version does the dialog open, showing the server's description.
                                if(manager.isUpdate(version_new)){
                                    DialogUtil.showNoticeDialog("软件更新", description, BaseActivity.this, new DialogUtil.NoticeCallBack() {
                                        @Override
                                        public void confirm() {
                                            manager.downloadApk(path);
                                        }

                                        @Override
                                        public void cancel() {
                                            // Declining closes this screen when isUpdate also
                                            // returns true for the least field; otherwise the
                                            // dialog just closes.
                                            if(manager.isUpdate(least)){
                                                BaseActivity.this.finish();
                                            }
                                        }
                                    });

                                }else {
                                    if(isNew){
                                        Toast.makeText(BaseActivity .this,"已经是最新版本,版本号：" +
                                                AppUtil.getVersionName(BaseActivity.this),Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            break;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * showBack 是否显示返回键
     * title 标题的内容
     * subTitle 子标题的内容
     * @param showBack
     * @param title
     * @param subTitle
     */
    protected void initToolbar(boolean showBack, String title, String subTitle){
        // Needs views with the ids toolbar and tv_toolbar in the current layout, so it must run
        // after setContentView; subTitle goes into the separate text view, not the toolbar's own
        // subtitle.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tv_toolbar = (TextView) findViewById(R.id.tv_toolbar);
        tv_toolbar.setText(subTitle);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(getResources().getColor(R.color.icons));
        setSupportActionBar(toolbar);
        if(showBack){
            toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white);
            //设置导航按钮点击监听器
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.this.finish();
                }
            });
        }
    }

    /**
     * 快速登录
     */
    public void quickLogin(final QuickLoadCallBack cb){
        RequestParams params = new RequestParams("https://app.bikeops.example/android/appcustomer/user/quickLogin.json");
        params.addBodyParameter("tel",sp.getString("username", ""));
        params.addBodyParameter("token",sp.getString("token",""));

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.optString("status")){
                        case "0":
                            cb.doSomeThing(false);
                            break;
                        case "1":
                            // getJSONObject and getString throw if result, user or token is
                            // missing, which ends in the catch and reports false.
                            JSONObject result = jsonObject.getJSONObject("result");
                            //获取用户信息
                            JSONObject user = result.getJSONObject("user");
                            //角色代码
                            String rolecode = user.optString("rolecode");
                            roleType = getRoleTypes(rolecode);
                            // This local token shadows the field, so only the preferences receive
                            // the new value.
                            String token = user.getString("token");
                            editor.putString("rolecode",rolecode);
                            // Saved as text, e.g. code GLY is stored as the string 1; reLogin
                            // resets it to empty.
                            editor.putString("roleType",roleType+"");
                            editor.putString("token",token);
                            editor.apply();
                            cb.doSomeThing(true);
                            break;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    cb.doSomeThing(false);
                }
            }
        });
    }

    /**
     * 提示重新登录
     */
    protected void reLogin(Context context){
        DialogUtil.showNoticeDialog("请登录账户",context,new DialogUtil.NoticeCallBack() {
            @Override
            public void confirm() {
                editor.putString("username", "");
                editor.putString("token", "");
                editor.putString("rolecode","");
                editor.putString("roleType","");
                editor.apply();

                Intent intent = new Intent(context,QuickLoginActivity.class);
                startActivity(intent);
                finish();
            }
            @Override
            public void cancel() {
                editor.putString("username", "");
                editor.putString("token", "");
                editor.putString("rolecode","");
                editor.putString("roleType","");
                editor.apply();
                finish();
            }
        });
    }
}
