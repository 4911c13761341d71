// Stand-in for OnSuccessListener of the Huawei tasks library.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
