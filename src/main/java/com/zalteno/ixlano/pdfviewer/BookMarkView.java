/*
 * Shows a PDF outline in a centered dialog that spans the full screen width. The outline is shown
 * as one flat column of text rows in depth-first order. Tapping a row sends its page index,
 * wrapped as {"pageno": n}, to the DialogListener given to the constructor. showItems must run
 * before hide or show, because the dialog is only created there. isShowing and the two listener
 * setters return quietly while the dialog is still null.
 */
package com.zalteno.ixlano.pdfviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.shockwave.pdfium.PdfDocument;

import java.util.List;

public class BookMarkView {

    private Context mContext;
    DialogListener listener;
    AlertDialog.Builder mBuilder;
    LinearLayout mContentViewRootView;
    AlertDialog mAlertDialog;
    ListView mlistview;

    public BookMarkView(@NonNull Context context, DialogListener listener) {
        mContext = context;
        mBuilder = new AlertDialog.Builder(mContext);
        mlistview = new ListView(mContext);
        this.listener = listener;
    }

    /**
     * Each call creates a new dialog from the shared builder and a new root layout, so rows from
     * an earlier call are not carried over. setDialogStyle must come after create, because it
     * reads the new dialog's window.
     */
    public void showItems(List<PdfDocument.Bookmark> tocList, String prefix) {
        mAlertDialog = mBuilder.create();
        setDialogStyle();
        mContentViewRootView = new LinearLayout(mContext);
        mContentViewRootView.setOrientation(LinearLayout.VERTICAL);
        listBookmarksTree(tocList, prefix);
        mAlertDialog.setView(mContentViewRootView);
        mAlertDialog.show();
    }


    /**
     * Sets the window width to the display width in pixels, for example 1080 on a 1080x1920
     * screen. The height wraps the content.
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
     * Walks the tree depth-first and adds each parent row before its children. For example, A with
     * children A1 and A2, followed by B, gives the rows A, A1, A2, B. This needs
     * mContentViewRootView to exist already, as showItems arranges.
     */
    public void listBookmarksTree(List<PdfDocument.Bookmark> tocList, String prefix) {
        for (final PdfDocument.Bookmark bookmark : tocList) {
            final TextView textView = new TextView(mContext);
            // The page index is appended to the title with no separator. The prefix only grows with
            // depth and is never shown.
            textView.setText(bookmark.getTitle() + bookmark.getPageIdx());
            // The long page index is narrowed to int and boxed as an Integer, which is the type
            // onClicked casts the tag back to.
            textView.setTag((int) bookmark.getPageIdx());
            textView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                onClicked((TextView) v);
                                            }
                                        }
            );
            mContentViewRootView.addView(textView);
            if (bookmark.hasChildren()) {
                listBookmarksTree(bookmark.getChildren(), prefix + "-");
            }
        }
    }

    /**
     * Only reports the page to the listener. The dialog stays open unless the listener closes it.
     */
    private void onClicked(TextView tv) {
        Integer pageno = (Integer) tv.getTag();
        JSONObject values = new JSONObject();
        values.put("pageno", pageno);
        listener.setActivityValues(values);
    }

    public void dismiss() {
    }

    /**
     * This needs showItems to have run, because mAlertDialog is null until then.
     */
    public void hide() {
        mAlertDialog.hide();
    }

    public void show() {
        mAlertDialog.show();
    }

    public boolean isShowing() {
        return mAlertDialog != null && mAlertDialog.isShowing();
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
