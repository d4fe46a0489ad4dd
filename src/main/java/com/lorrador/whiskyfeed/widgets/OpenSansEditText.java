/*
 * An EditText whose three constructors all apply the OpenSans-Regular.ttf asset as its typeface,
 * so typed and hint text use that font.
 */
package com.lorrador.whiskyfeed.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class OpenSansEditText extends EditText {

    /**
     * Runs only outside the layout editor preview, where isInEditMode() is false, so the preview
     * keeps the default font.
     */
    private void setup() {
        if (!isInEditMode()) {
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(),
                    "OpenSans-Regular.ttf");
            setTypeface(myTypeface);
        }
    }

    public OpenSansEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public OpenSansEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OpenSansEditText(Context context) {
        super(context);
        setup();
    }
}
