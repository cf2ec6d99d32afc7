package com.altarel.IMP.realtimes.gles;

/**
 * Where and how large a photo's texture is drawn: offset, size and scale, reused every frame.
 */
public class TextureTransform
{
    public int x;
    public int y;
    public int width;
    public int height;
    public float scaleX;
    public float scaleY;

    public TextureTransform set(int x, int y, int width, int height, float scaleX, float scaleY)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        return this;
    }
}
