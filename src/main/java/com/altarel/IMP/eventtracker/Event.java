/*
 * A serializable record of one tracked event: its id, origination and trigger codes, status,
 * creation time, two cumulative timers and a free-form property map. Each timer works as a
 * mark-then-add pair. markPauseStart then addPausedTime adds the elapsed span to mPausedTime.
 * markStartTime then addTransferTime adds it to mTransferTime.
 */
package com.altarel.IMP.eventtracker;

import java.io.Serializable;
import java.util.HashMap;

public class Event implements Serializable
{
  /**
   * A fixed serialVersionUID keeps stored instances readable while the field layout stays
   * compatible.
   */
  private static final long serialVersionUID = 465489764L;

  private String mEventId;
  private int mOrigination;
  private int mTrigger;
  private int mStatus;
  private long mTimestamp;
  // Paused time and transfer time are cumulative.
  private long mStartPauseTime;
  private long mPausedTime;
  /**
   * addTransferTime does not reset this mark, so call markStartTime before each add; mark at 1000,
   * add at 1500 (+500), add again at 1800 (+800) gives 1300.
   */
  private long mStartTime;
  private long mTransferTime;

  private HashMap<String, Object> mEventProperties;

  public Event(int origination, int trigger, String id)
  {
    mOrigination = origination;
    mTrigger = trigger;
    mEventId = id;
    mStatus = 0;
    mTimestamp = System.currentTimeMillis();
  }

  public String getEventId()
  {
    return mEventId;
  }

  public int getOrigination()
  {
    return mOrigination;
  }

  public int getTrigger()
  {
    return mTrigger;
  }

  public void setStatus(int status)
  {
    mStatus = status;
  }

  public int getStatus()
  {
    return mStatus;
  }

  public void markStartTime()
  {
    mStartTime = System.currentTimeMillis();
  }

  public void markPauseStart()
  {
    mStartPauseTime = System.currentTimeMillis();
  }

  public void addPausedTime()
  {
    // Without a prior markPauseStart, mStartPauseTime is 0 and the whole epoch time is added.
    mPausedTime += System.currentTimeMillis() - mStartPauseTime;
  }

  public long getPausedTime()
  {
    return mPausedTime;
  }

  public void addTransferTime()
  {
    mTransferTime += System.currentTimeMillis() - mStartTime;
  }

  public long getTransferTime()
  {
    return mTransferTime;
  }

  public HashMap<String, Object> getEventProperties()
  {
    // Created on first access and returned by reference, so callers change the event's own state;
    // values must be Serializable for the event to serialize.
    if (mEventProperties == null)
    {
      mEventProperties = new HashMap<>();
    }
    return mEventProperties;
  }

  public long getTimestamp()
  {
    return mTimestamp;
  }
}
