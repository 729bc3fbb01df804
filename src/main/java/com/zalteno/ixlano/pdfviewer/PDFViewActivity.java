/*
 * Displays a local PDF file in a PDFView and builds a flattened, indented outline list from the
 * document's table of contents. It also keeps per-page bookmarks in an AppCache keyed by file
 * path, and offers a feedback form plus link sharing through QQ and Weixin. onCreate reads the
 * intent extras, restores the saved bookmark pages, builds the outline dialog and starts loading.
 * loadComplete then fills the outline and wires the bottom toolbar, and onPageChanged keeps the
 * page label, bookmark icon and current outline entry in step. Three background requests started
 * in onCreate may replace the default share text, share title and channel maps, so feedback and
 * share links use whichever values had arrived by then.
 */
package com.zalteno.ixlano.pdfviewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.shockwave.pdfium.PdfDocument;
import com.tencent.tauth.Tencent;
import app.jsbridge.BoxUtil;
import com.ixlano.www.utils.AppCache;
import com.ixlano.www.utils.AsynTaskBitmap;
import com.zalteno.ixlano.pdfviewer.utils.QQUiListener;
import com.ixlano.www.utils.QQUtil;
import com.ixlano.www.utils.WxManagerUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself in showpdf as the PDF view's load, page-change and tap listener, so those three
 * callbacks drive all page-dependent UI state.
 */
public class PDFViewActivity extends AppCompatActivity implements OnLoadCompleteListener, OnPageChangeListener, OnTapListener {

    /**
     * Passed to Tencent.createInstance in onCreate; shareWithQQ shares through the instance that
     * call returns.
     */
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private PDFView                 mPdfView;
    private Dialog                  mDialog;
    private Dialog                  mDialogFeedback;
    private EditText                feedback;
    private Tencent                 mTencent;
    /**
     * Flattened outline in document order, filled by listBookmarksTree when loading finishes; the
     * outline list's item click handler indexes it by the clicked position.
     */
    private List<BookMarkItem>      bookmarkList = new ArrayList<>();
    private BookmarkAdapter         bookmarkAdapter;
    private ListView                bookmarks;
    private LinearLayout            bottomToolBar;
    private ImageButton             bookMark;
    private TextView                pageInfo;
    Toolbar                         toolbar;
    private String                  _filepath;
    private String                  _fileurl;
    private Integer                 _userid;
    /**
     * Outline entry covering the current page, set by getCurrentOutline and by taps in the outline
     * list; null until the first match.
     */
    private BookMarkItem            currentMark;
    /**
     * One-based page numbers the user marked, restored in onCreate and saved in onDestroy under
     * BOOKMARK_SIGN_KEY plus the file path, so each file keeps its own set.
     */
    private List<Integer>           signs        = new ArrayList<>();
    private static String            BOOKMARK_SIGN_KEY = "BookMarks_PDF";
    /**
     * Maps a channel path to the display name sent as the feedback "channel"; the defaults set in
     * onCreate are replaced wholesale when the appchannel request returns status 200.
     */
    private Map<String, String>     _chKeysvals = new HashMap<>();
    private String                  _channel;
    private String                  _baseurl;
    private String                  _sharecontent;
    private String                  _share_title;
    private Integer                 _dataid;
    private Integer                 selectedtype;
    /**
     * Zero-based page index, seeded from the "pageno" extra and updated by getCurrentOutline;
     * addBookmark adds 1 to get the stored page number.
     */
    private Integer                 currentPageIndex = 0;
    private boolean                 _isTimeline;
    /**
     * True while the bottom toolbar is shown; both onTap and onTouchEvent flip it after starting
     * the slide animation.
     */
    private boolean                 showToolbar = true;
    private String                  baseapp;
    private AppCache                mCache;
    private String                  pdfname;
    /**
     * The activity itself, used where anonymous listeners need it as a Context or cast it to
     * Activity.
     */
    private final Context           mContext = this;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before setContentView because setActionbar uses pdfname as the toolbar
        // title.
        Intent intent           = this.getIntent();
        _filepath               = intent.getStringExtra("filepath");
        _fileurl                = intent.getStringExtra("fileurl");
        // Zero-based start page, later passed to showpdf as the PDF view's default page.
        currentPageIndex        = intent.getIntExtra("pageno", 0);
        Integer maxzoom         = intent.getIntExtra("maxzoom", 10);
        pdfname                 = intent.getStringExtra("filename");
        _dataid                 = intent.getIntExtra("dataid", 0);
        // -1 when absent; the value is sent as the feedback publisher and as the sender in share
        // links.
        _userid                 = intent.getIntExtra("userid", -1);
        _channel                = intent.getStringExtra("channel");
        baseapp                 = intent.getStringExtra("baseapp");
        // A null or blank extra falls back to the server URL plus "bxapi/open/"; every request
        // below appends an endpoint name directly to this base.
        if (baseapp == null || baseapp.trim().length() <= 0){
            baseapp = BoxUtil.INSTANCE.serverUrl(getString(R.string.homepage)).concat("bxapi/open/");
        }

        setContentView(R.layout.pdf_viewer_main);
        TextView feedbackLink = findViewById(R.id.app_bar_feedback);
        feedbackLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        setActionbar();

        mPdfView = findViewById(R.id.pdfView);
        mPdfView.setMaxZoom(maxzoom);
        mPdfView.setBackgroundColor(Color.GRAY);
        signs = new ArrayList<>();
        mCache = AppCache.get(this);
        // Yields null when nothing was cached for this path, for example on the first open of a
        // file; signs then stays empty.
        JSONArray indexes = mCache.getAsJSONArray(BOOKMARK_SIGN_KEY.concat(_filepath));
        if (indexes != null ) {
            for (Integer index : indexes.toJavaList(Integer.class)) signs.add(index);
        }
        mTencent    = Tencent.createInstance(QQ_APP_ID, getApplicationContext());
        // initDialog runs before loading so bookmarkAdapter is non-null when page callbacks reach
        // getCurrentOutline, which skips outline tracking while the adapter is null.
        initDialog();
        showpdf(_filepath, currentPageIndex);

        // Built-in defaults, used until the appchannel response replaces them.
        _chKeysvals.put("/pages/document/index", "规范"  );
        _chKeysvals.put("/pages/images/index", "图集"    );
        _chKeysvals.put("/pages/training/index", "软件教程");
        _chKeysvals.put("/pages/index/menus", "首页"  );
        
        // _tpKeysvals is declared below onCreate, but its initializer runs at construction, so the
        // map already exists here.
        _tpKeysvals.put("/pages/document/index", 2  );
        _tpKeysvals.put("/pages/images/index", 3    );
        _tpKeysvals.put("/pages/training/index", 4  );
        _tpKeysvals.put("/pages/index/menus", 0     );
        _tpKeysvals.put("/pages/shouce/menus", 5    );
        _tpKeysvals.put("/pages/tools/menus", 1     );
        
        _baseurl        = BoxUtil.INSTANCE.serverUrl(getString(R.string.homepage));
        _sharecontent   = getString(R.string.share_descroption);
        _share_title    = getString(R.string.share_title);

        // Each of the three GET requests updates a field only when its JSON response has status
        // "200"; otherwise the resource string read above stays in use.
        new AsynTaskTypelist(getBaseContext(), new AsynTaskTypelist.getResult() {
            @Override
            public void getResults(String result) {
                if (result!="") {
                    JSONObject json_res = JSON.parseObject(result);
                    String status = json_res.get("status").toString();
                    if ("200".equals(status)) {
                        _sharecontent = json_res.get("message").toString();
                    }
                }
            }
        }).execute("get", baseapp.concat("getSetting/share"));

        new AsynTaskTypelist(getBaseContext(), new AsynTaskTypelist.getResult() {
            @Override
            public void getResults(String result) {
                if (result!="") {
                    JSONObject json_res = JSON.parseObject(result);
                    String status = json_res.get("status").toString();
                    if ("200".equals(status)) {
                        _share_title = json_res.get("message").toString();
                    }
                }
            }
        }).execute("get", baseapp.concat("getSetting/sharetitle"));

        new AsynTaskTypelist(getBaseContext(), new AsynTaskTypelist.getResult() {
            @Override
            public void getResults(String result) {
                if (result!="") {
                    JSONObject json_res = JSON.parseObject(result);
                    String status = json_res.get("status").toString();
                    if ("200".equals(status)) {
                        // Both maps are cleared and refilled from the "data" array, whose entries
                        // carry k (channel path), v (display name) and t (type id). A missing t
                        // gives 0 through fastjson's getIntValue.
                        _chKeysvals.clear();
                        _tpKeysvals.clear();
                        for (JSONObject kvJson : json_res.getJSONArray("data").toJavaList(JSONObject.class)){
                            _chKeysvals.put(kvJson.getString("k"), kvJson.getString("v"));
                            _tpKeysvals.put(kvJson.getString("k"), kvJson.getIntValue("t"));
                        }
                        _share_title = json_res.get("message").toString();
                    }
                }
            }
        }).execute("get", baseapp.concat("appchannel"));
    }

    /**
     * Maps a channel path to the feedback type id posted when the feedback form is built.
     */
    private Map<String, Integer> _tpKeysvals = new HashMap<>();

    private void setActionbar() {
        // This local variable shadows the toolbar field, which initDialog later sets to the
        // outline dialog's own toolbar.
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(pdfname);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // The checks are independent, so the home item finishes the activity and no share branch
        // matches it.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        if (item.getItemId() == R.id.action_settings) {
            shareWithQQ();
        }
        // Set on every menu selection and true only for the timeline item; shareWithWeixin reads
        // it later inside an asynchronous callback.
        _isTimeline = item.getItemId() == R.id.action_weixin_circle;

        if (item.getItemId() == R.id.action_weixin || item.getItemId() == R.id.action_weixin_circle){
            shareWithWeixin();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            // Only the overflow menu class is handled. Its hidden setOptionalIconsVisible(true) is
            // invoked by reflection so item icons appear, and any failure is just printed while
            // the menu opens normally.
            if(menu.getClass().getSimpleName().equalsIgnoreCase("MenuBuilder")){
                try{
                    Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    method.setAccessible(true);
                    method.invoke(menu, true);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    private void initPopMenus() {
        // Runs from loadComplete, so the toolbar buttons respond only after a document has loaded.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        bottomToolBar = findViewById(R.id.navtool_view);
        // Without the navtool_view layout no listeners are attached, and pageInfo and bookMark
        // stay null.
        if (bottomToolBar != null) {
            findViewById(R.id.navigation_openmenu).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showOutlines();
                            }
                        });
            findViewById(R.id.app_bar_feedback).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showFeedbackForm();
                            }
                        });
            bookMark = findViewById(R.id.menu_bookmark);
            bookMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addBookmark();
                }
            });

            // Looked up inside the bottom toolbar rather than the whole content view.
            pageInfo = bottomToolBar.findViewById(R.id.navigation_pageno);
        }
    }

    private void initDialog() {
        mDialog = new Dialog(this, R.style.popupDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.pop_bookmark_list);
        mDialog.setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect rect = new Rect();
        mDialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The dialog fills the width, and its height is the display height minus the top of the
        // visible frame; for example, a 2340 px display with a frame top of 80 gives 2260.
        layoutParams.height = dm.heightPixels - rect.top;
        layoutParams.width  = dm.widthPixels;

        toolbar = mDialog.findViewById(R.id.toolbar);
        // Tapping the dialog's toolbar closes it, and backgroundAlpha(1f) restores full opacity of
        // the activity window.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundAlpha(1f);
                mDialog.dismiss();
            }
        });

        bookmarks = mDialog.findViewById(R.id.bookmarks);
        bookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookMarkItem _item = bookmarkList.get(position);
                // Outline page numbers are one-based while jumpTo takes a zero-based index, so
                // page 7 jumps to index 6.
                mPdfView.jumpTo(_item.getPageno() - 1);
                backgroundAlpha(1f);
                // Remembered so the next showOutlines highlights the entry just chosen.
                currentMark=_item;
                mDialog.dismiss();
            }
        });
        bookmarkAdapter = new BookmarkAdapter(this, R.layout.list_item, bookmarkList);
        bookmarks.setAdapter(bookmarkAdapter);
    }

    private void showOutlines() {
        if (mDialog == null) {
            initDialog();
        }

        // Asks the list to make position index+8 visible; for example, an entry at 20 scrolls
        // toward 28. When currentMark is null or absent, indexOf gives -1, so the target is 7.
        bookmarks.smoothScrollToPosition(bookmarkList.indexOf(currentMark) + 8);
        bookmarkAdapter.setSelected(currentMark);
        // The adapter gets the current entry and bookmarked pages fresh on each open, because both
        // change while the dialog is hidden.
        bookmarkAdapter.setBooksigns(signs);
        bookmarkAdapter.notifyDataSetChanged();
        mDialog.show();
    }

    private void initDialogOfFeedback() {
        // Builds the feedback dialog once and anchors it to the bottom. It then posts the
        // channel's type id to "feedbacktypes" and adds one button per returned type, wires close
        // and submit, and the submit handler posts the form to "feedback".
        mDialogFeedback = new Dialog(this, R.style.popupDialog);
        mDialogFeedback.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogFeedback.setContentView(R.layout.feedback_form);
        mDialogFeedback.setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams layoutParams = mDialogFeedback.getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect rect = new Rect();
        mDialogFeedback.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        layoutParams.width  = dm.widthPixels;

        Window dialogWindow = mDialogFeedback.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);

        AsynTaskTypelist feedback_type = new AsynTaskTypelist(this, new AsynTaskTypelist.getResult() {
            @Override
            public void getResults(String result) {
                // An empty response adds no type buttons; otherwise the JSON must hold a "data"
                // array.
                if (result == "") return;
                JSONObject json_res = JSON.parseObject(result);

                LinearLayout types_container = mDialogFeedback.findViewById(R.id.types_container);
                for (JSONObject item : json_res.getJSONArray("data").toJavaList(JSONObject.class)) {
                    Button btn_type = new Button(getBaseContext());
                    btn_type.setText(item.getString("name"));
                    // The type id travels in the tag, and the click handler reads it back as
                    // selectedtype.
                    btn_type.setTag(item.getInteger("id"));
                    btn_type.setBackgroundResource(R.drawable.bottom_border);
                    //设置按钮的margin
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins and padding are raw pixels, not dp, unlike the text size set in dip
                    // below.
                    params.setMargins(10, 0, 10, 0);
                    btn_type.setLayoutParams(params);
                    // Zero minimums let each button shrink to its text instead of the default
                    // Button minimum size.
                    btn_type.setMinHeight(0);
                    btn_type.setMinWidth(0);
                    btn_type.setMinimumHeight(0);
                    btn_type.setMinimumWidth(0);
                    btn_type.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    btn_type.setTextColor(Color.WHITE);
                    btn_type.setPadding(20, 20, 20, 20);
                    btn_type.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Button btn = (Button) v;
                            selectedtype = (Integer) btn.getTag();
                            // Choosing a type replaces any text already typed with the type's
                            // name.
                            feedback.setText(btn.getText());
                        }
                    });
                    types_container.addView(btn_type);
                }
            }
        });
        Map<String, Object> data_map = new HashMap<>();
        // Null when the channel is unknown or absent, and then posted as "null".
        data_map.put("typeid", this._tpKeysvals.get(this._channel));
        feedback_type.execute("post", baseapp.concat("feedbacktypes"), JSON.toJSONString(data_map, SerializerFeature.WriteMapNullValue));
        mDialogFeedback.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundAlpha(1f);
                mDialogFeedback.dismiss();
            }
        });
        // Assigned before any button can be tapped, so the type buttons' click handler always
        // finds it set.
        feedback = mDialogFeedback.findViewById(R.id.editText_feedback);
        mDialogFeedback.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> feed_data = new HashMap<>();
                // selectedtype stays null until a type button is tapped, and WriteMapNullValue
                // keeps the key in the posted JSON as null.
                feed_data.put("typeid", selectedtype);
                feed_data.put("content", feedback.getText().toString());
                feed_data.put("dataid", _dataid);
                feed_data.put("publisher", _userid);
                feed_data.put("title", "pdf文件");
                // Sends the display name mapped from the channel path, not the path itself.
                feed_data.put("channel", _chKeysvals.get(_channel));

                new AsynTaskTypelist(getBaseContext(), new AsynTaskTypelist.getResult() {
                    @Override
                    public void getResults(String result) {
                        if (result!="") {
                            JSONObject json_res = JSON.parseObject(result);
                            String status = json_res.get("status").toString();
                            if ("200".equals(status)) {
                                // The dialog closes only on status "200"; on any other reply it
                                // stays open with its contents unchanged.
                                mDialogFeedback.dismiss();
                            }
                        }
                    }
                }).execute("post", baseapp.concat("feedback"), JSON.toJSONString(feed_data, SerializerFeature.WriteMapNullValue));
            }
        });
    }

    /**
     * Built on first open, then reused through dismiss and show.
     */
    private void showFeedbackForm(){
        if (mDialogFeedback == null) {
            initDialogOfFeedback();
        }
        mDialogFeedback.show();

    }

    public void showpdf(String filepath, Integer pageno){
        File pdf = new File(filepath);
        // Opens the file at the zero-based default page with annotations drawn and 3 units of
        // spacing between pages, and registers this activity for the load, page-change and tap
        // callbacks.
        mPdfView.fromFile(pdf)
                .defaultPage(pageno)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .onPageChange(this)
                .onTap(this)
                .spacing(3)
                .load();
    }

    private void addBookmark(){
        // Converts to a one-based page number; for example, currentPageIndex 4 toggles page 5.
        Integer pageno = currentPageIndex + 1;
        if (!signs.contains(pageno)) {
            signs.add(pageno);
            Toast.makeText(this, "书签已添加", Toast.LENGTH_SHORT).show();
            bookMark.setImageResource(R.drawable.bookmark_added);
        } else {
            // pageno is an Integer, so remove(Object) is chosen and the value 5 is removed, not
            // the element at index 5.
            signs.remove(pageno);
            bookMark.setImageResource(R.drawable.bookmark_add);
            Toast.makeText(this, "书签已取消", Toast.LENGTH_SHORT).show();
        }
    }

    private void listBookmarksTree(List<PdfDocument.Bookmark> bookmarks, String prefix) {
        for (PdfDocument.Bookmark bookmark : bookmarks) {
            // Converts the zero-based page index to the one-based numbers used everywhere else in
            // the outline.
            BookMarkItem bmItem = new BookMarkItem(bookmark.getTitle(), (int)(bookmark.getPageIdx()+1));
            // Indentation grows with depth by one dip2px(12) step per dash. loadComplete starts
            // with one dash, so top-level entries already get one step; at density 2 a step is 48
            // px and a second-level entry gets 96.
            bmItem.setLefpadding(prefix.length()*dip2px(12));
            bookmarkList.add(bmItem);
            if (bookmark.hasChildren()) {
                listBookmarksTree(bookmark.getChildren(), prefix + "-");
            }
        }
    }

    private void getCurrentOutline(int currentPage){
        // Stores the zero-based page first so addBookmark sees it even when outline tracking is
        // skipped.
        currentPageIndex = currentPage;
        if (bookmarkAdapter != null) {
            ++currentPage;
            // A forward scan takes the entry before the first one starting after the current page,
            // and a backward scan takes the last entry starting at or before it. With entries on
            // pages 1, 5 and 9, reaching page 6 with the mark on 5 selects 5; with the mark on 9,
            // the backward scan also stops at 5.
            if (currentMark == null || currentMark.getPageno() < currentPage) {
                for (int idx = 0; idx < bookmarkList.size(); idx++) {
                    BookMarkItem item = bookmarkList.get(idx);
                    if (item.getPageno() > currentPage) {
                        // If even the first entry starts later than the current page, idx stays at
                        // 0 and that first entry is chosen.
                        if (idx > 0) --idx;
                        currentMark = bookmarkList.get(idx);
                        bookmarkAdapter.setSelected(currentMark);
                        return;
                    }
                }
            } else {
                // If no entry starts at or before the current page, currentMark keeps its old
                // value.
                for (int idx = bookmarkList.size() - 1; idx >= 0; idx--) {
                    BookMarkItem item = bookmarkList.get(idx);
                    if (item.getPageno() <= currentPage) {
                        currentMark = bookmarkList.get(idx);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 设置透明度
     */
    public void backgroundAlpha(float alpha){
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.alpha = alpha;
        this.getWindow().setAttributes(lp);
    }

    /**
     * 获取像素点数
     */
    public int dip2px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Multiplies dp by density and by 2, then adds 0.5 before truncating; for example, 12 at
        // density 3 gives 72.5, so 72.
        return (int) (dpValue * scale * 2 + 0.5f);
    }

    @Override
    protected void onDestroy() {
        // signs.toString() gives text such as "[3, 7]", which parseArray turns into the JSONArray
        // form that onCreate reads back with getAsJSONArray.
        mCache.put(BOOKMARK_SIGN_KEY.concat(_filepath), JSON.parseArray(signs.toString()));

        // Dialogs still showing are dismissed before the activity is destroyed, which keeps their
        // windows from outliving it.
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        if (mDialogFeedback != null) {
            if (mDialogFeedback.isShowing()) {
                mDialogFeedback.dismiss();
            }
        }
        super.onDestroy();
    }

    /**
     * 触摸屏幕时，切换底部工具栏的显示
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gets only touches no child view consumed. On each press it slides the bottom toolbar
        // down by its own height or back to 0, but unlike onTap it leaves the action bar alone.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (showToolbar) {
                bottomToolBar.animate().translationY(bottomToolBar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
            } else {
                bottomToolBar.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2));
            }
            showToolbar = !showToolbar;
        }
        // Every touch event is reported as consumed.
        return true;
    }

    @Override
    public void loadComplete(int nbPages) {
        // Builds the outline once per load, then wires the toolbar; the label shows the starting
        // page from the "pageno" extra plus 1, for example "1 / 12".
        listBookmarksTree(mPdfView.getTableOfContents(), "-");
        initPopMenus();
        if (pageInfo != null) {
            pageInfo.setText(String.format("%s / %s", currentPageIndex+1, nbPages));
        }
    }

    @Override
    public void onPageChanged(int currentPage, int nbPages) {
        // Runs first so currentPageIndex is updated before the label and bookmark icon are
        // refreshed.
        getCurrentOutline(currentPage);
        if (pageInfo != null) {
            pageInfo.setText(String.format("%s / %s", currentPage+1, nbPages));
        }
        // The icon shows whether this one-based page is in signs.
        if (signs.contains(currentPage+1)) {
            bookMark.setImageResource(R.drawable.bookmark_added);
        } else bookMark.setImageResource(R.drawable.bookmark_add);
    }

    @Override
    public boolean onTap(MotionEvent e) {
        // Hides or shows the bottom toolbar and the action bar together, and returns true to
        // report the tap as handled.
        if (showToolbar) {
            bottomToolBar.animate().translationY(bottomToolBar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
            getSupportActionBar().hide();
        } else {
            bottomToolBar.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2));
            getSupportActionBar().show();
        }
        showToolbar = !showToolbar;
        return true;
    }

    public static Drawable tintDrawable(@NonNull Drawable drawable, @ColorInt int tint) {
        // The wrapped drawable receives the tint, so callers must use the returned object rather
        // than the one passed in.
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, tint);
        return wrappedDrawable;
    }

    private void shareWithQQ(){
        if (QQUtil.INSTANCE.isQQClientAvailable(getBaseContext())) {
            final Bundle params = new Bundle();
            // The title comes from the resource string, and the summary comes from _sharecontent,
            // which the share request may have replaced.
            params.putInt("req_type", 1);
            params.putString("title", getString(R.string.share_title));
            params.putString("summary", _sharecontent);
            try {
                // Channel path and file URL are encoded together as one query value;
                // "/pages/document/index" with "a.pdf" becomes
                // "%2Fpages%2Fdocument%2Findex%3Ffurl%3Da.pdf", appended after sender and from on
                // the bridge page.
                String target = URLEncoder.encode(_channel.concat("?furl=").concat(_fileurl), "UTF-8");
                params.putString("targetUrl", _baseurl.concat("ixlano_bridge.html?sender=").concat(String.valueOf(_userid)).concat("&from=wx&target=").concat(target));
                params.putString("imageUrl", _baseurl.concat("img/logo.png"));
                params.putString("appName", getString(R.string.app_name));
                mTencent.shareToQQ((Activity) mContext, params, new QQUiListener(mContext));
            } catch (UnsupportedEncodingException e) {
                // An encoding failure is only printed, and nothing is shared.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getBaseContext(), "您还没有安装QQ。", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareWithWeixin(){
        if (WxManagerUtils.Companion.judgeCanGo(getBaseContext())) {
            // Downloads the logo first, then builds the same bridge link as shareWithQQ and shares
            // it with the bitmap as thumbnail. The scene is chosen from _isTimeline as it stands
            // when the download finishes.
            new AsynTaskBitmap(getBaseContext(), new AsynTaskBitmap.getResult() {
                @Override
                public void getResults(Bitmap result) {
                    try {
                        String target = URLEncoder.encode(_channel.concat("?furl=").concat(_fileurl), "UTF-8");
                        String targetUrl = _baseurl.concat("ixlano_bridge.html?sender=").concat(String.valueOf(_userid)).concat("&from=wx&target=").concat(target);
                        WxManagerUtils.Companion.WxUrlShare(targetUrl, getString(R.string.share_title), _sharecontent, result, _isTimeline ? WxManagerUtils.Companion.getWECHAT_TIMELINE() : WxManagerUtils.Companion.getWECHAT_FRIEND(), mContext);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }).execute(_baseurl.concat("img/logo.png"));
        } else {
            Toast.makeText(getBaseContext(), "您还没有安装微信。", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareText(String title, String subject, String text){
        // Null or empty text sends nothing; the subject is optional, and a non-empty title wraps
        // the send intent in a chooser with that title.
        if (text!=null && !"".equals(text)){
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            if (subject!=null && !"".equals(subject)){
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            intent.putExtra(Intent.EXTRA_TEXT, text);

            if (title!=null && !"".equals(title)){
                intent=Intent.createChooser(intent, title);
                startActivity(intent);
            }else{
                startActivity(intent);
            }
        }
    }
}
