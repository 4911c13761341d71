// Stand-in for Result of the Huawei Mobile Services core SDK.
package com.huawei.hms.support.api.client;

public abstract class Result {
    private final Status status = new Status();

    public Status getStatus() {
        return status;
    }
}
