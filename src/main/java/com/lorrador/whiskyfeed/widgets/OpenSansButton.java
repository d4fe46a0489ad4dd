/*
 * A Button whose three constructors all apply the OpenSans-Bold.ttf asset as its typeface, whether
 * the button is inflated from XML or built in code.
 */
package com.lorrador.whiskyfeed.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class OpenSansButton extends Button {

    /**
     * Each instance loads the font file from assets again, because nothing here caches the
     * Typeface between instances.
     */
    private void setup() {
        if (!isInEditMode()) {
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(),
                    "OpenSans-Bold.ttf");
            setTypeface(myTypeface);
        }
    }

    public OpenSansButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public OpenSansButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OpenSansButton(Context context) {
        super(context);
        setup();
    }
}
