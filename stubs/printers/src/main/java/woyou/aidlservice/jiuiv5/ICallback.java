// Stand-in for the callback interface of the Sunmi print service (AIDL interface
// woyou.aidlservice.jiuiv5.ICallback), with the members the app implements
// (printer/OpenCashDrawerCallback.kt). Written from the app's use of it.
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Unlike an AIDL-generated interface, this one has no nested Stub class, so an implementation has
 * to supply asBinder itself.
 */
public interface ICallback extends IInterface {
    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    void onPrintResult(int code, String msg) throws RemoteException;
}
