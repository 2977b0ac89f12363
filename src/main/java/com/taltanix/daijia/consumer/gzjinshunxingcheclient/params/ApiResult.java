/*
 * Holds the code and message parsed from each JSON reply.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.params;

/**
 * 接口返回, code 0 为成功
 */
public class ApiResult {
    public int code;
    public String message;
}
