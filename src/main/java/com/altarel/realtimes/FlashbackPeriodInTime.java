package com.altarel.realtimes;

import java.util.List;

/**
 * Flashback period in time Story
 * 
 */
public class FlashbackPeriodInTime extends Flashback {

	/**
	 * Specifies type of flashback period.
	 */
	private FlashbackPeriodType mFlashbackType;

	/**
	 * Specifies difference in years.
	 */
	private int mYearsDifference;

	/**
	 * Constructs flashback.
	 * 
	 * @param items
	 *            - initial list of items.
	 * @param title
	 *            - title or name of the event
	 */
	public FlashbackPeriodInTime(List<MediaItem> items, String title,
			FlashbackPeriodType flashbackType, int yearsDifference) {
		super(items, title);
		mFlashbackType = flashbackType;
		mYearsDifference = yearsDifference;
	}

	/**
	 * Goes through Flashback(), so the story starts with no items.
	 */
	public FlashbackPeriodInTime(FlashbackPeriodType flashbackType,
			int yearsDifference) {
		mFlashbackType = flashbackType;
		mYearsDifference = yearsDifference;
	}

	public FlashbackPeriodType getFlashbackType() {
		return this.mFlashbackType;
	}

	/**
	 * No check is made, so null is accepted.
	 */
	public void setFlashbackType(FlashbackPeriodType flashbackType) {
		this.mFlashbackType = flashbackType;
	}

	public int getYearsDifference() {
		return this.mYearsDifference;
	}

	/**
	 * No range check is made, so zero and negative values are stored as given.
	 */
	public void setYearsDifference(int yearsDifference) {
		this.mYearsDifference = yearsDifference;
	}
}
