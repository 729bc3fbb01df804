/*
 * Holds one outline entry: its title, its page number, a left indent in pixels that the list
 * adapter applies as a margin, a mark flag and optional child entries. Constructors never set the
 * children, so they stay null until setChildren is called.
 */
package com.zalteno.ixlano.pdfviewer;

import android.os.Parcel;

import java.io.Serializable;
import java.util.List;

public class BookMarkItem implements Serializable {
    private String title;
    /**
     * Boxed, so callers that unbox it, such as the jump in the outline popup, need a non-null
     * value.
     */
    private Integer pageno;
    private int lefpadding;
    private boolean hasMark;
    private List<BookMarkItem> children;

    public BookMarkItem(String title, Integer pageno) {
        this.title = title;
        this.pageno = pageno;
    }

    /**
     * Reads only the title and then the page number, in that order, so a writer must put them into
     * the Parcel in the same order. The indent, the mark flag and the children keep their
     * defaults.
     */
    protected BookMarkItem(Parcel in) {
        title = in.readString();
        pageno = in.readInt();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getPageno() {
        return pageno;
    }

    public void setPageno(Integer pageno) {
        this.pageno = pageno;
    }

    public int getLefpadding() {
        return lefpadding;
    }

    public void setLefpadding(int lefpadding) {
        this.lefpadding = lefpadding;
    }

    public boolean isHasMark() {
        return hasMark;
    }

    public void setHasMark(boolean hasMark) {
        this.hasMark = hasMark;
    }

    public List<BookMarkItem> getChildren() {
        return children;
    }

    public void setChildren(List<BookMarkItem> children) {
        this.children = children;
    }

}
