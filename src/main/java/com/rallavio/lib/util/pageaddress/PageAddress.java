/*
 * Wraps a 64-bit address packed as five bit fields indexed by SECTION..PAGE: bits 52–63, 40–51,
 * 24–39, 12–23 and 0–11. Reading book, page and shelf is delegated to PGUtils, while
 * setElementValue writes fields directly through the masks and shifts. increaseAddress advances
 * the page field and carries into the book field.
 */
package com.rallavio.lib.util.pageaddress;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.util.PGUtils;

public class PageAddress
{
    private long address;
    PGUtils pgUtils = new PGUtils();



    private static final int[] shifts = {
            52, 40, 24, 12, 0
    };
    /**
     * A value must be below its limit, so the largest accepted value is 0xffe (0xfffe for index
     * 2); an all-ones field is reachable only through -1.
     */
    private static final long[] limits = {
            0xfff, 0xfff, 0xffff, 0xfff, 0xfff
    };
    private static final long[] masks = {
            0xfff0000000000000L, 0x000fff0000000000L, 0x000000ffff000000L,
            0x0000000000fff000L, 0x0000000000000fffL
    };

    public final static int SECTION = 0;
    public final static int SEGMENT = 1;
    public final static int SHELF = 2;
    public final static int BOOK = 3;
    public final static int PAGE = 4;
    public final static int ALL = -1;


    public PageAddress(long addr)
    {
        address = addr;
    }

    public static long increaseAddress(long address, int incBy)
    {
        PageAddress pageAddr = new PageAddress(address);

        int book, page;

        book = pageAddr.getBook();
        page = pageAddr.getPage();

		LOG.e("PAGEADDRESS", "PAGE: new page info ---> cur Book: " + book + " New Page: " + page);

        // Pages are clamped at 0 with no borrow from the book. E.g. page 100 + 10 = 110, which is
        // at least 108, giving page 2 in book+1. Page 5 - 10 gives page 0 in the same book.
        int newPage = Math.max(page + incBy, 0);
        int newBook = book;

		LOG.e("PAGEADDRESS", "PAGE: inc page info ---> cur Book: " + book + " New Page: " + page);
        if (newPage >= 108)
        {
            newPage = newPage - 108;
            newBook = book + 1;
        }

		LOG.e("PAGEADDRESS", "PAGE: new page info ---> new Book: " + book + " New Page: " + newPage);
        // Indices 3 and 4 are BOOK and PAGE. A value at or above its limit is ignored, leaving
        // that field unchanged.
        pageAddr.setElementValue(3, newBook);
        pageAddr.setElementValue(4, newPage);

        return pageAddr.longValue();
    }

    public int getBook()
    {
        return pgUtils.GetBookNum(address);
    }

    public int getPage()
    {
        return pgUtils.GetPageNum(address);
    }

    public int getShelf()
    {
        return pgUtils.GetShelfNum(address);
    }

    public long longValue()
    {
        return address;
    }

    public void setElementValue(int which, int value)
    {
        if (value == -1)
        {
            // -1 sets every bit of the field to one.
            address = address | masks[which];
            return;
        }

        if (value >= limits[which])
        {
            return;
        }

        // The field is cleared first so the OR does not mix with its old bits.
        address &= ~masks[which];

        address |= (long) value << (long) shifts[which];
    }

    @Override
    public String toString()
    {
        return pgUtils.GetPageAddr(address);
    }

    public class PageAddressException extends Exception
    {
        private PageAddressException(String message)
        {
            super(message);
        }
    }
}
