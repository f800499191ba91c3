/*
 * Keeps one static QuickLoadCallBack and hands it a success flag; setCallBack must run before
 * doCallBackMethod.
 */
package com.quamerio.ope.callback;

public class CallBackUtils {

    private static QuickLoadCallBack mCallBack;

    public static void setCallBack(QuickLoadCallBack callBack){
        mCallBack = callBack;
    }

    public static void doCallBackMethod(Boolean isSuccess){
        mCallBack.doSomeThing(isSuccess);
    }
}
