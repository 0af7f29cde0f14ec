package com.rallavio.lib.util.pageaddress;

import static org.junit.Assert.assertEquals;

import com.rallavio.lib.streaming.hid.PGHIDManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageAddressTest {
    /** Section 1, segment 40, shelf 2, book 11, page 105. */
    private static final long BASE = (1L << 52) | (40L << 40) | (2L << 24) | (11L << 12) | 105;

    @Test
    public void pagesStepWithinTheBookAndCarryIntoTheNextAt108() {
        assertEquals("1.40.2.11.106", new PageAddress(PageAddress.increaseAddress(BASE, 1)).toString());
        PageAddress carried = new PageAddress(PageAddress.increaseAddress(BASE, 5));
        assertEquals(12, carried.getBook());
        assertEquals(2, carried.getPage());
        assertEquals(2, carried.getShelf());
        assertEquals("1.40.2.12.2", carried.toString());
    }

    /** A pattern position read by the HID pen lands in the parts PageAddress reads back. */
    @Test
    public void aPatternPositionDecodesIntoThePartsOfItsPageAddress() {
        PGHIDManager hid = new PGHIDManager(RuntimeEnvironment.getApplication());
        // segment 24: 40 pages of 2700 x 2700 in a strip; column 2, row 3, 100 and 50 into the page
        assertEquals(0, hid.patPhysical2Logical((24L << 23) + 2 * 2700 + 100, 3 * 2700 + 50, 0));
        PageAddress page = new PageAddress(hid.oullPage);
        assertEquals("0.24.3.0.2", page.toString());
        assertEquals(100, hid.ousLogicalX);
        assertEquals(50, hid.ousLogicalY);
    }
}
