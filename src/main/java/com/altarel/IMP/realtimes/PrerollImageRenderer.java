/*
 * Draws a title card bitmap, 896 by 504 unless changed through the setters, with optional artwork,
 * a tinted overlay, a title wrapped to at most two lines and an optional subtitle. renderBitmap
 * must run first, because it stores the bitmap that toPngBytes, saveTo and savePreroll write out
 * as PNG. When no artwork loads and the config names a splash asset, that asset becomes the canvas
 * instead of a blank bitmap.
 */
package com.altarel.IMP.realtimes;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.util.PathUtils;
import com.altarel.util.URL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PrerollImageRenderer {
    private Bitmap artwork;
    private String mainText;
    private String subText;
    private Bitmap bitmap;
    private URL imageUrl;
    private int width, height;
    private int accentColor;
    private int backgroundColor, textColor;
    private final ImageOptions imageOptions;

    /**
     * A null title or subtitle becomes an empty string, which the isEmpty and contains checks in
     * drawCard rely on.
     */
    public PrerollImageRenderer(URL imageUrl, String title, String subtitle, int accentColor) {
        this.imageUrl = imageUrl;
        width = 896;
        height = 504;
        subText = (subtitle != null) ? subtitle : "";
        mainText = (title != null) ? title : "";
        this.accentColor = accentColor;

        artwork = null;

        textColor = Theme.defaultTitleColor;

        imageOptions = new ImageOptions();
        imageOptions.setQuality(5);
        imageOptions.setRetryCount(0);
        imageOptions.setSampleSize(2);
        imageOptions.setUseDisk(true);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Bitmap renderBitmap() throws IOException {

        // load the artwork first; it stays null on error
        // or when the image is not available yet
        loadArtwork();

        String splashUrl = ConfigManager.getConfig().getSplashAssetPath();
        bitmap = null;

        // With the splash, backgroundColor 0 makes the overlay fully transparent so the splash
        // shows unchanged. A blank card instead gets accentColor over the artwork, or the theme
        // background when there is no artwork.
        if (splashUrl != null && artwork == null) {
            AssetManager assetManager = getAssetManager();
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inMutable = true;
            InputStream ims = assetManager.open(splashUrl);
            bitmap = BitmapFactory.decodeStream(ims, null, bfo);
            ims.close();
            backgroundColor = 0x0;
        }
        else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            backgroundColor = (artwork != null) ? accentColor : Theme.defaultBackgroundColor;
        }

        drawCard(bitmap);
        return bitmap;
    }

    @Nullable
    private void loadArtwork() {

        DecodedImage decodedImage;

        artwork = null;
        decodedImage = null;

        try {
             if (imageUrl != null) {
                 decodedImage = ImageManager.getInstance().loadSync(imageUrl, width, height, 2, imageOptions);
              }
        }
        catch (Exception ex) {
            // artwork stays null
        }

        if (decodedImage != null && decodedImage.getBitmap() != null) {
            artwork = decodedImage.getBitmap();
        }
        else {
            artwork = null;
        }
    }

    private void drawCard(Bitmap bitmap) {
        // BitmapFactory returns null when the splash cannot be decoded, and then nothing is drawn.
        if (bitmap == null) {
            return;
        }

        Canvas canvas = new Canvas(bitmap);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(backgroundColor);

        // Sizes scale with width using integer division: a width of 896 gives a 56 title and a 28
        // subtitle.
        float titleSize = width / 16;
        float subtitleSize = width / 32;

        textPaint.setColor(textColor);
        textPaint.setTextSize(titleSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (artwork != null) {
            // Artwork is centred without scaling, so artwork larger than the card loses equal
            // margins on each side.
            int deltaX = (width - artwork.getWidth()) / 2;
            int deltaY = (height - artwork.getHeight()) / 2;
            canvas.drawBitmap(artwork, deltaX, deltaY, null);
        }

        // Drawn after the artwork, so a see-through backgroundColor tints it.
        canvas.drawRect(0, 0, width, height, paint);

        // fit the title into at most two lines

        String[] textToFit = wrapText(textPaint, (int) (width * .8));

        // With an empty title, subText.contains("") is true, so the mainText.isEmpty() check is
        // what lets the subtitle through.
        boolean showSubtitle = !subText.isEmpty() &&
                (mainText.isEmpty() || !subText.contains(mainText)) &&
                (subText.isEmpty() || !mainText.contains(subText));

        // At height 504 the title baseline is about 237 when a subtitle follows and about 277
        // otherwise; a second title line goes 1.2 title sizes lower, about 67.
        float textHeight = (showSubtitle) ? height * .47f : height * .55f;
        if (mainText.length() > 0) {
            canvas.drawText(textToFit[0], width / 2, textHeight, textPaint);
            if (!textToFit[1].isEmpty()) {
                textHeight += titleSize * 1.2f;
                canvas.drawText(textToFit[1], width / 2, textHeight, textPaint);
            }
        }

        textPaint.setTextSize(subtitleSize);
        // The subtitle baseline sits 0.12 of the height, about 60, below the last title baseline.
        textHeight += height * .12f;

        if (showSubtitle) {
            canvas.drawText(subText, width / 2, textHeight, textPaint);
        }
    }

    /**
     * The first word is always taken even if it alone is too wide, and every word left over goes
     * on the second line. An overlong second line is first cut to a character count scaled by
     * width divided by its measured length, then trimmed one character at a time. Example: width
     * 716 and a 41-character line measuring 1000 is first cut to 28 characters.
     */
    private String[] wrapText(TextPaint paint, int width) {
        // will return either one line or as many as will fit with an elipsis on the second
        String[] text = { "", "" };

        String[] words = mainText.split("\\s+");

        int i;
        String line = "";
        for (i = 0; i < words.length; i++) {
            String newLine = line + ' ' + words[i];
            if (i > 0 && paint.measureText(newLine) > width) {
                break;
            }
            line = newLine;
        }
        text[0] = line;

        String secondLine = "";
        for (; i < words.length; i++) {
            secondLine += words[i] + ' ';
        }

        float len = paint.measureText(secondLine);
        if (len >= width) {
            i = (int) ((width * (secondLine.length() - 1)) / len);
            secondLine = secondLine.substring(0, i);
            while (paint.measureText(secondLine + "...") > width) {
                secondLine = secondLine.substring(0, secondLine.length() - 1);
            }
            secondLine += "...";
        }

        // fit second line as much as possible with eliptical terminator at the end
        text[1] = secondLine;
        return text;
    }

    private AssetManager getAssetManager() {
        return ApplicationHolder.getInstance().getAssets();
    }

    /**
     * Writes preroll.png into the configured storage directory, replacing any earlier card.
     */
    public URL savePreroll() throws IOException {
        AppConfig configManager = ConfigManager.getConfig();
        File imagePath = configManager.getStorageDirectory(ApplicationHolder.getInstance().getAppContext(), true);
        File imageFile = new File(PathUtils.join(imagePath.getAbsolutePath(), "preroll.png"));

        return saveTo(imageFile);
    }

    public byte[] toPngBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
        return bos.toByteArray();
    }

    /**
     * PNG is lossless, so the quality value 90 has no effect. A failure while closing the stream
     * is printed rather than thrown.
     */
    public URL saveTo(@NonNull File imageFile) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);

            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return URL.forFile(imageFile);
    }
}
