/*
 * Value object for a chosen picture whose identity is its path alone, so it can serve as a key in
 * sets and maps, even with a null path.
 */
package com.duowan.bbs.comm;

import java.io.Serializable;

/**
 * A picture by its path. Two items with the same path are the same picture.
 */
public class ImageItem implements Serializable {
    public final String path;
    /**
     * Mutable and left out of equals and hashCode, so flipping it never moves an item within a
     * HashSet or HashMap.
     */
    public boolean isOriginal;

    public ImageItem(String path, boolean isOriginal) {
        this.path = path;
        this.isOriginal = isOriginal;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageItem)) {
            return false;
        }
        String other = ((ImageItem) o).path;
        return path == null ? other == null : path.equals(other);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
