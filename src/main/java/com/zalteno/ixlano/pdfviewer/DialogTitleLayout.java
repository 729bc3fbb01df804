package com.zalteno.ixlano.pdfviewer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * Title bar whose close button finishes the hosting Activity.
 */
public class DialogTitleLayout extends RelativeLayout {

    /**
     * Only this constructor wires up the close button. Inflated from XML, the bar gets no content.
     */
    public DialogTitleLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_form_header, this);
        ImageButton close = findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)getContext()).finish();
            }
        });
    }

    public DialogTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogTitleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
