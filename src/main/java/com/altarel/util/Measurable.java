package com.altarel.util;

/**
 * Common interface for types describing a range.
 */
public interface Measurable {
	/**
	 * Get the minimum range value.
	 * 
	 * @return range min.
	 */
	long getMinimum();

	/**
	 * Get the maximum range value.
	 * 
	 * @return range max.
	 */
	long getMaximum();

	/**
	 * Public here so any Measurable can be copied without a cast, since Object.clone() is
	 * protected.
	 */
	Object clone() throws CloneNotSupportedException;
}
