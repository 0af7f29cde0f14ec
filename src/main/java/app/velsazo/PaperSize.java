/*
 * Lists the note paper sizes: none, B5 note and A4 paper.
 */
package app.velsazo;

/**
 * 笔记纸大小
 */
public enum PaperSize {
    NONE,
    B5_NOTE,
    A4_PAPER,
}
