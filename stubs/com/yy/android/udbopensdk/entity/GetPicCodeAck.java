/*
 * Stand-in for the UDB open SDK's captcha answer (com.yy.android.udbopensdk.entity.GetPicCodeAck),
 * which can't be had here.
 */
package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

public class GetPicCodeAck implements IUdbResult {
    /** The captcha's id, sent back with the typed answer. */
    public String strInternalId;
    /** The captcha picture (PNG bytes). */
    public byte[] imgByte;
}
