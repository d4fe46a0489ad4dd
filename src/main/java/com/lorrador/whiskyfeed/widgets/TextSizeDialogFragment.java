/*
 * Shows a small untitled dialog with a transparent background and three buttons for small, normal
 * and bigger text. It sits beside the view it was opened from, or at a fixed screen spot when none
 * was given. It reads the stored "text_size" preference to highlight the current choice. A tap
 * reports 1, 2 or 3 to dialogListener and then dismisses the dialog; the preference itself is not
 * written here. dialogListener must be assigned before any button is tapped.
 */
package com.lorrador.whiskyfeed.widgets;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.lorrador.whiskyfeed.R;

@SuppressLint("ValidFragment")
public class TextSizeDialogFragment extends DialogFragment {

    /**
     * Anchor view that setDialogPosition uses to place the dialog; null when the no-argument
     * constructor was used.
     */
    private View source;

    public TextSizeDialogFragment() {
    }

    public TextSizeDialogFragment(View theSource) {
        source = theSource;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.text_size_dialog, container);

        view.findViewById(R.id.imageButtonTextSizeBigger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogListener.onFinishEditDialog(3);
                dismiss();
            }
        });

        view.findViewById(R.id.imageButtonTextSizeNormal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogListener.onFinishEditDialog(2);
                dismiss();
            }
        });

        view.findViewById(R.id.imageButtonTextSizeSmall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogListener.onFinishEditDialog(1);
                dismiss();
            }
        });

        // Relies on getDialog() already returning the dialog from onCreateDialog, whose window is
        // moved here.
        setDialogPosition();

        SharedPreferences prefs = this.getActivity().getSharedPreferences(
                "com.lorrador.whiskyfeed.preferences", Context.MODE_PRIVATE);
        // A missing preference counts as 2, normal; values other than 1, 2 or 3 match no case and
        // leave every button unhighlighted.
        int savedTextSize = prefs.getInt("text_size", 2);
        switch(savedTextSize){
            case 1:
                ((ImageButton)view.findViewById(R.id.imageButtonTextSizeSmall)).setImageResource(R.drawable.text_size_smaller_selected);
                break;
            case 2:
                ((ImageButton)view.findViewById(R.id.imageButtonTextSizeNormal)).setImageResource(R.drawable.text_size_normal_selected);
                break;
            case 3:
                ((ImageButton)view.findViewById(R.id.imageButtonTextSizeBigger)).setImageResource(R.drawable.text_size_bigger_selected);
                break;
        }

        return view;
    }

    /**
     * Scales dp by the display density: 16 dp at density 2.0 gives 32 px, and the int cast drops
     * any fraction.
     */
    public int dpToPx(float valueInDp) {
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    private void setDialogPosition() {
        int relativeToX = 200;
        int relativeToY = 0;
        if (source == null) {
            relativeToX = 200;
            relativeToY = 0;
            Window w = getDialog().getWindow();
            // Left and top gravity make params.x and params.y offsets from the screen's top-left
            // corner, so the window lands at pixel (200, 0).
            w.setGravity(Gravity.LEFT | Gravity.TOP);
            WindowManager.LayoutParams params = w.getAttributes();
            params.x = relativeToX - dpToPx(0);
            params.y = relativeToY - dpToPx(0);
            w.setAttributes(params);
        } else {
            int[] location = new int[2];

            source.getLocationOnScreen(location);

            relativeToX = location[0];
            relativeToY = location[1];
            Window w = getDialog().getWindow();
            w.setGravity(Gravity.LEFT | Gravity.TOP);
            WindowManager.LayoutParams params = w.getAttributes();
            // The dialog's corner goes 16 dp right of and 24 dp below the anchor's top-left
            // corner; an anchor at (100, 50) on a density 2.0 screen gives (132, 98).
            params.x = relativeToX + dpToPx(16);
            params.y = relativeToY + dpToPx(24);
            w.setAttributes(params);

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clears the window background so only the inflated layout's own drawing shows.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before its content is set, so it is done on the
        // freshly created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public interface TextSizeDialogListener {
        void onFinishEditDialog(int textSize);
    }

    public TextSizeDialogListener dialogListener;
}
