/*
 * Single-method callback that receives whether a step such as quickLogin succeeded.
 */
package com.quamerio.ope.callback;

public interface QuickLoadCallBack {
        void doSomeThing(Boolean isSuccess);
}
