package com.hp.eos.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SectionedBaseAdapterTest {

    /** Sections of 2, 0 and 1 rows. */
    private final SectionedBaseAdapter adapter = new SectionedBaseAdapter() {
        private final int[] counts = { 2, 0, 1 };

        @Override
        public Object getItem(int section, int position) {
            return section + ":" + position;
        }

        @Override
        public long getItemId(int section, int position) {
            return section * 10 + position;
        }

        @Override
        public int getSectionCount() {
            return counts.length;
        }

        @Override
        public int getCountForSection(int section) {
            return counts[section];
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public int getOptionContentWidth(int section, int position) {
            return 0;
        }

        @Override
        public View getOptionContentView(int section, int position, View convertView) {
            return null;
        }
    };

    @Test
    public void flatPositionsMapToSectionsAndRowsWithAHeaderEach() {
        // A, a0, a1, B (no rows), C, c0
        assertEquals(6, adapter.getCount());
        int[] sections = { 0, 0, 0, 1, 2, 2 };
        int[] rows = { -1, 0, 1, -1, -1, 0 };
        for (int position = 0; position < 6; position++) {
            assertEquals("section of " + position, sections[position], adapter.getSectionForPosition(position));
            assertEquals("row of " + position, rows[position], adapter.getPositionInSectionForPosition(position));
        }
        assertTrue(adapter.isSectionHeader(3));
        assertFalse(adapter.isSectionHeader(5));
        assertEquals("2:0", adapter.getItem(5));
        assertEquals(null, adapter.getItem(4));
        assertEquals(1L, adapter.getItemId(2));
    }
}
