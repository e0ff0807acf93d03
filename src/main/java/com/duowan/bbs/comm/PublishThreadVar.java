/*
 * Publish response payload whose tid identifies the created thread.
 */
package com.duowan.bbs.comm;

public class PublishThreadVar extends Rsp.Variables {
    public int tid;
}
