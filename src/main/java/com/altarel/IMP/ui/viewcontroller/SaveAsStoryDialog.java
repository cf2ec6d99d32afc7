package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.RealTimesSDK.R;

public final class SaveAsStoryDialog extends ViewController implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener
{
	// the edit text view
	private EditText textField;

	// the cancel and continue buttons
	private Button negativeButton;
	private Button positiveButton;

	private String initialText = "";

	public String getEnteredText()
	{
		// Trims the ends, then removes inner newlines: "  a\nb \n" becomes "ab".
		return textField.getText().toString().trim().replace("\n", "");
	}

	/**
	 * Takes effect only if called before the content view is created, because it is applied there.
	 * A null value becomes an empty string.
	 */
	public void setInitialText(String string)
	{
		initialText = string != null ? string : "";
	}

	@Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.save_as_story_dialog, container, false);

		// get all the buttons of interest
		negativeButton = (Button)view.findViewById(R.id.negative);
		negativeButton.setOnClickListener(this);
		positiveButton = (Button)view.findViewById(R.id.positive);
		positiveButton.setOnClickListener(this);
		// Starts disabled. The setText below triggers afterTextChanged, which enables it when the
		// initial text is not blank.
		positiveButton.setEnabled(false);

		// edit text
		textField = (EditText)view.findViewById(R.id.rd_edittext);
		textField.addTextChangedListener(this);
		textField.setOnFocusChangeListener(this);
		textField.setOnEditorActionListener(this);
		// Caps the field at 70 characters.
		textField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(70) });
		textField.setText(initialText);

		return view;
	}

	@Override
    public int getModalTheme()
	{
		return R.style.Theme_RPC_Light_Dialog_Alert;
	}

	//
	// View.OnClickListener interface
	//

	@Override
	public void onClick(View v)
	{
		if (negativeButton == v)			// cancel
		{
			dismiss(RESULT_CANCEL);
		}
		else if (positiveButton == v)		// continue
		{
			dismiss(RESULT_OK);
		}
	}

	//
	// View.OnFocusChangeListener interface
	//
	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		if (hasFocus && view == textField)
			showVirtualKeyboard(textField, 0);
	}

	//
	// TextWatcher interface
	//

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		positiveButton.setEnabled(s.toString().trim().length() > 0);
	}

	//
	// EditText listener
	//
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean handled = false;
		// Reacting only to ACTION_DOWN keeps one Enter press from dismissing twice. Either path
		// dismisses with RESULT_OK only when the continue button is enabled.
		if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
		{
			if (positiveButton.isEnabled())
				dismiss(RESULT_OK);
			handled = true;
		}

		return handled;
	}
}
