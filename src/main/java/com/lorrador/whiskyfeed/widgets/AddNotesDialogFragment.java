/*
 * A dialog with one text field and two buttons that hands the typed text back to a listener. The
 * caller sets the listener with setDialogListener and may preload text with setEditText. If the
 * view doesn't exist yet, that text is kept in mTextToChange and applied once in onCreateView,
 * which also relabels the buttons SAVE and CANCEL. The add button starts disabled, and a text
 * watcher enables it only while the field is non-empty. Either button reports to the listener and
 * then dismisses the dialog.
 */
package com.lorrador.whiskyfeed.widgets;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.lorrador.whiskyfeed.R;

public class AddNotesDialogFragment extends DialogFragment {
	
	private AddNotesDialogListener dialogListener;
	
    public AddNotesDialogFragment() {
        // Empty constructor required for DialogFragment
    }
    
    /**
     * Holds pending preload text; it is non-null only between a setEditText call made before the
     * view exists and the next onCreateView, which consumes and clears it.
     */
    private String mTextToChange;

	public void setEditText(String text) {
		// With a live view the text and labels change at once; otherwise they are deferred to
		// onCreateView.
		if (getView() != null) {
			((EditText) getView().findViewById(R.id.editText1)).setText(text);
			((Button) getView().findViewById(R.id.buttonAdd)).setText("SAVE");
			((Button) getView().findViewById(R.id.buttonSkip)).setText("CANCEL");
		} else {
			mTextToChange = text;
		}
	}
	
	public void setDialogListener(AddNotesDialogListener listener) {
		dialogListener = listener;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_notes_dialog, container);
        
        view.findViewById(R.id.buttonSkip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The skip button reports didSkip true but still passes the field's current text.
				dialogListener.onFinishEditDialog(true, ((EditText) getView().findViewById(R.id.editText1)).getText().toString());
				dismiss();
			}
		});
        
        view.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogListener.onFinishEditDialog(false, ((EditText) getView().findViewById(R.id.editText1)).getText().toString());
				dismiss();
			}
		});
        
        // Starts disabled so empty text can't be submitted; the watcher added below toggles it
        // with the field's length.
        view.findViewById(R.id.buttonAdd).setBackgroundResource(R.drawable.button_orange_disabled);
        view.findViewById(R.id.buttonAdd).setEnabled(false);
        
        if (mTextToChange != null) {
        	((EditText) view.findViewById(R.id.editText1)).setText(mTextToChange);
			((Button) view.findViewById(R.id.buttonAdd)).setText("SAVE");
			((Button) view.findViewById(R.id.buttonSkip)).setText("CANCEL");
        	// Cleared after use so a later recreation of the view doesn't reapply old text.
        	mTextToChange = null;
        }
        
        ((EditText) view.findViewById(R.id.editText1)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Example: typing one character gives length 1, which enables add with the orange
				// drawable. Clearing the field brings back the disabled drawable and state.
				if (s.length() > 0) {
					getView().findViewById(R.id.buttonAdd).setBackgroundResource(R.drawable.button_orange);
			        getView().findViewById(R.id.buttonAdd).setEnabled(true);
				} else {
					getView().findViewById(R.id.buttonAdd).setBackgroundResource(R.drawable.button_orange_disabled);
			        getView().findViewById(R.id.buttonAdd).setEnabled(false);
				}
			}
		});
        
        return view;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    // Called here because window features must be requested before content is added, and
	    // DialogFragment installs the inflated view as content later.
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    
	    return dialog;
	}
        
    /**
     * Callback that receives which button closed the dialog and the field's text.
     */
    public static interface AddNotesDialogListener {
         void onFinishEditDialog(boolean didSkip, String inputText);
    }
     
}
