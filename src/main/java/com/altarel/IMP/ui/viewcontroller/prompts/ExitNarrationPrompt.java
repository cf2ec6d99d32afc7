/*
 * Asks whether to save a narration before leaving and reports the answer to an ExitListener as an
 * integer code. Assigning the listener immediately shows the prompt. PromptBase then calls back
 * with the selected choice's value, which this class turns into a code, and afterwards the
 * listener is cleared.
 */
package com.altarel.IMP.ui.viewcontroller.prompts;

import android.content.res.Resources;

import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.List;

public class ExitNarrationPrompt extends PromptBase {

    private boolean allowSave;
    private ExitListener listener;

    public ExitNarrationPrompt(boolean allowSave) {
        this.allowSave = allowSave;
    }

    /**
     * Setting the listener is also what displays the prompt, so it must be called once for each
     * time the prompt should appear.
     */
    public void setListener(ExitListener listener) {
        this.listener = listener;

        show();
    }

    @Override
    protected String getMessage() {
        ApplicationHolder holder = ApplicationHolder.getInstance();
        return holder.getResources().getString(R.string.narration_not_saved_info);
    }

    @Override
    protected List<Prompt.Choice> getChoices() {
        List<Prompt.Choice> choices = new ArrayList<Prompt.Choice>(3);
        Resources res = ApplicationHolder.getInstance().getResources();
        Prompt.Choice choice;

        // PromptBase reports the choice's value, not its position in the list. So Save is always 1
        // and Close is always 0, whether or not Save is offered.
        if (allowSave) {
            choice = new Prompt.Choice(res.getString(R.string.save), false);
            choice.setValue(1);
            choices.add(choice);
        }

        choice = new Prompt.Choice(res.getString(R.string.close_without_saving), false);
        choice.setValue(0);
        choices.add(choice);

        return choices;
    }

    @Override
    protected void onChoiceSelected(int index, boolean isCancel) {
        if (listener != null) {
            // A cancel arrives as index -1 and is mapped to 2, so the listener receives 0 for
            // close, 1 for save and 2 for cancel.
            listener.handleExitNarrationRecordingPromptSelection(isCancel ? 2 : index);
        }
    }

    @Override
    protected void onDismissed() {
        listener = null;
    }

    public interface ExitListener {
        public void handleExitNarrationRecordingPromptSelection(int selection);
    }
}
