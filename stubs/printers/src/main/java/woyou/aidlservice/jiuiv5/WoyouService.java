// Stand-in for the Sunmi print service (package woyou.aidlservice.jiuiv5, bound with the action
// woyou.aidlservice.jiuiv5.IWoyouService): a Service whose binder prints to the stand-in paper
// (PaperRoll), so a person can read the ticket in the file mobilepos.printer.out names.
// Under Robolectric it is registered for bindService with
//   shadowOf(application).setComponentNameAndServiceForBindService(
//       new ComponentName(WoyouService.PACKAGE, WoyouService.class.getName()), new WoyouService().onBind(null));
package woyou.aidlservice.jiuiv5;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import com.garrotra.mobilepos.stubs.printers.PaperRoll;

public class WoyouService extends Service {
    public static final String PACKAGE = "woyou.aidlservice.jiuiv5";
    public static final String ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    /** One printer, whichever connection prints to it. */
    private static final Printer PRINTER = new Printer();

    @Override
    public IBinder onBind(Intent intent) {
        return PRINTER;
    }

    /** The built-in 80 mm printer: 1152 / font size characters a line (48 at the normal 24). */
    static final class Printer extends IWoyouService.Stub {
        private final PaperRoll paper = new PaperRoll("Sunmi built-in printer (print service stand-in)");
        private float fontSize = 24f;
        private int alignment = PaperRoll.LEFT;

        private int columns() {
            return Math.max(1, (int) (1152f / (fontSize > 0 ? fontSize : 24f)));
        }

        private static void done(ICallback callback) throws RemoteException {
            if (callback != null) callback.onRunResult(true);
        }

        @Override
        public synchronized void printText(String text, ICallback callback) throws RemoteException {
            paper.text(text, alignment, columns());
            done(callback);
        }

        @Override
        public synchronized void setFontSize(float size, ICallback callback) throws RemoteException {
            fontSize = size;
            done(callback);
        }

        @Override
        public synchronized void setAlignment(int align, ICallback callback) throws RemoteException {
            alignment = align;
            done(callback);
        }

        /** Knows ESC E n (bold), ESC - n (underline), ESC p (drawer pulse) and GS V (cut). */
        @Override
        public synchronized void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
            int i = 0;
            while (data != null && i < data.length) {
                int b = data[i] & 0xff;
                if (b == 0x1b && i + 1 < data.length) {
                    int c = data[i + 1] & 0xff;
                    if (c == 'E' || c == '-') {
                        i += 3;            // bold / underline: the text file shows neither
                    } else if (c == 'p') {
                        paper.event("cash drawer opened");
                        i += 5;
                    } else {
                        // Any other ESC command is taken as two bytes long, though ESC/POS
                        // commands such as ESC ! n carry a parameter; such parameter bytes then
                        // fall to the byte-by-byte skip below.
                        i += 2;
                    }
                } else if (b == 0x1d && i + 1 < data.length && (data[i + 1] & 0xff) == 'V') {
                    paper.cut();
                    i += (i + 2 < data.length && (data[i + 2] & 0xff) >= 65) ? 4 : 3;
                } else {
                    // Other bytes, printable text included, are dropped, whereas an ESC/POS
                    // printer prints the text that arrives in raw data.
                    i++;
                }
            }
            done(callback);
        }

        @Override
        public synchronized void lineWrap(int n, ICallback callback) throws RemoteException {
            paper.feed(n);
            done(callback);
        }

        @Override
        public synchronized void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
            if (bitmap != null) paper.image(bitmap.getWidth(), bitmap.getHeight(), alignment, columns());
            done(callback);
        }

        @Override
        public synchronized void cutPaper(ICallback callback) throws RemoteException {
            paper.cut();
            done(callback);
        }
    }
}
