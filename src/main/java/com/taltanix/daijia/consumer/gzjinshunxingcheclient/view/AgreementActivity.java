/*
 * Screen with only BaseActivity's behaviour; pushes open it before agreement.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.view;

public class AgreementActivity extends BaseActivity {
}
