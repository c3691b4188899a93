/*
 * Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask): a billing service, not rebuilt. The
 * payment check stays in force: every payment answers unpaid (resultStatus 6001). Only tests may
 * change resultStatus, by reflection, to "9000" (paid).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String resultStatus = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Answers in Alipay's form: resultStatus={...};memo={...};result={}. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        String status = resultStatus;
        String memo = "9000".equals(status) ? "支付成功" : "支付未完成";
        return "resultStatus={" + status + "};memo={" + memo + "};result={}";
    }
}
