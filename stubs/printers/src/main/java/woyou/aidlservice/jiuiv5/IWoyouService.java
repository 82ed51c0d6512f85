// Stand-in for the Sunmi built-in printer's print service interface (AIDL interface
// woyou.aidlservice.jiuiv5.IWoyouService), with the members the app calls. Written from the app's
// calls (printer/SunmiPrinter.kt, printer/AidlUtil.kt). The service's implementation is
// WoyouService in this package; its binder is a Stub, which asInterface hands back in-process.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
    /** Prints text as it is: no line break is added; a '\n' in the text ends a line. */
    void printText(String text, ICallback callback) throws RemoteException;

    /** Font size for the text that follows; 24 is the normal size. */
    void setFontSize(float fontSize, ICallback callback) throws RemoteException;

    /** 0 left, 1 centre, 2 right, for the lines that follow. */
    void setAlignment(int alignment, ICallback callback) throws RemoteException;

    /** ESC/POS commands. */
    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    /** Prints what is waiting and feeds n lines. */
    void lineWrap(int n, ICallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    void cutPaper(ICallback callback) throws RemoteException;

    /** The binder a bound print service returns. */
    abstract class Stub extends Binder implements IWoyouService {
        public static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder. The stand-in service runs in the app's own process, so its
         * binder is its own interface; any other binder gives null.
         */
        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, where AIDL-generated asInterface
            // wraps it in a Proxy that makes its calls through transactions.
            return local instanceof IWoyouService ? (IWoyouService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
