/*
 * Parcelable record read from and written to a Parcel in one fixed field order, with
 * package-private getters and three setters that fall back to defaults. The constructor reads a
 * long, two strings, a list of SAServiceDescription, three ints and two strings, then one more
 * string only when f.a() is at least 71. writeToParcel writes the same fields in the same order
 * under the same test, so the two must change together. Fields k, l and j are not in that stream:
 * they start at defaults and are set afterwards, as SAAccessoryV2 does.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class SAAccessory implements Parcelable {
    private long b;
    private String e;
    private String g;
    private List<SAServiceDescription> f_3 = new ArrayList<SAServiceDescription>();
    public static final Parcelable.Creator<SAAccessory> CREATOR;
    private int c;
    private int a;
    private int d;
    private String i;
    private int k;
    private int l;
    private int j;
    private String m;
    private String h;

    /**
     * Values read into c above 2 and into d above 6 are replaced with 0, while negatives are kept:
     * reading 5 gives 0 and -1 stays -1.
     */
    SAAccessory(Parcel parcel) {
        this.b = parcel.readLong();
        this.e = parcel.readString();
        this.g = parcel.readString();
        parcel.readList(this.f_3, SAServiceDescription.class.getClassLoader());
        this.c = parcel.readInt();
        int value = this.c;
        if(value > 2) {
            this.c = 0;
        }

        this.a = parcel.readInt();
        this.d = parcel.readInt();
        value = this.d;
        if(value > 6) {
            this.d = 0;
        }

        this.h = parcel.readString();
        this.i = parcel.readString();
        // Defaults for l, k and j, the same values b(int), a(int) and c(int) fall back to.
        this.l = 65529;
        this.k = 1048576;
        this.j = 0;
        if(f.a() >= 71) {
            this.m = parcel.readString();
        }
    }

    final int a() {
        return this.a;
    }

    /**
     * Zero or below restores the default, so a(0) and a(-5) both give k = 1048576, while a(4096)
     * gives 4096.
     */
    final void a(int value) {
        if(value <= 0) {
            this.k = 1048576;
        }
        else {
            this.k = value;
        }
    }

    final long b() {
        return this.b;
    }

    /**
     * Same rule for l, with 65529 as the default.
     */
    final void b(int value) {
        if(value <= 0) {
            this.l = 65529;
        }
        else {
            this.l = value;
        }
    }

    final String c() {
        return this.e;
    }

    /**
     * Unlike a(int) and b(int), zero is kept here and only negatives become 0.
     */
    final void c(int value) {
        if(value < 0) {
            this.j = 0;
        }
        else {
            this.j = value;
        }
    }

    final String d() {
        return this.g;
    }

    public int describeContents() {
        return 0;
    }

    final List<SAServiceDescription> e() {
        return this.f_3;
    }

    final String f() {
        return this.h;
    }

    final String g() {
        return this.m;
    }

    final String h() {
        return this.i;
    }

    final int i() {
        return this.k;
    }

    final int j() {
        return this.l;
    }

    final int k() {
        return this.j;
    }

    /**
     * Returns the parceled list when it is non-null.
     */
    final List<SAServiceDescription> l() {
        List<SAServiceDescription> list = null;
        if(this.f_3 != null) {
            list = this.f_3;
        }
        else {
            try {
                a_2 connection = ((SAAdapter) null).c();
                if(connection != null && connection.b() != null) {
                    list = connection.b().getServicesSupported(connection.a(), this.b);
                }
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public String toString() {
        return "ID " + this.b + "Name " + this.e + "Address " + this.g + "List" + this.f_3.toString() + "Role " + this.c + "Type " + this.a + "State " + this.d + " Vendor :" + this.h + " Product :" + this.i + " SSDU Sizs :" + this.l + " SPDU Size :" + this.k + " Encryption Padding :" + this.j;
    }

    /**
     * Order must mirror the constructor; k, l and j are not written here.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.b);
        parcel.writeString(this.e);
        parcel.writeString(this.g);
        parcel.writeList(this.f_3);
        parcel.writeInt(this.c);
        parcel.writeInt(this.a);
        parcel.writeInt(this.d);
        parcel.writeString(this.h);
        parcel.writeString(this.i);
        if(f.a() >= 71) {
            parcel.writeString(this.m);
        }
    }

    static {
        com.samsung.android.sdk.accessory.a_2.a = new b();
        // Rebuilds instances through the package-private constructor, which reads fields in the
        // order writeToParcel wrote them.
        CREATOR = new Parcelable.Creator() {
            public Object createFromParcel(Parcel parcel) {
                return new SAAccessory(parcel);
            }

            public Object[] newArray(int size) {
                return new SAAccessory[size];
            }
        };
    }
}
