/*
 * A TextView that sets its typeface to the OpenSans-Bold.ttf asset from each of its three
 * constructors, so views inflated from XML and views built in code get the same font.
 */
package com.lorrador.whiskyfeed.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class OpenSansBoldTextView extends TextView {

    /**
     * Skipped in the layout editor preview, where isInEditMode() is true, so the preview shows the
     * default font.
     */
    private void setup() {
        if (!isInEditMode()) {
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(),
                    "OpenSans-Bold.ttf");
            setTypeface(myTypeface);
        }
    }

    public OpenSansBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public OpenSansBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OpenSansBoldTextView(Context context) {
        super(context);
        setup();
    }
}
