/*
 * Writes two ints to a Parcel, and a null flag throws NullPointerException when unboxed.
 */
package app.util;

import android.os.Parcel;

public abstract class ParcelWriter {
    /**
     * Writes an int followed by a boolean encoded as 1 or 0.
     */
    public static void writeIntAndBoolean(Parcel parcel, int value, Boolean flag) {
        parcel.writeInt(value);
        parcel.writeInt(flag.booleanValue() ? 1 : 0);
    }
}
