/*
 * Multi-line text field whose keyboard still offers the editor action key instead of only a
 * newline.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

public class MultiLineEditText extends AppCompatEditText
{
    public MultiLineEditText(Context context)
    {
        super(context);
    }

    public MultiLineEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MultiLineEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // The base class fills outAttrs first, so the flag is cleared afterwards to override what
        // it set.
        InputConnection c = super.onCreateInputConnection(outAttrs);
        
        // Clear the IME_FLAG_NO_ENTER_ACTION flag so the editor action is offered
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        
        return c;
    }
}
