// Stand-in for OnFailureListener of the Huawei tasks library.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
