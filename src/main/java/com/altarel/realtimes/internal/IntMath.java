/*
 * Returns the largest or smallest of its arguments by scanning from the first, so max(3, 7, 5) is
 * 7; calling either with no arguments throws ArrayIndexOutOfBoundsException.
 */
package com.altarel.realtimes.internal;

/**
 * Collection of int math functions
 */
public class IntMath {

    public static int max(int... numbers)
    {
        int maxNum = numbers[0];
        for (int num : numbers)
        {
            if (num > maxNum)
            {
                maxNum = num;
            }
        }
        return maxNum;
    }

    public static int min(int... numbers)
    {
        int minNum = numbers[0];
        for (int num : numbers)
        {
            if (num < minNum)
            {
                minNum = num;
            }
        }
        return minNum;
    }
}
