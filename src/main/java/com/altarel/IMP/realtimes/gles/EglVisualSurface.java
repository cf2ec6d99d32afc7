/*
 * Renders frames of a composition into an EGL surface for on-screen display or for an encoder.
 * Each frame has two sides, left and right, each with a SurfaceTexture for video and a
 * PhotoAnimation for photos. drawFrame asks the CompositionTrack for the transition at the frame
 * time and draws one side (fades) or both sides, each through a cached Viewport. The Viewport is
 * derived from the scaling mode, zoom, offsets and an auto-scaling factor that fades with time.
 * Calls must come in order: setRenderer creates the texture ids, then createSurfaceTextures wraps
 * them, then setFrame/redraw draw, and release frees them.
 */
package com.altarel.IMP.realtimes.gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Build;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.CompositionPhoto;
import com.altarel.IMP.realtimes.compositor.CompositionTrack;
import com.altarel.IMP.realtimes.compositor.Transition;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.EngineSurface;
import com.altarel.IMP.realtimes.engine.EngineSync;
import com.altarel.IMP.realtimes.engine.FrameQueue;
import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.Logger;

public class EglVisualSurface {
    private EglSurfaceBase eglSurface;     // EGL surface to render to
    private EngineSurface engineSurface;  // Engine Surface Wrapper (to be used for encoding support)
    /**
     * True only for the constructor that takes an EngineSurface; it turns on the encoder path in
     * drawFrame, saveFrame and dropFrames.
     */
    private boolean isEncoder;

    private TextureRenderer renderer;

    private SurfaceTexture leftTexture;
    private int leftTextureId;
    /**
     * Texture unit handed to drawImage for photo sections; video sections draw from leftTextureId
     * through the SurfaceTexture instead.
     */
    private int leftTextureUnit;
    /**
     * Incremented by updateTexture for every frame consumed on this side, photo or video.
     */
    private long leftFrameCount;

    private SurfaceTexture rightTexture;
    private int rightTextureId;
    private int rightTextureUnit;
    private long rightFrameCount;

    private int watermarkWidth;
    private int watermarkHeight;
    /**
     * Composition time before which drawFrame adds the watermark on the encoder path; set by
     * setWatermark.
     */
    private long watermarkStart;
    /**
     * -1 means no watermark texture is loaded; release and drawFrame both test for this value.
     */
    private int watermarkTextureId = -1;
    private Viewport watermarkViewport;
    private StoryPlayer.StoryWatermarkPosition watermarkPosition;

    /**
     * Cached transition for the current time range, valid until nextFrameTime; drawFrame refreshes
     * both when a frame reaches nextFrameTime.
     */
    private Transition currentTransitionSource;
    private long nextFrameTime;
    private ViewportListener listener;

    public enum AutoScaling {
        aspectFillScreen,    // Fill the whole screen, cutting off parts of the image if necessary
        aspectFill43Box,     // Fit a 4:3 box to the screen
        none;                // Do not use Auto Scaling

        /**
         * Maps each mode to a numeric code; the default branch shares none's code 0.
         */
        public int getCode()
        {
            switch(this) {
                default:
                case none:
                    return 0;
                case aspectFill43Box:
                    return 1;
                case aspectFillScreen:
                    return 2;
            }
        }
    }

    // Viewport related variables
    private PhotoExtractor.Scaling scaling = PhotoExtractor.Scaling.aspectFit;
    /**
     * When not none, updateFadeScale fades currentScale toward autoScaleRatio, but only in
     * portrait (height > width).
     */
    private EglVisualSurface.AutoScaling autoScaling = AutoScaling.none;
    /**
     * Ratio of the auto-scaling target scale to the plain aspect-fit scale; 1.0 means auto-scaling
     * changes nothing.
     */
    private float autoScaleRatio = 1.0f;

    // Autoscaling fade-in/fade-out times
    private long fadeInStart;
    private long fadeInEnd;
    private long fadeOutStart;
    private long fadeOutEnd;

    /**
     * Factor between 1.0 and autoScaleRatio, recomputed each frame by updateFadeScale and
     * multiplied into every viewport.
     */
    private float currentScale = 1.0f;
    /**
     * Scale that maps the animation size into the surface under the current scaling mode;
     * recomputed whenever scaling or size changes.
     */
    private float fitScale;
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Largest viewport GL allows, read lazily by queryViewportSize; computeViewport clamps
     * rendered sizes to it.
     */
    private int viewportWidth = -1;
    private int viewportHeight = -1;
    /**
     * Surface size in pixels, replaced by reconfigure; viewports are centred inside it.
     */
    int width;
    int height;

    private float zoom = 1.0f;

    /**
     * Cached viewports for each side; reset() marks them stale so the next drawSection recomputes
     * them.
     */
    private Viewport leftViewport = new Viewport();
    private Viewport rightViewport = new Viewport();

    /**
     * Set when reconfigure downgraded aspectFill to aspectFit for portrait, so a later landscape
     * reconfigure can restore aspectFill.
     */
    private boolean scalingReduced;
    /**
     * Set by toggleScaling in portrait so manual toggling wins over auto-scaling; cleared by every
     * reconfigure.
     */
    private boolean autoScalingSuppressed;

    private PhotoAnimation leftAnimation;
    private PhotoAnimation rightAnimation;

    private CompositionTrack compositor;
    /**
     * Last frame passed to setFrame; redraw and saveFrame replay it without consuming new video
     * frames.
     */
    private FrameQueue.Frame pendingFrame;

    /**
     * Constructor for EglVisualSurface
     *
     * @param eglSurface   the EGL window surface
     * @param compositor   CompositionTrack object for rendering the video
     * @param profile      desired export HelixVideoTranscoder.Profile
     * @param listener     callback listener (invoked once viewport is ready)
     */
    public EglVisualSurface(EglWindowSurface eglSurface, int width, int height,
                            CompositionTrack compositor, HelixVideoTranscoder.Profile profile, ViewportListener listener) {

        // Display variant: no EngineSurface, and the listener gets a callback each time a viewport
        // is computed.
        this.eglSurface = eglSurface;
        this.isEncoder = false;
        this.listener = listener;

        initialize(width, height, compositor, profile);
    }

    /**
     * Constructor for EglVisualSurface
     *
     * @param eglSurface        the EGL window surface
     * @param engineSurface     Engine Surface Wrapper (to be used for encoding support)
     * @param compositor        CompositionTrack object for rendering the video
     * @param profile           desired export HelixVideoTranscoder.Profile
     */
    public EglVisualSurface(EglWindowSurface eglSurface, EngineSurface engineSurface, int width, int height,
                            CompositionTrack compositor, HelixVideoTranscoder.Profile profile) {

        // Encoder variant: drawFrame also makes engineSurface current, draws the watermark and
        // stamps presentation times.
        this.eglSurface = eglSurface;
        this.engineSurface = engineSurface;
        this.isEncoder = true;
        this.listener = null;

        initialize(width, height, compositor, profile);
    }

    /**
     * Shared setup for both constructors; compositor and profile must be non-null because they are
     * dereferenced at once.
     */
    private void initialize(int width, int height, CompositionTrack compositor, HelixVideoTranscoder.Profile profile) {
        this.width = width;
        this.height = height;
        this.compositor = compositor;

        // Primes the transition cache at time 0 so the first drawFrame has a source even before
        // its own refresh check.
        currentTransitionSource = compositor.getTransition(0);
        nextFrameTime = compositor.getNextTransitionTime(0);

        // Both animations use the export profile size, so left and right share one reference size;
        // only the left one is read for scale computations.
        leftAnimation = new PhotoAnimation(profile.getWidth(), profile.getHeight());
        rightAnimation = new PhotoAnimation(profile.getWidth(), profile.getHeight());

        fitScale = PhotoExtractor.computeScale(scaling, leftAnimation.getWidth(), leftAnimation.getHeight(), this.width, this.height);

        // Must run after leftAnimation exists, since updateAutoScaleRatio reads its size.
        autoScalingSuppressed = false;
        scalingReduced = false;
        updateAutoScaleRatio();

        // Premultiplied-alpha blending: the source colour is added in full and the destination is
        // weighted by one minus source alpha; clearSurface sets the same state.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Stores the new surface geometry and returns the scaling actually in effect, which can differ
     * from the requested one when auto-scaling forces a downgrade.
     */
    public PhotoExtractor.Scaling reconfigure(PhotoExtractor.Scaling scaling, int width, int height, int offsetX, int offsetY, float zoom) {
        this.width = width;
        this.height = height;
        this.scaling = scaling;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.zoom = zoom;

        autoScalingSuppressed = false;
        // In portrait with auto-scaling on, aspectFill is replaced by aspectFit, and
        // scalingReduced records that this happened.
        if (width < height && autoScaling != AutoScaling.none && this.scaling == PhotoExtractor.Scaling.aspectFill) {
            Logger.logDebug("RP-RT-Engine", "VSFC: Reducing scaling to AspectFit since AutoScaling is on and device rotated to portrait");
            this.scaling = PhotoExtractor.Scaling.aspectFit;
            scalingReduced = true;
        }
        // Landscape restores aspectFill only after an earlier downgrade; a square surface (width
        // == height) triggers neither branch.
        if (width > height && autoScaling != AutoScaling.none && this.scalingReduced == true) {
            Logger.logDebug("RP-RT-Engine", "VSFC: Scaling back to AspectFill since AutoScaling is on and device rotated to landscape");
            this.scaling = PhotoExtractor.Scaling.aspectFill;
            scalingReduced = false;
        }

        // Uses this.scaling, the effective mode after the checks above, rather than the parameter.
        fitScale = PhotoExtractor.computeScale(this.scaling, leftAnimation.getWidth(), leftAnimation.getHeight(), width, height);
        updateAutoScaleRatio();

        // Cached viewports depend on width, height, offsets and zoom, so both are dropped and
        // rebuilt on the next draw.
        leftViewport.reset();
        rightViewport.reset();
        return this.scaling;
    }

    /**
     * Flips between aspectFit and aspectFill and returns the new mode. In portrait with
     * auto-scaling active, the first call suppresses auto-scaling, so later flips take effect. In
     * landscape with auto-scaling on, the mode is left unchanged and only fitScale and the
     * viewports are refreshed.
     */
    public PhotoExtractor.Scaling toggleScaling() {
        if (autoScaling != AutoScaling.none && autoScalingSuppressed == false && height > width) {
            Logger.logInfo("RP-RT-Engine", "VSFC: Toggle Scaling Mode - suppresing autoScaling");
            autoScalingSuppressed = true;
        }

        if (autoScalingSuppressed || autoScaling == AutoScaling.none) {
            if (scaling == PhotoExtractor.Scaling.aspectFill) {
                Logger.logInfo("RP-RT-Engine", "VSFC: Toggle Scaling Mode - going to aspectFill");
                scaling = PhotoExtractor.Scaling.aspectFit;
            } else if (scaling == PhotoExtractor.Scaling.aspectFit) {
                Logger.logInfo("RP-RT-Engine", "VSFC: Toggle Scaling Mode - going to aspectFit");
                scaling = PhotoExtractor.Scaling.aspectFill;
            } else {
                // Any scaling value other than the two handled leaves the mode unchanged.
                Logger.logError("RP-RT-Engine", "VSFC: Error toggling scaling mode - not sure what to do");
            }
        }
        fitScale = PhotoExtractor.computeScale(scaling, leftAnimation.getWidth(), leftAnimation.getHeight(), width, height);
        leftViewport.reset();
        rightViewport.reset();
        return scaling;
    }

    /**
     * Sets autoScaleRatio = target scale / aspect-fit scale for the animation size in the surface;
     * for none the target is the aspect-fit scale itself, so the ratio is exactly 1.0.
     */
    private void updateAutoScaleRatio() {
        float aspectFitScale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit, leftAnimation.getWidth(), leftAnimation.getHeight(), width, height);
        float finalScale;
        switch (autoScaling) {
            case aspectFill43Box:
            {
                // Pretends the content is a 4:3 box of the same height; e.g. a height of 720 gives
                // 720 * 4 / 3 = 960, so the box is 960x720, truncated to int.
                int effectiveWidth = (int)(leftAnimation.getHeight() * 4.0f / 3.0f);
                int effectiveHeight = leftAnimation.getHeight();
                finalScale =
                        PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit, effectiveWidth, effectiveHeight, width, height);
                break;
            }
            case aspectFillScreen:
            {
                finalScale =
                        PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFill, leftAnimation.getWidth(), leftAnimation.getHeight(), width, height);
                break;
            }
            default:
                finalScale = aspectFitScale;
                break;
        }
        autoScaleRatio = finalScale / aspectFitScale;
    }

    /**
     * GL calls need the surface's context current on this thread, taken under EngineSync.LOCK;
     * setRenderer must have run first.
     */
    public void applyFilter(RealTimesFilter filter) {
        synchronized (EngineSync.LOCK) {
            eglSurface.makeCurrent(false);
            renderer.setFilter(filter);
        }
    }

    public void applyTransition(RealTimesTransition transition) {
        synchronized (EngineSync.LOCK) {
            eglSurface.makeCurrent(false);
            renderer.setTransition(transition);
        }
    }

    /**
     * Stores the mode and builds two windows of 1000 time units, each centred on one argument.
     * E.g. storyDuration 2000 and fadeOutLength 30000 give a fade-in of 1500..2500 and a fade-out
     * of 29500..30500, which updateFadeScale reads.
     */
    public void setAutoScaling(EglVisualSurface.AutoScaling autoScale, long storyDuration, long fadeOutLength) {
        this.autoScaling = autoScale;
        updateAutoScaleRatio();
        this.fadeInStart = storyDuration - 500;
        this.fadeInEnd = fadeInStart + 1000;
        this.fadeOutStart = fadeOutLength - 500;
        this.fadeOutEnd = fadeOutStart + 1000;
    }

    public void setLeftTextureUnit(int unit) {
        leftTextureUnit = unit;
    }

    public void setRightTextureUnit(int unit) {
        rightTextureUnit = unit;
    }

    /**
     * endTime counts back from the end of the composition: a duration of 30000 and an endTime of
     * 3000 give watermarkStart 27000. The watermark is drawn only on frames before that time.
     * width and height here are the watermark size, not the surface size.
     */
    public void setWatermark(int textureId, long endTime, StoryPlayer.StoryWatermarkPosition position, int width, int height) {
        watermarkTextureId = textureId;
        watermarkStart = compositor.getDuration() - endTime;  // watermark is drawn for frames before this time
        watermarkPosition = position;
        watermarkWidth = width;
        watermarkHeight = height;
    }

    /**
     * Creates both texture ids through the renderer; createSurfaceTextures reads these ids, so it
     * must be called after this.
     */
    public void setRenderer(TextureRenderer renderer) {
        this.renderer = renderer;
        leftTextureId = renderer.createTexture();
        rightTextureId = renderer.createTexture();
    }

    /**
     * Each SurfaceTexture streams frames into the texture id created in setRenderer.
     */
    public void createSurfaceTextures() {
        leftTexture = new SurfaceTexture(leftTextureId);
        rightTexture = new SurfaceTexture(rightTextureId);
    }

    /**
     * Unloads the watermark texture once and resets the id, then releases both SurfaceTextures;
     * createSurfaceTextures must have run, since the textures are dereferenced.
     */
    public void release() {
        if (watermarkTextureId != -1) {
            Logger.logDebug("RP-RT-Engine", "Unloading watermark texture");
            PhotoExtractor.unloadTexture(watermarkTextureId);
            watermarkTextureId = -1;
        }

        leftTexture.release();
        rightTexture.release();
        leftTexture = null;
        rightTexture = null;

        Logger.logDebug("RP-RT-Engine", "EglVisualSurface released");
    }

    public SurfaceTexture getLeftTexture() {
        return leftTexture;
    }

    public SurfaceTexture getRightTexture() {
        return rightTexture;
    }

    /**
     * Captures the last pending frame at the animation's size, either to a file path or into a
     * bitmap. On the display path it swaps in a temporary offscreen surface, redraws there and
     * then restores the window surface. On the encoder path it reads back the encoder surface as
     * it stands.
     */
    public void saveFrame(Object fileOrBitmap) {
        String osVersion = Build.VERSION.RELEASE;
        String hwModel = Build.MODEL;

        // Bail out on specific devices
        if (("6.0".equals(osVersion) & "Nexus 5".equals(hwModel)) ||  // Nexus 5
            ("5.1.1".equals(osVersion) && "HWT31".equals(hwModel))) {
            Logger.logError("RP-RT-Engine", "Ignoring saveFrame request as it does not work on Nexus5/6.0");
            return;
        }

        // Do nothing if no pending frame is available yet
        if (pendingFrame == null || pendingFrame.time == 0) {
            return;
        }

        EglSurfaceBase previousEglSurface = eglSurface;
        // The viewport depends on the target surface and on originalDimensions, so the cached one
        // must not leak into or out of the offscreen render.
        leftViewport.reset();  // Need to recompute Viewport
        rightViewport.reset();  // Need to recompute Viewport

        // Replace the current EGL Surface with a new one if this is not happening in context of encoder output
        if (!isEncoder) {
            // The offscreen surface shares the existing EglCore, so textures created in that
            // context stay usable for the redraw.
            eglSurface = new EglSurfaceBase(previousEglSurface.getEglCore());
            this.eglSurface.createOffscreenSurface(leftAnimation.getWidth(), leftAnimation.getHeight());

            // Re-render at leftAnimation dimensions
            redraw(true, true);
        }
        eglSurface.makeCurrent(false);

        // Failures are only logged, so the window surface below is always restored even when
        // saving throws.
        try {
            // Save the frame as a bitmap and write it to disk or just extract to bitmap
            this.eglSurface.saveFrame(fileOrBitmap, 0, 0, leftAnimation.getWidth(), leftAnimation.getHeight());
        } catch (Throwable t) {
            Logger.logError("RP-RT-Engine", "VSFC: Error saving thumbnail to file: " + (fileOrBitmap instanceof String ? fileOrBitmap : "bitmap"));
            t.printStackTrace();
        }

        // Restore the previous EGL surface
        if (!isEncoder) {
            // Destroys the temporary offscreen surface before putting back the window surface.
            eglSurface.releaseEglSurface();
            eglSurface = previousEglSurface;
        }
        leftViewport.reset();  // Need to recompute Viewport
        rightViewport.reset();  // Need to recompute Viewport
    }

    /**
     * Fits section vs into the animation size, then applies zoom, currentScale and fitScale; with
     * useOriginalDimensions the scale is 1.0. Sizes above the GL maximum are clamped, and the
     * clamp factor is kept as xScale/yScale for drawImage. The result is centred in the surface
     * (or in the animation size) plus offsets. It updates the cached viewport for that side and
     * notifies the listener.
     */
    private Viewport computeViewport(VisualTrackSection vs, boolean left, boolean useOriginalDimensions, boolean forceAspectFill, PhotoAnimation photoAnimation) {
        PhotoExtractor.Scaling scaling = forceAspectFill ? PhotoExtractor.Scaling.aspectFill : PhotoExtractor.Scaling.aspectFit;

        float scaleFactor = PhotoExtractor.computeScale(scaling, vs.getWidth(),
                vs.getHeight(), photoAnimation.getWidth(),
                photoAnimation.getHeight());

        float fullScale = scaleFactor * (zoom * currentScale * fitScale);
        float appliedScale = useOriginalDimensions ? 1.0f : fullScale;
        int renderedWidth = (int)(vs.getWidth() * appliedScale);
        int renderedHeight = (int)(vs.getHeight() * appliedScale);

        // If the content is bigger than our dimensions we need to reduce it based on these dimensions
        float rescaleW = 1.0f;
        float rescaleH = 1.0f;
        // E.g. a rendered width of 4096 with viewportWidth 2048 gives rescaleW 2.0 and clamps the
        // width to 2048.
        if (renderedWidth > viewportWidth) {
            rescaleW = ((float)renderedWidth) / viewportWidth;
            renderedWidth= viewportWidth;
        }
        if (renderedHeight > viewportHeight) {
            rescaleH = ((float)renderedHeight) / viewportHeight;
            renderedHeight = viewportHeight;
        }

        int viewportX;
        int viewportY;

        if (!useOriginalDimensions) {
            // Centring example: width 1080 with renderedWidth 960 gives offsetX + 60; content
            // wider than the surface gives a negative origin.
            viewportX = offsetX + (width - renderedWidth) / 2;
            viewportY = offsetY + (height - renderedHeight) / 2;
        } else {
            viewportX = offsetX + (photoAnimation.getWidth() - renderedWidth) / 2;
            viewportY = offsetY + (photoAnimation.getHeight() - renderedHeight) / 2;
        }

        if (left) {
            // screenScaleX/Y are surface size over rendered size, e.g. 1080 / 960 = 1.125;
            // PhotoAnimation.getTransform reads them.
            leftViewport.update(vs, viewportX, viewportY, renderedWidth, renderedHeight,
                    rescaleW, rescaleH,
                    (float)width/renderedWidth, (float)height/renderedHeight);
            // Clears the animation's scale so it restarts from the new viewport's geometry.
            leftAnimation.resetScale();
            notifyListener();
            return leftViewport;
        }
        else {
            rightViewport.update(vs, viewportX, viewportY, renderedWidth, renderedHeight,
                    rescaleW, rescaleH,
                    (float)width/renderedWidth, (float)height/renderedHeight);
            rightAnimation.resetScale();
            notifyListener();
            return rightViewport;
        }
    }

    /**
     * Draws one side into its viewport. If a new frame arrived for the side, it is latched first.
     * A new photo restarts the animation, and a changed video section (by reference) forces a
     * fresh viewport. The viewport is recomputed only when stale. Videos draw from the
     * SurfaceTexture and photos from textureUnit. A null section is skipped after the frame has
     * been consumed.
     */
    private void drawSection(boolean left, boolean videoFrameAvailable, boolean reverseAlpha, VisualTrackSection section,
                             long frameTime, float alpha, boolean originalDimensions, int mvImageNo) {
        // gracefully handle corner cases where we have no Track section to draw from and continue with the render

        SurfaceTexture texture = left?leftTexture:rightTexture;
        int textureId = left?leftTextureId:rightTextureId;

        int textureUnit = left?leftTextureUnit:rightTextureUnit;
        PhotoAnimation photoAnimation = left?leftAnimation:rightAnimation;
        Viewport viewport = left?leftViewport:rightViewport;

        if (videoFrameAvailable) {
            // A null section counts as video, so a pending SurfaceTexture frame is still latched
            // and the queue keeps moving.
            updateTexture(left, section == null || section.isVideo());
        }

        if (section != null) {
            boolean forceAspectFill = false;
            CompositionPhoto photo = null;

            if (section.isPhoto()) {
                photo = (CompositionPhoto)section;

                // The viewport depends on the photo's size, so starting a new photo's animation
                // also invalidates the cached viewport.
                if (!photoAnimation.isCurrentPhoto(photo)) {
                    photoAnimation.startAnimation(photo);
                    viewport.reset();
                }

                if (photo.isAspectFill()) {
                    forceAspectFill = true;
                }
            } else {
                if (viewport.section != section) {
                    viewport.reset();
                }
            }

            // Use cached viewport if available
            if (!viewport.valid) {
                viewport = computeViewport(section, left, originalDimensions, forceAspectFill, photoAnimation);
            }

            GLES20.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);

            // Render
            if (section.isVideo()) {
                renderer.drawVideoFrame(texture, textureId, viewport.bounds,
                        reverseAlpha, alpha, section.getRenderMode(), mvImageNo, section.isFlipped());
            } else if (section.isPhoto()) {
                TextureTransform transform = null;
                if (left) {
                    transform = leftAnimation.getTransform(photo, frameTime, viewport.screenScaleX, viewport.screenScaleY);
                } else {
                    transform = rightAnimation.getTransform(photo, frameTime, viewport.screenScaleX, viewport.screenScaleY);
                }

                // In original-dimensions mode the whole animation rectangle is drawn at scale 1,
                // ignoring the animation transform and the clamp factors.
                if (originalDimensions) {
                    renderer.drawImage(textureUnit, viewport.bounds,
                            0, 0, photoAnimation.getWidth(), photoAnimation.getHeight(),
                            reverseAlpha, alpha, section.getRenderMode(), mvImageNo, 1.0f, 1.0f, section.isFlipped());
                } else {
                    renderer.drawImage(textureUnit, viewport.bounds,
                            transform.x, transform.y, transform.width, transform.height,
                            reverseAlpha, alpha, section.getRenderMode(), mvImageNo,
                            transform.scaleX * viewport.xScale, transform.scaleY * viewport.yScale, section.isFlipped());
                }
            } else {
                throw new RuntimeException("Cannot handle visual section of unknown type");
            }
        } else {
            Logger.logDebug("RP-RT-Engine", "VSFC: Trying to draw unloaded TrackSection. Skipping.");
        }
    }

    // Drop pending frames
    public void dropFrames(long frameTime, boolean dropLeft, boolean dropRight, VisualTrackSection leftVS, VisualTrackSection rightVS) {
        Logger.logWarning("RP-RT-Engine", "VSFC: Dropping frames for L=" + dropLeft + " R=" + dropRight + " at " + frameTime);
        if (isEncoder) Logger.logError("RP-RT-Engine", "Frame dropping on eglVisualSurface is not intended for encoder output!");

        synchronized (CompositionPlayer.LOCK) {
            eglSurface.makeCurrent(true);
            if (dropLeft) updateTexture(true, leftVS == null || leftVS.isVideo());
            if (dropRight) updateTexture(false, rightVS == null || rightVS.isVideo());
        }
    }

    /**
     * updateTexImage latches the newest queued image into the side's GL texture and must run with
     * that context current. Photo sections skip the latch but still bump the frame count.
     */
    private void updateTexture(boolean left, boolean isVideo) {
        if (left) {
            if (isVideo) {
                leftTexture.updateTexImage();
            }
            leftFrameCount++;
        }
        else {
            if (isVideo) {
                rightTexture.updateTexImage();
            }
            rightFrameCount++;
        }
    }

    public void resetFrameTime() {
        // -1 is below any non-negative frame time, so drawFrame's frameTime >= nextFrameTime test
        // always passes next time.
        nextFrameTime = -1;  // forces the transition source to be looked up again on the next frame
    }

    public void resetFrameTime(int oldTransitionDuration) {
        nextFrameTime = -1;  // forces the transition source to be looked up again on the next frame
    }

    /**
     * Keeps the frame for later redraw/saveFrame and draws it with its real video-frame flags, so
     * the new frames are consumed exactly once here.
     */
    public void setFrame(FrameQueue.Frame frame) {
        pendingFrame = frame;

        drawFrame(frame.time, frame.leftVideoFrame, frame.rightVideoFrame,
                frame.leftSection, frame.rightSection, false);
    }

    /**
     * In portrait with auto-scaling on and not suppressed, currentScale follows alphaCoeff
     * linearly from 1.0 to autoScaleRatio. The fade-in window is tested before the fade-out
     * window, so it wins if the two overlap. E.g. fadeInStart 1500, frameTime 1750 gives
     * alphaCoeff 0.25, and with autoScaleRatio 1.8 that makes currentScale 1.2.
     */
    private void updateFadeScale(long frameTime) {
        float oldScale = currentScale;
        if (autoScaling != AutoScaling.none && autoScalingSuppressed == false && height > width) {
            float alphaCoeff = 0;
            if (frameTime >= this.fadeInStart && frameTime <= this.fadeInEnd) {
                // fading in
                alphaCoeff = (frameTime - this.fadeInStart) / 1000.0f;
            } else if (frameTime >= this.fadeOutStart && frameTime <= this.fadeOutEnd) {
                // fading out
                alphaCoeff = (this.fadeOutEnd - frameTime) / 1000.0f;
            } else if (frameTime > this.fadeInEnd && frameTime < this.fadeOutStart) {
                // full scale
                alphaCoeff = 1.0f;
            } else {
                // fully reduced scale
                alphaCoeff = 0.0f;
            }

            // do a linear fade of scaleRatio (starting from alpha 1 for ratio 1)
            currentScale = (float)(1.0 + ((double)alphaCoeff * ((double)autoScaleRatio - 1.0)));
        } else {
            if (autoScaling != AutoScaling.none && autoScalingSuppressed == false && height > width
                    && frameTime >= this.fadeInStart && frameTime <= this.fadeOutEnd)
            {
                currentScale = autoScaleRatio;
            } else {
                currentScale = 1.0f;
            }
        }

        // Every viewport includes currentScale, so any change in it invalidates both cached
        // viewports.
        if (oldScale != currentScale) {
            // Current scale changed - need to recalculate the viewport
            leftViewport.reset();
            rightViewport.reset();
        }
    }

    /**
     * Replays pendingFrame with both video flags false, so no new SurfaceTexture frame is
     * consumed; if clearSurface is true, a cleared buffer is swapped first.
     */
    public void redraw(boolean clearSurface, boolean originalDimensions) {
        Logger.logDebug("RP-RT-Engine", "VSFC: Redrawing last available frames.");
        if (clearSurface) {
            clearSurface(eglSurface);
        }

        if (pendingFrame != null) {
            drawFrame(pendingFrame.time, false, false,
                    pendingFrame.leftSection, pendingFrame.rightSection, originalDimensions);
        }
    }

    /**
     * Per-frame pipeline: refresh the cached transition, update the fade scale, then under
     * EngineSync.LOCK make the surfaces current, clear, draw one or two sides, add the watermark
     * and timestamp when encoding, and swap.
     */
    private void drawFrame(long frameTime, boolean leftVideoFrame, boolean rightVideoFrame,
                           VisualTrackSection leftVS, VisualTrackSection rightVS, boolean originalDimensions) {
        if (frameTime >= nextFrameTime) {
            // update cached values
            nextFrameTime = compositor.getNextTransitionTime(frameTime);
            currentTransitionSource = compositor.getTransition(frameTime);
        }

        // Returning here skips drawing and also skips latching this frame's SurfaceTexture images.
        if (currentTransitionSource == null) {
            // Nothing to draw
            return;
        }

        updateFadeScale(frameTime);

        synchronized (EngineSync.LOCK) {
            if (isEncoder) {
                // The encoder's EngineSurface is made current before the EGL surface, so GL calls
                // below target the EGL surface.
                engineSurface.makeCurrent();
            }
            eglSurface.makeCurrent(true);

            if (viewportWidth < 0 || viewportHeight < 0) {
                // Queried lazily because it needs a current GL context, which only exists inside
                // this block.
                queryViewportSize();
            }

            final Transition transitionSource = currentTransitionSource;
            final RealTimesTransition transition = transitionSource.getType();

            // PASS_THROUGH never replaces the renderer's transition, and an unchanged transition
            // is not set again.
            if ((transition != RealTimesTransition.PASS_THROUGH) && (renderer.getTransition() != transition)) {
                renderer.setTransition(transition);
            }
            int mvImageNo = transitionSource.getImageIndex();

            // clear screen
            GLES20.glClearColor(0.13333334f, 0.13333334f, 0.13333334f, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Track 0 is the left side; any other value selects the right side.
            final boolean isActiveLeft = transitionSource.getActiveTrack() == 0;

            // Fade transitions draw only the active side, with reverseAlpha set for every type
            // except ALPHA_FADE_OUT; PASS_THROUGH forces full opacity.
            if (transition.isFade()) {
                float alpha =
                        (transition == RealTimesTransition.PASS_THROUGH) ? 1.0f :
                                transitionSource.getProgress(frameTime);
                // The hidden side's new frame must still be latched, or its SurfaceTexture falls
                // behind the composition.
                final boolean shouldUpdateTexture = (isActiveLeft && rightVideoFrame) || (!isActiveLeft && leftVideoFrame);
                drawSection(isActiveLeft,
                        isActiveLeft ? leftVideoFrame : rightVideoFrame,
                        transition != RealTimesTransition.ALPHA_FADE_OUT,
                        isActiveLeft ? leftVS : rightVS, frameTime,
                        alpha, originalDimensions, mvImageNo);
                if (shouldUpdateTexture) {
                    // Consume the pending frame of the side that is not drawn
                    updateTexture(!isActiveLeft, isActiveLeft ? rightVS.isVideo() : leftVS.isVideo());
                }
            } else  {
                float alpha = transitionSource.getProgress(frameTime);
                drawSection(isActiveLeft,
                        isActiveLeft ? leftVideoFrame : rightVideoFrame,
                        false, isActiveLeft ? leftVS : rightVS, frameTime, alpha,
                        originalDimensions, mvImageNo);
                drawSection(!isActiveLeft,
                        isActiveLeft ? rightVideoFrame : leftVideoFrame,
                        true, isActiveLeft ? rightVS : leftVS, frameTime, alpha,
                        originalDimensions, mvImageNo);
            }

            if (isEncoder) {
                // draw watermark if necessary
                if (watermarkTextureId != -1 && frameTime < watermarkStart) {
                    drawWatermark();
                }
                // The frame time is multiplied by 1,000,000 and passed as the surface's
                // presentation time.
                eglSurface.setPresentationTime(frameTime * 1000000);
            }

            // Presents the frame; this is the only swap in the per-frame path.
            eglSurface.swapBuffers();
        }  // synchronized
    }

    /**
     * Draws the watermark texture into a watermarkWidth x watermarkHeight viewport at the chosen
     * corner or centre, then restores the full-surface viewport. GL's origin is bottom-left, so
     * TOP positions use height - watermarkHeight; e.g. width 1280 and watermarkWidth 200 give x
     * 1080 for right-aligned positions.
     */
    private void drawWatermark() {
        if (watermarkViewport == null) {
            watermarkViewport = new Viewport();
            // Built once with the surface size at first use; a later reconfigure does not rebuild
            // it.
            watermarkViewport.update(null, 0, 0, width, height, 1.0f, 1.0f, 1.0f, 1.0f);
        }

        int viewportX = 0;
        int viewportY = 0;

        // A null position falls back to bottom-right; positions not handled by the switch stay at
        // 0,0, the bottom-left corner.
        StoryPlayer.StoryWatermarkPosition position = (watermarkPosition == null) ?
            StoryPlayer.StoryWatermarkPosition.BOTTOM_RIGHT : watermarkPosition;

        switch (position) {
            case TOP_RIGHT:
                viewportX = width - watermarkWidth;
                viewportY = height - watermarkHeight;
                break;
            case TOP_LEFT:
                viewportX = 0;
                viewportY = height - watermarkHeight;
                break;
            case TOP_CENTER:
                viewportX = (width - watermarkWidth) / 2;
                viewportY = height - watermarkHeight;
                break;
            case BOTTOM_CENTER:
                viewportX = (width - watermarkWidth) / 2;
                viewportY = 0;
                break;
            case BOTTOM_RIGHT:
                viewportY = 0;
                viewportX = width - watermarkWidth;
                break;
        }

        GLES20.glViewport(viewportX, viewportY, watermarkWidth, watermarkHeight);
        renderer.drawImage(watermarkTextureId, watermarkViewport.bounds,
                0, 0, width, height, true, 1.0f, 1, 0, 1.0f, 1.0f, true);

        // Reset back to full viewport
        GLES20.glViewport(0,0, width, height);
    }

    /**
     * GL_MAX_VIEWPORT_DIMS yields the maximum viewport width and height; if either stays -1, 2048
     * is used for both so computeViewport still has a finite clamp.
     */
    private void queryViewportSize () {
        int viewport[] = new int[2];
        viewport[0] = -1;
        viewport[1] = -1;
        GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, viewport, 0);
        viewportWidth = viewport[0];
        viewportHeight = viewport[1];
        Logger.logDebug("RP-RT-Engine", "VSFC: OpenGL Viewport dimensions: w=" + viewportWidth + " h=" + viewportHeight);
        if (viewportWidth < 0 || viewportHeight < 0) {
            Logger.logError("RP-RT-Engine", "VSFC: Error determining OpenGL Viewport");
            viewportWidth = viewportHeight = 2048;
        }
    }

    /**
     * Clears the given surface and shows it at once; blending is set again because this may run on
     * a surface other than the one set up in initialize.
     */
    public void clearSurface(EglSurfaceBase eglSurface)
    {
        synchronized (EngineSync.LOCK) {
            eglSurface.makeCurrent(false);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            GLES20.glClearColor(0.13333334f, 0.13333334f, 0.13333334f, 1);
            // clear screen
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            eglSurface.swapBuffers();
        }
    }

    /**
     * Called after each viewport computation on the display path. When both sides are valid, the
     * taller viewport is reported, and equal heights go to the right side; if neither is valid,
     * only an error is logged.
     */
    private void notifyListener() {
        if (listener == null) return;

        if (leftViewport.valid && rightViewport.valid) {
            // Overlap: choose one with larger height
            if (leftViewport.height > rightViewport.height)
                listener.onViewportReady(leftViewport);
            else
                listener.onViewportReady(rightViewport);
        } else if (leftViewport.valid) {
            listener.onViewportReady(leftViewport);
        } else if (rightViewport.valid) {
            listener.onViewportReady(rightViewport);
        } else {
            Logger.logError("RP-RT-Engine", "Warning! Viewport update failed!");
        }
    }

    public interface ViewportListener {
        public void onViewportReady(Viewport viewport);
    }

    /**
     * Cached placement of one side: GL viewport rectangle, clamp factors (xScale/yScale),
     * surface-to-content ratios and the section it was built for. bounds mirrors x, y, width,
     * height as an array for the renderer.
     */
    public class Viewport {
        public int[] bounds = { 0, 0, 0, 0 };
        public int x;
        public int y;
        public int width;
        public int height;
        public float xScale;
        public float yScale;
        public float screenScaleX;
        public float screenScaleY;
        public VisualTrackSection section;
        /**
         * False until update(); reset() clears it, and drawSection recomputes the viewport while
         * it is false.
         */
        public boolean valid = false;

        public void reset() {
            valid = false;
        }
        public void update(VisualTrackSection vs,
                           int x, int y, int width, int height,
                           float xScale, float yScale, float screenScaleX, float screenScaleY) {
            this.section = vs;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.xScale = xScale;
            this.yScale = yScale;
            this.screenScaleX = screenScaleX;
            this.screenScaleY = screenScaleY;
            bounds[0] = x; bounds[1] = y; bounds[2] = width; bounds[3] = height;
            valid = true;
        }
    }
}
