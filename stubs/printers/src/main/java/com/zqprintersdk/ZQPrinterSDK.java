// Stand-in for the ZoneRich network printer SDK (class com.zqprintersdk.ZQPrinterSDK), with the
// members the app calls (printer/ZoneRichPrinter.kt). Written from the app's calls, not from the
// SDK. Instead of opening "<ip>:9100", it prints to the stand-in paper (PaperRoll): readable text in
// the file mobilepos.printer.out names, one section per job, headed with the printer's address.
// Return values: 0 for success, as the app takes Prn_Connect's.
package com.zqprintersdk;

import android.content.Context;
import android.graphics.Bitmap;
import com.garrotra.mobilepos.stubs.printers.PaperRoll;

public class ZQPrinterSDK {
    /** 80 mm paper: 48 characters a line at the normal size. */
    private static final int COLUMNS = 48;

    private PaperRoll paper;
    private int alignment = PaperRoll.LEFT;

    public ZQPrinterSDK() {
    }

    /** address is "host:port". 0 when connected, -1 for an address without a host. */
    public int Prn_Connect(String address, Context context) {
        if (address == null || address.isEmpty() || address.startsWith(":")) return -1;
        if (paper != null) paper.close();
        paper = new PaperRoll("ZoneRich printer " + address + " (ZQPrinterSDK stand-in)");
        return 0;
    }

    /** Closing a closed link does nothing. */
    public int Prn_Disconnect() {
        if (paper != null) {
            paper.close();
            paper = null;
        }
        return 0;
    }

    /**
     * Prints text with no line break added: a '\n' in the text ends a line. alignment 0 left,
     * 1 centre, 2 right; attribute (bold 2, underline 4, reverse 8) does not show in the text file;
     * size: width step in the high nibble, height step in the low one (0x11 double width and height).
     */
    public int Prn_PrintText(String text, int alignment, int attribute, int size) {
        if (paper == null) return -1;
        int width = ((size >> 4) & 0x7) + 1;
        paper.text(text, alignment, COLUMNS / width);
        return 0;
    }

    /** Alignment for the bitmaps that follow. */
    public int Prn_SetAlignment(int alignment) {
        this.alignment = alignment;
        return 0;
    }

    public int Prn_PrintBitmap(Bitmap bitmap, int mode) {
        if (paper == null) return -1;
        if (bitmap != null) paper.image(bitmap.getWidth(), bitmap.getHeight(), alignment, COLUMNS);
        return 0;
    }

    public int Prn_LineFeed(int lines) {
        if (paper == null) return -1;
        paper.feed(lines);
        return 0;
    }

    public int Prn_CutPaper() {
        if (paper == null) return -1;
        paper.cut();
        return 0;
    }

    public int Prn_OpenCashbox() {
        if (paper == null) return -1;
        paper.event("cash drawer opened");
        return 0;
    }
}
