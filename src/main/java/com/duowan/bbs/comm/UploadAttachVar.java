/*
 * Upload response payload; read uploadstatus as well as Rsp.isSuccess to detect a failed upload.
 */
package com.duowan.bbs.comm;

public class UploadAttachVar extends Rsp.Variables {
    // the new attachment id; 0 or below means the upload failed
    public int uploadstatus;
}
