package com.altarel.IMP.realtimes.engine;

import com.altarel.IMP.realtimes.compositor.CompositionPhoto;
import com.altarel.IMP.realtimes.gles.TextureTransform;
import com.altarel.util.Logger;

/**
 * Builds the per-frame texture transform for a photo, either a diagonal or panoramic move or a
 * zoom. The animation type is chosen again for each photo.
 */
public class PhotoAnimation
{
  /**
   * Static, so consecutive photos get different animations across all instances.
   */
  private static PhotoAnimationType lastAnimationType = PhotoAnimationType.Undefined;
  private boolean panoramic;
  private boolean orientedAsTarget;
  private CompositionPhoto photo;    // Pointer to the photo being displayed
  // Important parameters determining the animation. Updated for every new photo.
  private PhotoAnimationType animationType;
  private int scaledWidth, scaledHeight;           // Size of the photo (scaled for upscaling)
  
  int width, height;                  // Size the photos are displayed in
  /**
   * Only scaleX is checked against the -1 sentinel and reset by resetScale.
   */
  float scaleX = -1.0f, scaleY = -1.0f;  // Scale for move animations; -1 means not yet calculated

  // Parameters determining the animation speed. May be adjusted globally.
  static float zoomFactor = 1.25f;      // zoom will zommIn to 125%
  static float frameRate = 24f;         // Assumed frame rate for zoom
  static float speedDivisor = 8000f;    // Divisor for the panoramic move speed
  
  float offsetX, offsetY;      // Offsets of the move animation
  TextureTransform transform = new TextureTransform();        // Reused every frame 
  
  public PhotoAnimation(int width, int height)
  {
    this.width = width;
    this.height = height;
    this.animationType = PhotoAnimationType.Undefined;
  }

  public int getWidth()
  {
    return width;
  }
  
  public int getHeight()
  {
    return height;
  }

  public enum PhotoAnimationType
  {
    MoveNW, MoveSE, ZoomIn, ZoomOut, None, Undefined;
    /**
     * Returns next animation type, cycling through the move and zoom types
     * @return next animation
     */
    public PhotoAnimationType next() {
      // Cycles through the first count-2 = 4 values. For example, ZoomOut (3) wraps to MoveNW, and
      // None and Undefined also go to MoveNW.
      int nextAnim = ordinal();
      int count = values().length;
      if (nextAnim+1 >= count-2)
        nextAnim = 0;
      else
        nextAnim++;
      return values()[nextAnim];
    }
  }
  
  private boolean isSameOrientation(int width, int height)
  {
    // A square counts as not landscape.
    return (this.width > this.height) == (width > height); 
  }
  
  public void startAnimation(CompositionPhoto photo)
  {
    if (photo.getWidth() == 0 || photo.getHeight() == 0)
    {
      Logger.logWarning(LOG_TAG, "Trying to start animation while image not ready yet.");
      return;
    }
    Logger.logInfo(LOG_TAG, "Starting animation");
    
    // Orientation values of 5 and above swap width and height.
    int orgWidth  = (photo.getOrientation() < 5) ? photo.getWidth(): photo.getHeight();
    int orgHeight = (photo.getOrientation() < 5) ? photo.getHeight(): photo.getWidth();
    float scale = 1f;
    // Only non-panoramic photos smaller than the target on some side are upscaled, and never
    // downscaled. For example, a scale of 1.5 turns 640x480 into 960x720.
    if ( (orgWidth < width || orgHeight < height) && !photo.isPanoramic() )
    {
      // Photo is too small, so upscale to be able to animate it
      scale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFill, orgWidth, orgHeight, width, height);
      if (scale <1.0f)
        scale = 1.0f; // Don't downscale in here
      else
        Logger.logWarning(LOG_TAG, "Upscaling picture to be able to animate it. Factor=" + scale);
    }
    scaledWidth = (int) (orgWidth * scale);
    scaledHeight = (int) (orgHeight * scale);
    orientedAsTarget = isSameOrientation(scaledWidth, scaledHeight);
    // To save from calling it again and again ...
    panoramic = photo.isPanoramic();
    determineAnimationType(photo);
    Logger.logInfo(LOG_TAG, "Determined parameters for original photo (w/h): " + orgWidth + "/" + orgHeight + 
        " AnimType=" + animationType + "  Scaled (w/h): " + 
        scaledWidth + "/" + scaledHeight + "  Panoramic:" + panoramic + "  OrientedAsTgt:" + orientedAsTarget);
    
    this.photo = photo;
    resetScale();
  }


  public boolean isCurrentPhoto(CompositionPhoto cphoto)
  {
    if (photo != null)
      return photo == cphoto;
    return false;
  }
  
  /**
   * An explicit type on the photo is used as is and does not update lastAnimationType.
   */
  public PhotoAnimationType determineAnimationType(CompositionPhoto photo)
  {
    // Overruled?
    if (photo.getAnimationType() != PhotoAnimationType.Undefined)
    {
      this.animationType = photo.getAnimationType();
      return this.animationType;
    }

    // Normal logic to get a good and different animation type:
    // moves need the target's orientation unless panoramic, panoramic photos are not zoomed
    PhotoAnimationType anim = lastAnimationType;
    int tPhotoWidth  = (photo.getOrientation() < 5) ? photo.getWidth(): photo.getHeight();
    int tPhotoHeight = (photo.getOrientation() < 5) ? photo.getHeight(): photo.getWidth();
    // Always terminates. Non-panoramic photos with a different orientation get one of the two
    // zooms, and panoramic photos get one of the two moves, at least one of which differs from the
    // last.
    do
    {
      anim = anim.next();
    } while (anim==lastAnimationType
    		      || (!isSameOrientation(tPhotoWidth, tPhotoHeight) && !photo.isPanoramic() && (anim==PhotoAnimationType.MoveNW||anim==PhotoAnimationType.MoveSE))
    		      || (photo.isPanoramic() && (anim==PhotoAnimationType.ZoomIn || anim==PhotoAnimationType.ZoomOut))
    );
    animationType = anim;
    lastAnimationType = anim;
    Logger.logDebug(LOG_TAG, 
    		"Determined animation for photo: "+photo.toString()+ 
        " Animation is: "+animationType);
    return animationType;
  }

  /**
   * Reset any scale value pre-calculated (due to size changes or new animation)
   */
  public void resetScale()
  {
    scaleX = -1.0f;
  }
  
  
  public void updateOffsets(CompositionPhoto photo, float screenWidth, float screenHeight)
  {
      if ((this.animationType == PhotoAnimationType.MoveNW || this.animationType == PhotoAnimationType.MoveSE))
      {
        // Calculate current x and y offsets based on timing
        int x;
        int unitX, unitY;
        if (!panoramic)
        {
          // Move can be any direction. Just take time and frame rate.
          // Total target offset x is calculated from time:
          //     x = time(ms) / 1000ms/s * frameRate
          x = (int)( (photo.getDuration() / 1000) * PhotoAnimation.frameRate);
          scaleX = (float)(scaledWidth + x)/scaledWidth;
          scaleY = (float)(scaledHeight + x)/scaledHeight;
          
          // But make sure we don't go out of the box
          final int ceilScaledWidth = (int) Math.ceil(scaledWidth*scaleX);
          final int ceilScaledHeight = (int) Math.ceil(scaledHeight*scaleY);
          final float maxOffsetX = Math.max(ceilScaledWidth - width, 0);
          final float maxOffsetY = Math.max(ceilScaledHeight - height, 0);
          offsetX = Math.min(x, maxOffsetX);
          offsetY = Math.min(x, maxOffsetY); // Use offset as calculated, if x goes over border.
          if (offsetX < x)
            offsetY = Math.min(x, maxOffsetY);
          else if (offsetY < x)
            offsetX = Math.min(x, maxOffsetX);
        }
        else if (scaledWidth > scaledHeight)
        {
          unitX = scaledWidth; 
          // Horizontal move
          offsetY = 0f;
          if (photo.getOrientation() < 5) 
            offsetX = (unitX * photo.getDuration() * screenWidth)/ PhotoAnimation.speedDivisor; 
          else 
            offsetX = (unitX * photo.getDuration() * screenHeight)/ PhotoAnimation.speedDivisor; 
          scaleY = 1.0f;
          this.scaleX = 1.0f;
        }
        else
        {
          // Vertical move
          unitY = scaledHeight; 
          offsetX = 0f;
          if (photo.getOrientation() < 5) 
            offsetY = (unitY * photo.getDuration() * screenHeight)/ PhotoAnimation.speedDivisor; 
          else 
            offsetY = (unitY * photo.getDuration() * screenWidth)/ PhotoAnimation.speedDivisor;
          scaleY = 1.0f;
          this.scaleX = 1.0f;
        }
        // Uniform scale: the larger of the two keeps the aspect ratio.
        scaleX = scaleY = Math.max(scaleX, scaleY);
      }
  }

  public TextureTransform getTransform(CompositionPhoto photo, long time, float screenWidth, float screenHeight)
  {
    // No animation: full scaled size at scale 1.
    if (animationType == PhotoAnimationType.None)
      return transform.set(0, 0, scaledWidth, scaledHeight, 1.0f, 1.0f); 
    
    final float progress = photo.getProgress(time);
    if ((animationType == PhotoAnimationType.MoveNW || animationType == PhotoAnimationType.MoveSE))
    {
      // Computed lazily on the first frame after resetScale, since the screen size is only known
      // here.
      if (scaleX == -1.0f) // Initialize for current frame size
        updateOffsets(photo, screenWidth, screenHeight);
      // MoveNW runs from -offset/2 to +offset/2 as progress goes from 0 to 1, and MoveSE runs the
      // reverse. For example, an offsetX of 120 goes from -60 to 60.
      return animationType == PhotoAnimationType.MoveNW ? 
          transform.set( ((int)(offsetX/2f)+(int)((-1*offsetX)*(1f-progress))), ((int)(offsetY/2f)+(int)((-1*offsetY)*(1f-progress))), scaledWidth, scaledHeight, scaleX, scaleY):
          transform.set( ((int)(offsetX/2f)+(int)((-1*offsetX)*progress)), ((int)(offsetY/2f)+(int)((-1*offsetY)*progress)), scaledWidth, scaledHeight, scaleX, scaleY); 
    }
    else // Zoom In / Out
    { 
      final int ceilScaledWidth = (int) Math.ceil(scaledWidth*zoomFactor);
      final int ceilScaledHeight = (int) Math.ceil(scaledHeight*zoomFactor);
      // ZoomIn scales from 1 to zoomFactor and ZoomOut the reverse. At progress 0.5 the scale is
      // 1.125.
      final float zoomScale = animationType == PhotoAnimationType.ZoomIn ? 1f+((zoomFactor-1)) * (progress): 1f+(zoomFactor-1)*(1-progress);
      return transform.set( 0, 0, ceilScaledWidth, ceilScaledHeight, zoomScale, zoomScale); 
    }
  }

  private static final String LOG_TAG = "RP-RT-Engine";
  
}
