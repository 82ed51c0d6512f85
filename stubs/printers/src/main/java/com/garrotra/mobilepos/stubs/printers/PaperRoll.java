// Support for the printer stand-ins in this module (stands in for no outside code itself): the paper
// of a stand-in printer. What a stand-in is asked to print is written as readable text to the file
// named by the system property mobilepos.printer.out (default: mobilepos-printer.txt in
// java.io.tmpdir). The file is appended to; each job is one section headed with the device name, and
// a job ends at a paper cut (or when the device is closed).
package com.garrotra.mobilepos.stubs.printers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.FileOutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class PaperRoll {
    public static final String OUT_PROPERTY = "mobilepos.printer.out";

    /** Alignment codes as the printers take them. */
    public static final int LEFT = 0, CENTRE = 1, RIGHT = 2;

    private static final Object LOCK = new Object();

    private final String device;
    private final StringBuilder line = new StringBuilder();
    private int lineAlignment = LEFT;
    private int lineColumns = 48;
    private boolean jobOpen;
    private boolean justWrapped;

    public PaperRoll(String device) {
        this.device = device;
    }

    /** The file the tickets are written to. */
    public static File outputFile() {
        String path = System.getProperty(OUT_PROPERTY);
        if (path == null || path.isEmpty()) {
            path = new File(System.getProperty("java.io.tmpdir"), "mobilepos-printer.txt").getPath();
        }
        return new File(path);
    }

    /**
     * Prints text as a printer does: a '\n' ends the line, anything else continues it, and a line
     * that reaches the paper's width goes on on the next one. Alignment and width are taken from the
     * settings in force when a line starts.
     */
    public synchronized void text(String text, int alignment, int columns) {
        if (text == null) return;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') continue;
            if (c == '\n') {
                if (line.length() == 0 && justWrapped) {
                    justWrapped = false;
                } else {
                    endLine();
                }
                continue;
            }
            if (line.length() == 0) {
                lineAlignment = alignment;
                lineColumns = Math.max(1, columns);
            }
            justWrapped = false;
            line.append(c);
            if (line.length() >= lineColumns) {
                endLine();
                justWrapped = true;
            }
        }
    }

    /** Prints what is waiting on the current line, then feeds blank lines up to n lines in all. */
    public synchronized void feed(int lines) {
        int n = lines;
        if (line.length() > 0) {
            endLine();
            n--;
        }
        for (int i = 0; i < n; i++) {
            write("");
        }
        justWrapped = false;
    }

    /** A picture: shown as its size. */
    public synchronized void image(int width, int height, int alignment, int columns) {
        if (line.length() > 0) endLine();
        write(align("[image " + width + "x" + height + "]", alignment, Math.max(1, columns)));
        justWrapped = false;
    }

    /** Something the device did that leaves no print, such as opening the cash drawer. */
    public synchronized void event(String what) {
        if (line.length() > 0) endLine();
        write("[" + what + "]");
    }

    /** Cuts the paper: the job ends here. */
    public synchronized void cut() {
        if (line.length() > 0) endLine();
        if (jobOpen) {
            append("======== cut ========\n\n");
            jobOpen = false;
        }
        justWrapped = false;
    }

    /** The link to the device is closed: what is on the paper so far ends the job without a cut. */
    public synchronized void close() {
        if (line.length() > 0) endLine();
        if (jobOpen) {
            append("======== (no cut) ========\n\n");
            jobOpen = false;
        }
        justWrapped = false;
    }

    private void endLine() {
        String text = line.toString();
        line.setLength(0);
        write(align(text, lineAlignment, lineColumns));
    }

    private static String align(String text, int alignment, int columns) {
        int room = columns - text.length();
        if (room <= 0 || alignment == LEFT) return stripEnd(text);
        int pad = alignment == RIGHT ? room : room / 2;
        return stripEnd(" ".repeat(pad) + text);
    }

    private static String stripEnd(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') end--;
        return s.substring(0, end);
    }

    private void write(String printed) {
        if (!jobOpen) {
            append("======== " + device + " ========\n");
            jobOpen = true;
        }
        append(printed + "\n");
    }

    private static void append(String s) {
        synchronized (LOCK) {
            File file = outputFile();
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                w.write(s);
            } catch (IOException e) {
                throw new IllegalStateException("cannot write " + file, e);
            }
        }
    }
}
