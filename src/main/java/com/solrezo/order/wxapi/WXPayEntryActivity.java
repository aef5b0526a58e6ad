package com.solrezo.order.wxapi;

/**
 * Where WeChat hands back the answer to a payment; see WXEntryActivity.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
