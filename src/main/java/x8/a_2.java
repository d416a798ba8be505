package x8;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Written from its one caller (app.aluminum.util.MiscHelper.readBinderInterface): a remote
 * interface read from a Parcel's binder; a_3.y0 gives the interface of a binder.
 */
public interface a_2 extends IInterface {

    abstract class a_3 {
        /** The binder's own interface when it is a local a_2, else one that stands for it; null for null. */
        public static a_2 y0(IBinder binder) {
            if (binder == null) {
                return null;
            }
            if (binder instanceof a_2) {
                return (a_2) binder;
            }
            return () -> binder;
        }
    }
}
