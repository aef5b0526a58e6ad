package com.hp.eos.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * An adapter of sections: each section is a header row followed by its rows, so the list's flat
 * positions map to (section, row), a header having row -1. A section without rows still shows
 * its header.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter
        implements PinnedHeaderListView.PinnedSectionedHeaderAdapter {
    /**
     * Header and row ids must stay below getViewTypeCount(), here 2.
     */
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    @Override
    public final int getCount() {
        // Example: rows per section 2, 0 and 3 give 3 + 1 + 4 = 8 positions.
        int count = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            count += getCountForSection(i) + 1;
        }
        return count;
    }

    /** The section of a flat position, or the last one past the end. */
    @Override
    public final int getSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            // end is one past the section's last row; for counts 2, 0 and 3 the sections span
            // [0,3), [3,4) and [4,8).
            int end = start + getCountForSection(i) + 1;
            if (position >= start && position < end) {
                return i;
            }
            start = end;
        }
        // Past the end, such as position 8 above, this gives section 2; with no sections it gives
        // 0.
        return Math.max(0, getSectionCount() - 1);
    }

    /** The row of a flat position in its section: -1 for the section's header. */
    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            if (position >= start && position < end) {
                // Minus one skips the header: position 6 in [4,8) is row 1, and position 4 is -1.
                return position - start - 1;
            }
            start = end;
        }
        // Positions past the end also report -1, so isSectionHeader is true for them.
        return -1;
    }

    @Override
    public final boolean isSectionHeader(int position) {
        return getPositionInSectionForPosition(position) == -1;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return HEADER_VIEW_TYPE;
    }

    @Override
    public final Object getItem(int position) {
        int row = getPositionInSectionForPosition(position);
        // Headers have no item and give null; a row needs two walks of the sections to map.
        return row < 0 ? null : getItem(getSectionForPosition(position), row);
    }

    @Override
    public final long getItemId(int position) {
        int row = getPositionInSectionForPosition(position);
        // -1 is the id given to a header.
        return row < 0 ? -1 : getItemId(getSectionForPosition(position), row);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        int row = getPositionInSectionForPosition(position);
        // Headers go to getSectionHeaderView with only the section. ListView passes back a
        // convertView of the same view type, so each builder only recycles its own kind.
        return row < 0 ? getSectionHeaderView(section, convertView, parent)
                : getItemView(section, row, convertView, parent);
    }
}
