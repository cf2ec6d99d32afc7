/*
 * Holds one producer of several engine kinds together with a tag naming its kind, so a single
 * reference can be passed around and unwrapped later. Each constructor sets the tag and only the
 * matching field. getProducer switches on the tag to return that field as an Object, and callers
 * use getType to decide what to cast it to.
 */
package com.altarel.IMP.realtimes.engine;

import android.media.MediaPlayer;

public class MediaProducerWrapper
{
  public static enum MediaProducerType
  {
    visualExtractor,
    audioExtractor,
    mediaPlayer,
    audioPlayer,
    audioRecorder,
    compositionEngine,
    compositionPlayer,
    compositionEncoder,
  };

  private MediaProducerType type;
  private VisualExtractor visualExtractor;
  private MediaPlayer mediaPlayer;
  private AudioPlayer audioPlayer;
  private AudioRecorder audioRecorder;
  private CompositionEngine compositionEngine;
  private CompositionPlayer compositionPlayer;
  private CompositionEncoder compositionEncoder;

  public MediaProducerWrapper(VisualExtractor visualExtractor)
  {
    this.type = MediaProducerType.visualExtractor;
    this.visualExtractor = visualExtractor;
  }

  public MediaProducerWrapper(AudioPlayer audioPlayer)
  {
    this.type = MediaProducerType.audioPlayer;
    this.audioPlayer = audioPlayer;
  }

  public MediaProducerWrapper(CompositionPlayer compositionPlayer)
  {
    this.type = MediaProducerType.compositionPlayer;
    this.compositionPlayer = compositionPlayer;
  }

  public MediaProducerWrapper(CompositionEncoder compositionEncoder)
  {
    this.type = MediaProducerType.compositionEncoder;
    this.compositionEncoder = compositionEncoder;
  }

  public MediaProducerWrapper(AudioRecorder audioRecorder)
  {
    this.type = MediaProducerType.audioRecorder;
    this.audioRecorder = audioRecorder;
  }

  public MediaProducerType getType()
  {
    return type;
  }

  /**
   * Returns the field matching the tag; a tag whose field was never assigned yields null, as does
   * the default branch.
   */
  public Object getProducer()
  {
    switch (type)
    {
      case visualExtractor :
        return visualExtractor;

      case mediaPlayer :
        return mediaPlayer;

      case audioPlayer :
        return audioPlayer;

      case compositionEngine :
        return compositionEngine;

      case compositionPlayer :
        return compositionPlayer;

      case compositionEncoder :
        return compositionEncoder;
      
      case audioRecorder :
        return audioRecorder;
      
      default :
        return null;
    }
  }
}
