/*
 * Response variables type adding nothing to Rsp.Variables; it inherits all its fields.
 */
package com.duowan.bbs.comm;

public class AttentionVar extends Rsp.Variables {
}
