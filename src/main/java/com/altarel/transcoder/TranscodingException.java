package com.altarel.transcoder;

/**
 * Thrown when a transcode cannot start or does not finish; carries the transcoder state that
 * tells why.
 */
public class TranscodingException extends Exception {
    private static final long serialVersionUID = 1L;

    private final HelixVideoTranscoder.State state;

    public TranscodingException(HelixVideoTranscoder.State state) {
        this(state, "Transcoding ended in state " + state);
    }

    public TranscodingException(HelixVideoTranscoder.State state, String message) {
        super(message);
        this.state = state;
    }

    public HelixVideoTranscoder.State getState() {
        return state;
    }
}
