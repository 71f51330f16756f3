/*
 * Lists request kinds, each with a fixed integer code from 1 to 5 that getInt returns.
 */
package cn.velsazo.security.task;

public enum RequestTag {
    CHECK_UPDATE(1),
    DOWNLOAD_UPDATE(2),
    GET_BIND_INFO(3),
    AUTH_PASSWORD(4),
    GET_BIND_INFO_GLOBAL(5)
    ;
    private int code;
    private RequestTag(int code) {
        this.code = code;
    }

    public int getInt() {
        return code;
    }
}
