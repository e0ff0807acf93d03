/*
 * Immutable parameters for one page of a search: keyword, pageIndex and searchsubmit, each passed
 * on unchanged and unchecked.
 */
package com.duowan.bbs.comm;

public class SearchReq {
    public final String keyword;
    public final int pageIndex;
    public final String searchsubmit;

    public SearchReq(String keyword, int pageIndex, String searchsubmit) {
        this.keyword = keyword;
        this.pageIndex = pageIndex;
        this.searchsubmit = searchsubmit;
    }
}
