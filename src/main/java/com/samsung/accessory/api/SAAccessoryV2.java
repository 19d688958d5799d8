/*
 * Wraps an SAAccessory so it can be parceled together with the three values the plain parcel
 * omits. The writer puts a fixed leading string, the accessory's own fields, then j(), i() and
 * k(). CREATOR drops that string, rebuilds the accessory and feeds the ints to b, a and c, so l, k
 * and j return to their own fields.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SAAccessoryV2 implements Parcelable {
    private SAAccessory a;
    public static final Parcelable.Creator<SAAccessoryV2> CREATOR;

    public SAAccessoryV2(SAAccessory accessory) {
        super();
        this.a = accessory;
    }

    public final SAAccessory a() {
        return this.a;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString("2.2.2");
        // With a null accessory, only the leading string is written and an error is logged.
        if(this.a != null) {
            this.a.writeToParcel(parcel, flags);
            parcel.writeInt(this.a.j());
            parcel.writeInt(this.a.i());
            parcel.writeInt(this.a.k());
        }
        else {
            Log.e("SAAccessoryV2", "Write to parcel failed! Accessory instance is null");
        }
    }

    static {
        CREATOR = new Parcelable.Creator() {
            public Object createFromParcel(Parcel parcel) {
                parcel.readString();
                SAAccessory accessory = (SAAccessory) SAAccessory.CREATOR.createFromParcel(parcel);
                accessory.b(parcel.readInt());
                accessory.a(parcel.readInt());
                accessory.c(parcel.readInt());
                return new SAAccessoryV2(accessory);
            }

            public Object[] newArray(int size) {
                return new SAAccessoryV2[size];
            }
        };
    }
}
