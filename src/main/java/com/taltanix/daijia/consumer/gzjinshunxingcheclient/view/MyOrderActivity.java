/*
 * Screen whose onRefresh rebuilds the same screen in place through recreate.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.view;

public class MyOrderActivity extends BaseActivity {
    /**
     * 订单被取消时重新加载本界面
     */
    public void onRefresh() {
        recreate();
    }
}
