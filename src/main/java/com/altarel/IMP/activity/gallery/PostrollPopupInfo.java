/*
 * A mutable holder for a popup's title, message, confirm and cancel labels, and the runnable for
 * each action. Each setter returns the same instance, so values can be chained, as in new
 * PostrollPopupInfo().setTitle(t).setMessage(m). Getters return exactly what was set, so any value
 * never set stays null.
 */
package com.altarel.IMP.activity.gallery;

/**
 * Encapsulates information for a postroll popup.
 */
public final class PostrollPopupInfo
{
    public String getConfirmActionText()
    {
        return mConfirmActionText;
    }

    public PostrollPopupInfo setConfirmActionText(String confirmActionText)
    {
        mConfirmActionText = confirmActionText;
        return this;
    }

    public PostrollPopupInfo setTitle(String title)
    {
        mTitle = title;
        return this;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public PostrollPopupInfo setMessage(String message)
    {
        mMessage = message;
        return this;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public PostrollPopupInfo setCancelActionText(String cancelActionText)
    {
        mCancelActionText = cancelActionText;
        return this;
    }

    public String getCancelActionText()
    {
        return mCancelActionText;
    }

    public Runnable getCancelActionRunnable()
    {
        return mCancelActionRunnable;
    }

    /**
     * The runnable is stored as given; null is accepted and is what the getter then returns.
     */
    public PostrollPopupInfo setCancelActionRunnable(Runnable runnable)
    {
        mCancelActionRunnable = runnable;
        return this;
    }

    public Runnable getConfirmActionRunnable()
    {
        return mConfirmActionRunnable;
    }

    public PostrollPopupInfo setConfirmActionRunnable(Runnable runnable)
    {
        mConfirmActionRunnable = runnable;
        return this;
    }

    /**
     * Set only through the chaining setters; the class has no constructor that fills these fields.
     */
    private String mTitle;
    private String mMessage;
    private String mConfirmActionText;
    private String mCancelActionText;
    private Runnable mCancelActionRunnable;
    private Runnable mConfirmActionRunnable;
}
