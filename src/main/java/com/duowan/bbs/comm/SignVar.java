/*
 * Sign response payload adding nothing to the shared Rsp.Variables fields.
 */
package com.duowan.bbs.comm;

public class SignVar extends Rsp.Variables {
}
