/*
 * Screen with only BaseActivity's behaviour; order-accepted pushes open it.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.view;

public class OrderDetailRunning extends BaseActivity {
}
