/*
 * A mutable row/column pair with value equality. Changing either field while it is a hash key
 * loses the entry.
 */
package com.altarel.util;

/**
 * A point ([i, j]).
 */
public final class GridPosition {
    public int row;
    public int column;

    public GridPosition(int r, int c) {
        row = r;
        column = c;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GridPosition)) {
            return false;
        }
        GridPosition other = (GridPosition)obj;
        return (other.row == row && other.column == column);
    }

    @Override
    public int hashCode() {
        // For example, [1, 2] gives 258, as does [0, 258]; equals tells them apart.
        return (row << 8) + column;
    }

    @Override
    public String toString() {
        return "[" + row + ", " + column + "]";
    }
}
