/*
 * Tests TableView as a sectioned grid. The data source supplies 3 sections of 30 rows, each row a
 * GridRowView with 3 text cells, a header for every section, and one index entry per section.
 * setUp places the table in a 306×600 frame, enables fast scrolling, sets the data source and
 * idles so layout runs. The tests check header order, cell geometry and the mapping from section
 * and row to adapter position, then the index entries' positions and lengths, scrolling by
 * touching the index, and the index hiding again.
 */
package com.altarel.IMP.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The media grid: a sectioned table of grid rows with sticky headers and a section index that
 * scrolls the table to the touched title.
 */
@RunWith(RobolectricTestRunner.class)
public class TableViewTest {
    private static final int SECTIONS = 3, ROWS = 30, COLUMNS = 3;

    private TableView table;
    /**
     * prepareViewForReuse appends one entry each time the table recycles a view.
     */
    private final List<String> reused = new ArrayList<String>();

    private final TableView.DataSource dataSource = new TableView.DataSource() {
        public int getNumberOfSections() { return SECTIONS; }
        public boolean hasHeaderForSection(int section) { return true; }
        public int getNumberOfRowsForSection(int section) { return ROWS; }
        public void prepareViewForReuse(View view) { reused.add("row"); }
        public int getRowViewTypeCount() { return 1; }
        public int getRowViewType(int section, int position) { return 0; }
        public int getSectionHeaderViewTypeCount() { return 1; }
        public int getSectionHeaderViewType(int position) { return 0; }

        // Builds a row with 3 spaced cells once, then only rewrites the texts as
        // "section/row/column" on reuse. For example, section 2 row 5 has "2/5/0" in its first
        // cell, which the index test looks for.
        public View getRowView(int section, int row, View reuseView, ViewGroup parent) {
            GridRowView rowView = (GridRowView) reuseView;
            if (rowView == null) {
                rowView = new GridRowView(parent.getContext());
                rowView.setColumnSpacing(6);
                // With a ratio of 2, each cell is half as tall as it is wide.
                rowView.setCellAspectRatio(2.f);
                rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                for (int i = 0; i < COLUMNS; i++) {
                    rowView.addView(new TextView(parent.getContext()));
                }
            }
            for (int i = 0; i < COLUMNS; i++) {
                ((TextView) rowView.getChildAt(i)).setText(section + "/" + row + "/" + i);
            }
            return rowView;
        }

        public View getSectionHeaderView(int section, View reuseView, ViewGroup parent) {
            // Reuses the header view when one is given and only resets its text.
            TextView header = reuseView != null ? (TextView) reuseView : new TextView(parent.getContext());
            header.setText("Section " + section);
            return header;
        }

        public List<TableView.IndexEntry> getSectionIndexEntries() {
            List<TableView.IndexEntry> entries = new ArrayList<TableView.IndexEntry>();
            for (int s = 0; s < SECTIONS; s++) {
                TableView.IndexEntry entry = new TableView.IndexEntry();
                entry.title = "S" + s;
                entry.section = s;
                // Section 0 points at row 0 and is the chapter; sections 1 and 2 point at row 5.
                // With one header position per section of 31, these land at adapter positions 1,
                // 37 and 68.
                entry.row = s == 0 ? 0 : 5;
                entry.isChapter = s == 0;
                entries.add(entry);
            }
            return entries;
        }
    };

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        table = new TableView(activity);
        FrameLayout root = new FrameLayout(activity);
        // The 306 px width gives the 98 px columns and the 104 px offset checked in the first
        // test.
        root.addView(table, new FrameLayout.LayoutParams(306, 600));
        activity.setContentView(root);
        table.setFastScrollingEnabled(true);
        table.setDataSource(dataSource);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first column's text of the first grid row whose bottom is below the table's top,
     * skipping header text views; it returns null if no row is visible.
     */
    private String firstCellText() {
        for (View cell : table.getVisibleTableViewCells()) {
            if (cell instanceof GridRowView && cell.getBottom() > 0) {
                return ((TextView) ((GridRowView) cell).getChildAt(0)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void showsSectionHeadersAndRowsOfEqualColumns() {
        List<View> cells = table.getVisibleTableViewCells();
        // the sticky copy of the first header comes first, then the list's own header
        assertEquals("Section 0", ((TextView) cells.get(0)).getText().toString());
        assertEquals("Section 0", ((TextView) cells.get(1)).getText().toString());
        GridRowView row = (GridRowView) cells.get(2);
        // (306 - 2 * 6) / 3 = 98 wide, 98 / 2 = 49 high
        assertEquals(49, row.getHeight());
        View middle = row.getChildAt(1);
        // 104 is the first column's width of 98 plus the 6 px spacing.
        assertEquals(104, middle.getLeft());
        assertEquals(98, middle.getWidth());
        assertEquals("0/0/1", ((TextView) middle).getText().toString());
        // the adapter counts one header position per section
        assertEquals(1 + ROWS + 1 + 5, table.getPositionForRow(1, 5));
    }

    @Test
    public void touchingTheSectionIndexScrollsToItsEntry() {
        SectionIndexView index = null;
        // Fast scrolling adds the index strip as a child of the table; if none is found, index
        // stays null and the next line throws.
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof SectionIndexView) {
                index = (SectionIndexView) table.getChildAt(i);
            }
        }
        List<SectionIndexView.SectionIndexEntry> entries = index.getIndexEntries();
        assertEquals(3, entries.size());
        // section 1 row 5 is adapter position 31 + 1 + 5; it spans up to section 2 row 5 (68)
        assertEquals(37, entries.get(1).position);
        assertEquals(31, entries.get(1).length);
        // the chapter entry (at position 1) runs to the end of the last entry (68 + 25)
        assertEquals(92, entries.get(0).length);

        index.changeVisibility(View.VISIBLE, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-index.getWidth(), index.getTranslationX(), 0.f);
        // the bottom third of the strip holds the last entry: section 2, row 5
        long t = SystemClock.uptimeMillis();
        // Touching 5 px above the strip's bottom falls in the last of the three entries.
        index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, index.getHeight() - 5, 0));
        index.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 2, index.getHeight() - 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/5/0", firstCellText());
        // two seconds after the finger lifts the index slides out and hides
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Idling for 3 s covers the delay before the index hides.
        assertEquals(View.GONE, index.getVisibility());
    }
}
