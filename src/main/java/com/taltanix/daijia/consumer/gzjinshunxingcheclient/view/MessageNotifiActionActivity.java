/*
 * Screen with only BaseActivity's behaviour; notice and activity pushes open it.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.view;

public class MessageNotifiActionActivity extends BaseActivity {
}
