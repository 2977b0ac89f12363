/*
 * Screen with only BaseActivity's behaviour; order-confirmed pushes open it.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.view;

public class PostPaid extends BaseActivity {
}
