/*
 * Holds a push payload's fields; data stays raw JSON, such as 42 or null.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.params;

import com.google.gson.JsonElement;

/**
 * 推送消息
 */
public class PushMessage {
    public String type;
    public String title;
    public String description;
    public JsonElement data;
}
