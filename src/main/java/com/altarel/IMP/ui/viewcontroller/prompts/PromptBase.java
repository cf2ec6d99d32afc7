/*
 * Template for a one-question modal prompt. Subclasses supply the message, the choices and the
 * callbacks. show builds a Prompt and presents it modally; when presentation finishes, it reports
 * the selected choice and then calls onDismissed.
 */
package com.altarel.IMP.ui.viewcontroller.prompts;

import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.ViewController;

public abstract class PromptBase {

    protected abstract String getMessage();
    protected abstract java.util.List<Prompt.Choice> getChoices();
    protected abstract void onChoiceSelected(int index, boolean isCancel);
    protected abstract void onDismissed();

    protected String getTitle() {
        return null;
    }

    protected void show() {
        final Prompt prompt = buildPrompt();
        prompt.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int status) {
                // No selected choice counts as a cancel and reports index -1. Otherwise each
                // choice's value must be an Integer, because it is cast and passed on as the
                // index.
                Prompt.Choice choice = prompt.getSelectedChoice();
                if (choice == null) {
                    // user cancelled prompt
                    onChoiceSelected(-1, true);
                } else {
                    onChoiceSelected((Integer) choice.getValue(), false);
                }

                onDismissed();
            }
        });
    }

    private Prompt buildPrompt() {
        // build the prompt
        Prompt prompt = new Prompt();

        // The message goes into the prompt's title, and getTitle's result goes into its subtitle.
        prompt.setTitle(getMessage());
        prompt.setSubtitle(getTitle());

        for(Prompt.Choice choice: getChoices()) {
            prompt.addChoice(choice);
        }

        return prompt;
    }

}
