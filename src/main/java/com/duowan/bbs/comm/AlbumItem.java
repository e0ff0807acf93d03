/*
 * Groups one album's images: a mutable list of ImageItem entries, plus the album directory and
 * first image path set through setters. The album name comes from the directory's last segment and
 * stays null until setAlbumDir gets a non-null value.
 */
package com.duowan.bbs.comm;

import java.io.File;
import java.util.ArrayList;

public class AlbumItem {
    public ArrayList<ImageItem> images = new ArrayList<>();
    private String albumDir;
    private String firstImagePath;

    public void setAlbumDir(String albumDir) {
        this.albumDir = albumDir;
    }

    /**
     * The last segment of the album directory, e.g. "/sdcard/DCIM/Camera" gives "Camera".
     */
    public String getAlbumName() {
        return albumDir == null ? null : new File(albumDir).getName();
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }
}
