package com.rallavio.lib.util;

/**
 * Reads the parts of a page address: section bits 52-63, segment 40-51, shelf 24-39, book 12-23,
 * page 0-11 (the layout PGHIDManager.patPhysical2Logical builds and PageAddress steps).
 */
public class PGUtils extends UtilBase
{
    public int GetShelfNum(long address)
    {
        return (int) ((address >>> 24) & 0xffff);
    }

    public int GetBookNum(long address)
    {
        return (int) ((address >>> 12) & 0xfff);
    }

    public int GetPageNum(long address)
    {
        return (int) (address & 0xfff);
    }

    /** section.segment.shelf.book.page */
    public String GetPageAddr(long address)
    {
        return (address >>> 52) + "." + ((address >>> 40) & 0xfff) + "." + GetShelfNum(address) + "."
                + GetBookNum(address) + "." + GetPageNum(address);
    }
}
