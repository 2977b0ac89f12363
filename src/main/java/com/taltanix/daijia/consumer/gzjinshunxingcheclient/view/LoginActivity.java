/*
 * Screen with only BaseActivity's behaviour; pushes open it before login.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.view;

public class LoginActivity extends BaseActivity {
}
