/*
 * Lets the user pick a border colour or texture for a collage, its thickness and the corner width.
 * The editor works on a PhotoCollageBorder built from the layout's border and on a width taken
 * from the layout's spacing. The caller reads getBorder and getBorderWidth after a RESULT_OK
 * dismissal. setCollage has to run before the content view is built, because the seek bars take
 * their starting progress from those values.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;

/**
 * Picks the collage border: a colour or one of the texture patterns, its thickness, and the
 * corner width of the cells. Dismisses with RESULT_OK when done.
 */
public final class CollageBordersEditor extends ViewController implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * These are the swatch colours as ARGB ints. Each one is also stored as its swatch's tag,
     * which is how onClick tells a colour click from a pattern click.
     */
    private static final int[] COLORS = { Color.WHITE, Color.BLACK, Color.LTGRAY, Color.DKGRAY, Color.RED,
            0xFFFF9800, Color.YELLOW, Color.GREEN, Color.BLUE, 0xFF9C27B0, 0xFFE91E63 };
    /**
     * Thickness and corner width are fractions of the collage, chosen in steps of 0.001.
     */
    private static final float MAX_WIDTH = 0.05f;
    /**
     * Both seek bars run from 0 to STEPS, so a progress of 20 stands for 0.02.
     */
    private static final int STEPS = 50;

    /**
     * Starts as a default border, so getBorder has a value even before setCollage runs. setCollage
     * replaces it with one built from the collage's layout.
     */
    private PhotoCollageBorder border = new PhotoCollageBorder();
    /**
     * Holds the layout's spacing. spacingBar changes it; thicknessBar changes the border's
     * thickness instead.
     */
    private float borderWidth;
    private SeekBar thicknessBar;
    private SeekBar spacingBar;

    public void setCollage(@NonNull PhotoCollage collage)
    {
        border = new PhotoCollageBorder(collage.getLayout().getBorder());
        borderWidth = collage.getLayout().getSpacing();
    }

    @NonNull
    public PhotoCollageBorder getBorder()
    {
        return border;
    }

    public float getBorderWidth()
    {
        return borderWidth;
    }

    @Override
    public int getModalTheme()
    {
        return R.style.Theme_RPC_Dark_Dialog_Phone;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.photo_collage_borders_editor_layout, container, false);
        // Swatches and pattern tiles are squares the height of a dialog button.
        int size = getResources().getDimensionPixelSize(R.dimen.rpc_dialog_button_height);

        view.findViewById(R.id.back_button).setOnClickListener(this);
        view.findViewById(R.id.right_button).setOnClickListener(this);

        ViewGroup colorsList = view.findViewById(R.id.colors_list);

        for (int color : COLORS)
        {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            swatch.setTag(color);
            swatch.setOnClickListener(this);
            colorsList.addView(swatch, new LinearLayout.LayoutParams(size, size));
        }

        ViewGroup patternsList = view.findViewById(R.id.patterns_list);

        for (PatternItem pattern : PatternItem.getPatterns())
        {
            PhotoCollageTextureView textureView = new PhotoCollageTextureView(getContext());
            textureView.setTexture(pattern);
            textureView.setTag(pattern);
            textureView.setOnClickListener(this);
            patternsList.addView(textureView, new LinearLayout.LayoutParams(size, size));
        }

        thicknessBar = view.findViewById(R.id.thickness_bar);
        thicknessBar.setMax(STEPS);
        // Converts the stored width back to bar progress: 0.012 / 0.05 * 50 = 12.
        thicknessBar.setProgress(Math.round(border.getThickness() / MAX_WIDTH * STEPS));
        thicknessBar.setOnSeekBarChangeListener(this);

        spacingBar = view.findViewById(R.id.spacing_bar);
        spacingBar.setMax(STEPS);
        spacingBar.setProgress(Math.round(borderWidth / MAX_WIDTH * STEPS));
        spacingBar.setOnSeekBarChangeListener(this);

        return view;
    }

    @Override
    public void onClick(View view)
    {
        // The two buttons are matched by id first. Any other clicked view is a swatch or a pattern
        // tile, and the type of its tag tells which.
        if (view.getId() == R.id.back_button)
        {
            dismiss(RESULT_CANCEL);
        }
        else if (view.getId() == R.id.right_button)
        {
            dismiss(RESULT_OK);
        }
        else if (view.getTag() instanceof PatternItem)
        {
            // The type is set together with the value, so the border switches between texture and
            // colour mode whenever a tile or swatch is picked.
            border.setType(PhotoCollageBorder.Type.TEXTURE);
            border.setTexture((PatternItem) view.getTag());
        }
        else if (view.getTag() instanceof Integer)
        {
            border.setType(PhotoCollageBorder.Type.COLOR);
            border.setColor((Integer) view.getTag());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Progress maps linearly to a fraction: 30 gives 0.05 * 30 / 50 = 0.03.
        float value = MAX_WIDTH * progress / STEPS;

        // Any bar other than thicknessBar is taken to be spacingBar.
        if (seekBar == thicknessBar)
            border.setThickness(value);
        else
            borderWidth = value;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
