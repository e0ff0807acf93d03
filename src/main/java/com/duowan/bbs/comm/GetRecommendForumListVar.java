/*
 * Payload that adds no fields and carries only the shared Rsp.Variables fields.
 */
package com.duowan.bbs.comm;

public class GetRecommendForumListVar extends Rsp.Variables {
}
