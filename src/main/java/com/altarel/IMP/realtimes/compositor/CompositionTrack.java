package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.RealTimesTransition;

import java.util.ArrayList;
import java.util.List;

/**
 * The composition track: the transitions, in timeline order, that tell how the visual tracks are
 * drawn at each time.
 */
public class CompositionTrack
{
    private final List<TrackSection> transitions = new ArrayList<TrackSection>();
    private int length = -1;

    public void setTransitions(List<Transition> transitions)
    {
        this.transitions.clear();
        this.transitions.addAll(transitions);
    }

    public List<TrackSection> getSections()
    {
        return transitions;
    }

    /**
     * Gives every change from one track to the other the given type and image variant.
     */
    public void addTransition(RealTimesTransition type, int imageIndex)
    {
        for (TrackSection section : transitions) {
            Transition transition = (Transition) section;
            if (transition.isChange()) {
                transition.setType(type, imageIndex);
            }
        }
    }

    /**
     * The transition drawn at the given time: the last one that has started by then, or null
     * before the first.
     */
    public Transition getTransition(long time)
    {
        Transition current = null;
        for (TrackSection section : transitions) {
            if (section.getStart() > time) {
                break;
            }
            current = (Transition) section;
        }
        return current;
    }

    /**
     * The start of the first transition after the given time, or Long.MAX_VALUE.
     */
    public long getNextTransitionTime(long time)
    {
        for (TrackSection section : transitions) {
            if (section.getStart() > time) {
                return section.getStart();
            }
        }
        return Long.MAX_VALUE;
    }

    /**
     * The set length, else the end of the last transition.
     */
    public int getDuration()
    {
        if (length >= 0) {
            return length;
        }
        return transitions.isEmpty() ? 0 : transitions.get(transitions.size() - 1).getEnd();
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (TrackSection section : transitions) {
            sb.append(section.toString());
        }
        return sb.toString();
    }
}
