/*
 * Groups two types shared between BBCodeView and its callers: a data holder for one attachment
 * image and a callback for taps.
 */
package com.duowan.bbs.util.bbcode;

/**
 * What BBCodeView needs from its callers: the images that [attach]aid[/attach] tags stand for, and
 * the listener for taps on images and links.
 */
public class BBCodeAttachments {

    /**
     * One image attachment of a post, keyed by its attachment id in the map given to BBCodeView.
     * width and height are the image's own pixels; 0 when unknown.
     */
    public static class AttachmentImage {
        /**
         * Public mutable fields with no constructor: strings start null and sizes 0 until a caller
         * sets them.
         */
        public String id;
        public String url;
        public int width;
        public int height;
    }

    /**
     * A tap on an image or a link. For an image, url is one of BBCodeView.getImageUrls() and
     * thumbnailUrl the address the view shows; for a link both are the link's address.
     */
    public interface ImageClickListener {
        void onImageClick(String url, String thumbnailUrl);
    }
}
