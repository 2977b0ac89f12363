/*
 * Lists what a presenter may ask of a screen: show or hide loading, show a message, or finish the
 * screen.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.viewInterface;

import android.content.Context;

public interface BaseViewInterface {
    void showLoading(Context context);

    void hideLoading(Context context);

    void showMessage(Context context, String string);

    void finishActivity();
}
