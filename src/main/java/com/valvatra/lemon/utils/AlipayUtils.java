package com.valvatra.lemon.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

/**
 * Pays an order through the Alipay SDK. The SDK's reply is
 * {@code resultStatus={code};memo={text};result={text}}; only code "9000" means paid.
 */
public class AlipayUtils {
    /** The Alipay status code of a finished payment. */
    private static final String PAID = "9000";

    private Activity activity;

    public AlipayUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks Alipay to pay the order and waits for its answer.
     *
     * @param orderdesc      the order description, used as subject and body
     * @param orderNumber    the order number, used as the merchant's trade number
     * @param orderpaymoney  the amount in yuan
     * @return the SDK's reply text when paid, otherwise "" (never null)
     */
    public String apply(String orderdesc, String orderNumber, String orderpaymoney) {
        String orderInfo = getOrderInfo(orderdesc, orderNumber, orderpaymoney);
        PayTask payTask = new PayTask(activity);
        String result = payTask.pay(orderInfo, true);
        String status = getValue(result, "resultStatus");
        if (PAID.equals(status)) {
            T.showShort(activity, "支付成功");
            return result;
        }
        T.showShort(activity, "支付未完成");
        return "";
    }

    /**
     * The order text handed to the SDK: quoted key=value pairs joined with "&".
     */
    private String getOrderInfo(String desc, String number, String money) {
        String subject = desc == null ? "" : desc;
        return "out_trade_no=\"" + number + "\""
                + "&subject=\"" + subject + "\""
                + "&body=\"" + subject + "\""
                + "&total_fee=\"" + money + "\""
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\"";
    }

    /**
     * The text inside the braces after "key=" in a reply such as "resultStatus={6001};memo={}",
     * or null when the key is absent.
     */
    private static String getValue(String result, String key) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        for (String part : result.split(";")) {
            String item = part.trim();
            if (item.startsWith(key + "={")) {
                int start = key.length() + 2;
                int end = item.lastIndexOf('}');
                return end >= start ? item.substring(start, end) : null;
            }
        }
        return null;
    }
}
