package com.belrito.rest;

public interface IResultCallback {

    /**
     * Codes passed as the first argument of onRequestFinished; CODE_SUCESS is 0.
     */
    int CODE_SUCESS = 0;
    int CODE_TIMEOUT = 1;
    int CODE_NETWORK_ERROR = 2;
    int CODE_AUTHENTICATION_ERROR = 3;
    int CODE_SERVER_ERROR = 4;
    int CODE_PARTIAL_DATA = 5;

    /**
     * Callback
     * @param code result code of the request
     * @param data the resulting variant data
     */
    void onRequestFinished(int code, Variant data);

}
