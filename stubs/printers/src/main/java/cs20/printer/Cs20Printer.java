// Stand-in for the built-in thermal printer of the CS20 payment terminal (printer models "pos-80",
// "pos 80", "yoke4"), which printer/CS20PrintHelper.kt prints through. The app's first commit names
// no SDK for it, so this small interface is the one CS20PrintHelper is written against, with only the
// members it calls. It prints to the stand-in paper (PaperRoll): readable text in the file
// mobilepos.printer.out names, one section per job.
package cs20.printer;

import android.graphics.Bitmap;
import com.garrotra.mobilepos.stubs.printers.PaperRoll;

public class Cs20Printer {
    /** 80 mm paper: 48 characters a line at size 1. */
    public static final int COLUMNS = 48;

    private static final PaperRoll PAPER = new PaperRoll("CS20 terminal printer (stand-in)");

    private boolean open;

    /** 0 when the printer is ready. */
    public int open() {
        open = true;
        return 0;
    }

    /**
     * Prints text with no line break added: a '\n' in the text ends a line. alignment 0 left,
     * 1 centre, 2 right; size 1 normal, 2 double (24 characters a line); bold does not show in the
     * text file.
     */
    public int printText(String text, int alignment, int size, boolean bold) {
        if (!open) return -1;
        PAPER.text(text, alignment, COLUMNS / Math.max(1, size));
        return 0;
    }

    public int printBitmap(Bitmap bitmap, int alignment) {
        if (!open) return -1;
        if (bitmap != null) PAPER.image(bitmap.getWidth(), bitmap.getHeight(), alignment, COLUMNS);
        return 0;
    }

    public int feedLine(int lines) {
        if (!open) return -1;
        PAPER.feed(lines);
        return 0;
    }

    public int cutPaper() {
        if (!open) return -1;
        PAPER.cut();
        return 0;
    }

    public void close() {
        if (open) PAPER.close();
        open = false;
    }
}
