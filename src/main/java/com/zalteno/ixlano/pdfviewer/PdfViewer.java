/*
 * Shows a PDF in a full-width AlertDialog that overlays a page counter and an outline button on a
 * PDFView. The constructor inflates the layout, wires the overlay controls and creates the dialog.
 * showpdf loads the file and, once it is loaded, rebuilds bookmarkList as a flattened outline. The
 * outline button opens a left-side popup whose adapter reads that same list. Tapping a popup row
 * jumps to that page and closes the popup. The dialog is dimmed while the popup is open.
 */
package com.zalteno.ixlano.pdfviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfViewer {
    private Context mContext;
    private PDFView mPdfView;
    private TextView textView_page;
    private Button buttonOpenMenu;
    private PopupWindow popupWindow;
    /**
     * A flattened outline in depth-first order, shared by reference with each adapter. A popup
     * row's position is therefore also its index here.
     */
    private List<BookMarkItem> bookmarkList = new ArrayList<>();
    private ListView bookmarks;
    BookmarkAdapter bookmarkAdapter;
    AlertDialog.Builder mBuilder;
    RelativeLayout mContentViewRootView;
    AlertDialog mAlertDialog;

    /**
     * The layout is inflated before initPopMenus, which looks up the counter and the button inside
     * it. The dialog is created before setDialogStyle, which reads the dialog's window.
     */
    public PdfViewer(@NonNull Context context) {
        mContext = context;
        mBuilder = new AlertDialog.Builder(mContext);
        mContentViewRootView = (RelativeLayout) LayoutInflater
                .from(mContext)
                .inflate(R.layout.pdf_viewer, null);
        initPopMenus();
        mPdfView = mContentViewRootView.findViewById(R.id.pdfView);
        mPdfView.setMaxZoom(30);
        mPdfView.setBackgroundColor(Color.GRAY);

        mAlertDialog = mBuilder.create();
        setDialogStyle();
    }

    /**
     * pageNumber becomes the first page shown. The counter on load shows it exactly as given, so
     * showpdf(path, 4) on a 10-page file first reads "4 / 10".
     */
    public void showpdf(String filepath, final Integer pageNumber) {
        File pdf = new File(filepath);
        mPdfView.fromFile(pdf)
                .defaultPage(pageNumber)
                .enableAnnotationRendering(true)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        // The outline of the earlier load is cleared before this one is listed.
                        bookmarkList.clear();
                        // Titles are indented by prefix, starting from an empty prefix at the top
                        // level.
                        listBookmarksTree(mPdfView.getTableOfContents(), "");
                        textView_page.setText(String.format("%s / %s", pageNumber, nbPages));
                    }
                })
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                        // Shows the page index and the page count exactly as the PDF view reports
                        // them.
                        textView_page.setText(String.format("%s / %s", page, pageCount));
                    }
                })
                .spacing(3)
                .load();
        // The zero spacing lets the inflated layout fill the dialog's content area. The view is
        // set again on every showpdf, before the dialog is shown.
        mAlertDialog.setView(mContentViewRootView, 0, 0, 0, 0);
        mAlertDialog.show();
    }


    /**
     * Looks up the counter and the outline button in the inflated root, and makes both gray and
     * partly transparent so the page shows through.
     */
    private void initPopMenus() {
        textView_page = mContentViewRootView.findViewById(R.id.textpages);
        textView_page.setBackgroundColor(Color.GRAY);
        textView_page.setAlpha(0.7f);
        buttonOpenMenu = mContentViewRootView.findViewById(R.id.buttonOutline);
        buttonOpenMenu.setBackgroundColor(Color.GRAY);
        buttonOpenMenu.setAlpha(0.8f);
        //弹出侧边的书签目录
        buttonOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initPopWindow();
            }
        });
    }

    /**
     * A new popup and adapter are built on each tap over the shared list of the loaded outline.
     */
    private void initPopWindow() {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.pop_bookmark_list, null);
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        // The final true makes the popup focusable, so a tap outside it or the back key dismisses
        // it. That dismissal runs the listener that restores the alpha.
        popupWindow = new PopupWindow(linearLayout, width, height, true);
        ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
        popupWindow.setBackgroundDrawable(colorDrawable);
        // Anchored to the left edge and shifted 500 pixels down from the vertical center, as
        // Gravity.LEFT leaves the vertical axis centered.
        popupWindow.showAtLocation(mContentViewRootView, Gravity.LEFT, 0, 500);
        // Dims the dialog while the outline is open. Any dismissal restores it.
        backgroundAlpha(0.5f);//透明度
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        bookmarks = linearLayout.findViewById(R.id.bookmarks);
        bookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes bookmarkList directly, because the adapter below wraps
                // that same list. getPageno is unboxed for jumpTo.
                BookMarkItem bookMarkItem = bookmarkList.get(position);
                mPdfView.jumpTo(bookMarkItem.getPageno());
                backgroundAlpha(1f);
                popupWindow.dismiss();
            }
        });
        // Each popup gets a new adapter, so no selection or marks carry over from an earlier
        // popup.
        bookmarkAdapter = new BookmarkAdapter(mContext, R.layout.list_item, bookmarkList);
        bookmarks.setAdapter(bookmarkAdapter);
    }

    /**
     * 设置窗口透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = mAlertDialog.getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        mAlertDialog.getWindow().setAttributes(lp);
    }


    /**
     * Makes the viewer dialog as wide as the display in pixels and as tall as its content,
     * centered.
     */
    private void setDialogStyle() {
        Display display = mAlertDialog.getWindow().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        Window dialogWindow = mAlertDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = point.x;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.CENTER);
    }

    /**
     * Appends entries to bookmarkList without clearing it, so the caller must clear it first. Each
     * level adds two spaces in front of the title. A top-level "Intro" with a child "Scope" gives
     * "Intro" and "  Scope", and a grandchild gets four spaces. Long page indexes are narrowed to
     * int.
     */
    public void listBookmarksTree(List<PdfDocument.Bookmark> tocList, String prefix) {
        for (final PdfDocument.Bookmark bookmark : tocList) {
            BookMarkItem item = new BookMarkItem(prefix.concat(bookmark.getTitle()), (int) bookmark.getPageIdx());
            bookmarkList.add(item);
            if (bookmark.hasChildren()) {
                listBookmarksTree(bookmark.getChildren(), prefix + "  ");
            }
        }
    }

    /**
     * Builds a bare, full-size container around mPdfView only when no root view exists yet and a
     * context is given.
     */
    private void initContentView(Context context) {
        if (mContentViewRootView == null && context != null) {
            mContentViewRootView = new RelativeLayout(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mContentViewRootView.addView(mPdfView, layoutParams);
        }
    }

    public void dismiss() {
    }

    /**
     * Reports whether the PDF view is visible on screen, not the dialog's own state. It returns
     * false when there is no view.
     */
    public boolean isShowing() {
        return mPdfView == null ? false : mPdfView.isShown();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        if (mAlertDialog != null) {
            mAlertDialog.setOnDismissListener(onDismissListener);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        if (mAlertDialog != null) {
            mAlertDialog.setOnCancelListener(onCancelListener);
        }
    }
}
