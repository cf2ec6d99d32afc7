package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A section of an audio track, with the effect used where it meets the next section and the
 * length of that fade in milliseconds.
 */
public class AudioTrackSection extends TrackSection
{
    public enum AudioEffect
    {
        None,       // plays as is
        Xfaded,     // cross-faded with its neighbours
        Xdown       // faded down towards its end
    }

    private AudioEffect effect;
    private int fadeDuration;

    public AudioTrackSection(URL url, int sourceStart, int sourceEnd, int start, int end, AudioEffect effect, int fadeDuration)
    {
        super(url, sourceStart, sourceEnd, start, end);
        this.effect = effect;
        this.fadeDuration = fadeDuration;
    }

    /**
     * A section of the given length that starts the timeline at 0 and the source at sourceStart.
     */
    public AudioTrackSection(URL url, int sourceStart, int length, AudioEffect effect, int fadeDuration)
    {
        this(url, sourceStart, sourceStart + length, 0, length, effect, fadeDuration);
    }

    public URL getSource()
    {
        return getUrl();
    }

    public AudioEffect getEffect()
    {
        return effect;
    }

    public int getFadeDuration()
    {
        return fadeDuration;
    }
}
