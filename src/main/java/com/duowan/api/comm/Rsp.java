/*
 * Base reply with a status code and message; every typed reply extends it.
 */
package com.duowan.api.comm;

public class Rsp {
    public static final int NOT_LOGIN = -1;
    public static final int CODE_INVALID_ARGUMENTS = -2;

    public static final int NOT_FAVOR = 2;

    public int code;
    public String msg;

    /**
     * Only 0 and 200 count as success, so NOT_LOGIN (-1) fails.
     */
    public boolean isSuccess() {
        return code == 0 || code == 200;
    }
}
