/*
 * Stand-in for xUtils3's request callback.
 */
package org.xutils.common;

public interface Callback {

    /**
     * Lacks xUtils3's onCancelled and onFinished.
     */
    interface CommonCallback<ResultType> extends Callback {
        void onSuccess(ResultType result);

        void onError(Throwable ex, boolean isOnCallback);
    }
}
