/*
 * A dialog header that inflates its title layout into itself and finishes the hosting Activity
 * when its close button is tapped. The view's context must be an Activity, because the click
 * handler casts it.
 */
package com.zalteno.ixlano.pdfviewer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class DialogTitleLayout extends RelativeLayout {

    /**
     * The shorter constructors pass null attributes and a zero default style on to the
     * three-argument form.
     */
    public DialogTitleLayout(Context context) {
        this(context, null);
    }

    public DialogTitleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor, also the one a layout file inflates through, wires up the close button.
     */
    public DialogTitleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root attaches the header's children directly to this view.
        // The layout must contain a close button, or the next lines fail.
        LayoutInflater.from(context).inflate(R.layout.layout_form_header, this);
        ImageButton close = findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)getContext()).finish();
            }
        });
    }
}
