/*
 * Holds one step of an image upload: the full list of images, the ids or paths gathered so far,
 * the position reached, and how that upload ended.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.ImageItem;
import com.duowan.bbs.comm.Rsp;
import com.duowan.bbs.comm.UploadAttachVar;

import java.util.ArrayList;

/**
 * Result of ForumApi.uploadImages. urls holds the attachment ids of the pictures uploaded so far,
 * in the order of items, followed by the local paths of those not uploaded; index is the last
 * picture tried.
 */
public class SendReplyEvent {
    public final ArrayList<ImageItem> items;
    public final ArrayList<String> urls;
    public final int index;
    /**
     * Given by the caller in the first constructor and not derived from response, so it is set
     * independently of response.isSuccess().
     */
    public final boolean success;
    public final Rsp<UploadAttachVar> response;
    public final VolleyError error;

    public SendReplyEvent(ArrayList<ImageItem> items, ArrayList<String> urls, int index, boolean success,
            Rsp<UploadAttachVar> response) {
        // The lists are stored as passed, not copied, so whoever built the event and whoever reads
        // it share the same list objects.
        this.items = items;
        this.urls = urls;
        this.index = index;
        this.success = success;
        this.response = response;
        this.error = null;
    }

    /**
     * The error form always sets success to false and response to null.
     */
    public SendReplyEvent(ArrayList<ImageItem> items, ArrayList<String> urls, int index, VolleyError error) {
        this.items = items;
        this.urls = urls;
        this.index = index;
        this.success = false;
        this.response = null;
        this.error = error;
    }
}
