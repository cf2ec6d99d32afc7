package com.altarel.IMP.ui.viewcontroller;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;

/**
 * Prompt is an alert dialog that presents a list of choices.
 */
@SuppressLint("ValidFragment")
public class Prompt extends ViewController implements View.OnClickListener {

    /**
     * Prompt item descriptor.
     */
    public static class Choice {

        /**
         * Never null: a null text is stored as an empty string, so item setup can call length() on
         * it directly.
         */
        private String text;

        private Bitmap image;

        private boolean checked;

        private Object value;

        /**
         * Creates a new Prompt item instance.
         *
         * @param text    the choice text.
         * @param checked the choice checked state.
         */
        public Choice(String text, boolean checked) {
            // An empty text leaves the item title as the layout defines it.
            this.text = (text != null) ? text : "";
            this.checked = checked;
        }

        /**
         * Creates a new Prompt item instance.
         *
         * @param resid   the text string resource id.
         * @param checked the choice checked state.
         */
        public Choice(int resid, boolean checked) {
            // The string is resolved once, when the choice is built, from the application's
            // resources.
            this(ApplicationHolder.getInstance().getResources().getString(resid), checked);
        }

        /**
         * Returns the item check state
         *
         * @return item check state.
         */
        public boolean isChecked() {
            return checked;
        }

        /**
         * Sets the item check state.
         *
         * @param checked item check state.
         */
        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        /**
         * Sets the image.
         *
         * @param image the item image.
         */
        public void setImage(Bitmap image) {
            this.image = image;
        }

        /**
         * Sets the image resource.
         *
         * @param resid the drawable resource ID for the item image.
         */
        public void setImageResource(int resid) {
            Resources resources = ApplicationHolder.getInstance().getResources();
            // The drawable is decoded into a Bitmap right away. If decoding yields null, the
            // item's image view is not shown.
            setImage(BitmapFactory.decodeResource(resources, resid));
        }

        /**
         * Carries caller data. The prompt never reads this value.
         */
        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    /**
     * Prompt alert title string.
     */
    private String title = "";

    /**
     * Prompt alert subtitle string. Can be null.
     */
    private String subtitle;

    /**
     * True if choices are checkable. Default is false.
     */
    private boolean checkable;

    /**
     * Selected choice or null if cancelled.
     */
    private Choice selectedChoice;

    /**
     * Array of choices.
     */
    private ArrayList<Choice> choices = new ArrayList<>();

    /**
     * View that holds the list of items.
     */
    private LinearLayout itemList;

    /**
     * Sets the prompt alert title.
     *
     * @param title the title.
     */
    public void setTitle(String title) {
        this.title = (title != null) ? title : "";
    }

    /**
     * Sets the prompt alert title from string resource.
     *
     * @param resid the title resource id.
     */
    public void setTitleResource(int resid) {
        this.title = ApplicationHolder.getInstance().getResources().getString(resid);
    }

    /**
     * Sets the prompt alert subtitle.
     *
     * @param subtitle the subtitle.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Adds a choice item.
     *
     * @param choice the choice item.
     */
    public void addChoice(Choice choice) {
        // Null is rejected here so that view creation and onClick can use every entry without a
        // check.
        if (choice == null) {
            throw new NullPointerException();
        }

        choices.add(choice);
    }

    public void addChoiceWithValue(int resid, Object value) {
        Choice choice = new Choice(resid, false);
        choice.setValue(value);
        addChoice(choice);
    }

    /**
     * Returns the selected choice.
     *
     * @return the selected choice or null if none selected or the dialog was cancelled.
     */
    public Choice getSelectedChoice() {
        return selectedChoice;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A touch outside closes the dialog. That dismissal goes through onDismiss to dismiss(),
        // so the result is RESULT_CANCEL and getSelectedChoice() returns null.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Focus starts on the first item so key navigation begins on a choice. With no
                // choices there is nothing to focus.
                View v =(Prompt.this.choices != null && Prompt.this.choices.size() > 0) ?
                        itemList.getChildAt(0) : null;

                if (v != null) {
                    v.requestFocus();
                }
            }
        });

        return dialog;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.prompt_layout, container, false);

        TextView tv = (TextView) v.findViewById(R.id.title);
        tv.setText(title);

        tv = (TextView) v.findViewById(R.id.subtitle);
        if (subtitle != null) {
            tv.setText(subtitle);
        } else {
            tv.setVisibility(View.GONE);
        }

        // Items are added in the order of choices, so child i of itemList always belongs to
        // choices.get(i). onClick relies on this pairing.
        itemList = (LinearLayout) v.findViewById(R.id.itemList);
        for (Choice choice : choices) {
            View itemView = inflater.inflate(R.layout.prompt_item_layout, itemList, false);
            TextView titleView = (TextView) itemView.findViewById(R.id.title);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
            // The image view is shown only for choices that have an image.
            if (choice.image != null) {
                imageView.setImageBitmap(choice.image);
                imageView.setVisibility(View.VISIBLE);
            }

            if (choice.text.length() > 0) {
                titleView.setText(choice.text);
            }

            // When choices are not checkable, the item keeps the look given by the layout.
            if (checkable) {
                updateItemState(itemView, choice.isChecked());
            }

            itemView.setOnClickListener(this);
            // onClick finds the choice through this tag.
            itemView.setTag(choice);

            itemList.addView(itemView);
        }

        return v;
    }

    @Override
    public int getModalTheme() {
        // This theme is not one of the phone or fullscreen themes. The prompt therefore wraps its
        // content and can be resized on tablets.
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    @Override
    public void dismiss() {
        // Any dismissal through this method, such as the back key, a touch outside or
        // dismissActiveDialogs, reports no selection.
        selectedChoice = null;
        super.dismiss(ViewController.RESULT_CANCEL);
    }

    /**
     * Unchecked items get no check background and black text. Checked items get the check drawable
     * and the accent color. This needs the fragment to be attached for resources and context.
     */
    private void updateItemState(View itemView, boolean checked) {
        ImageView iv = (ImageView) itemView.findViewById(R.id.check_image);
        TextView tv = (TextView) itemView.findViewById(R.id.title);

        Drawable background = null;
        int textColor = Color.BLACK;

        final Resources r = getResources();

        if (checked) {
            final Context c = getContext();
            background = ContextCompat.getDrawable(c, R.drawable.icon_check_checked);
            textColor = ResourcesCompat.getColor(r, R.color.accent_on_light, c.getTheme());
        }

        iv.setBackground(background);
        tv.setTextColor(textColor);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Choice) {
            Choice choice = (Choice) v.getTag();
            selectedChoice = choice;

            // The result is 1000 plus the index of the tapped choice. For example, the third
            // choice (index 2) gives 1002, which stays clear of RESULT_CANCEL (0) and RESULT_OK
            // (1).
            int result = 0;

            // Loop through all items, mark as not checked and update state
            for (int i = 0; i < choices.size(); ++i) {
                final Choice item = choices.get(i);
                item.setChecked(false);
                updateItemState(itemList.getChildAt(i), false);

                // The match is by identity. If the same Choice was added twice, the last index
                // wins.
                if (item == choice) {
                    result = i;
                }
            }

            // The result code of a choice is 1000 plus its index
            result += 1000;

            // If items are checkable then mark the selected one as checked
            if (checkable) {
                // The loop above has just cleared every item, so this toggle always ends checked.
                choice.setChecked(!choice.isChecked());
                updateItemState(v, choice.isChecked());

                // Delay dismissal to give time to see the checked state.
                final int resultCode = result;
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // dismiss(int) is final and does not go through the override above, so
                        // selectedChoice stays set.
                        dismiss(resultCode);
                    }
                }, 250);
            } else {
                // Calls dismiss(int) directly so that the selection is kept, unlike dismiss().
                dismiss(result);
            }
        }
    }
}
