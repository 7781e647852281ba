/*
 * Holds one network rule as a type code plus a rule string, and can be passed between components
 * through Android Parcels. The string constructor maps "proxy" to 2, "block" to 1 and anything
 * else to 0, ignoring case.
 */
package com.valvavia.fmspeed.SpeedModal;

import android.os.Parcel;
import android.os.Parcelable;

public class NetFilter implements Parcelable {
    int _type;
    String _rule;

    /**
     * Reads fields in the same order that writeToParcel writes them, int then string; changing one
     * order without the other corrupts the rebuilt object.
     */
    protected NetFilter(Parcel in) {
        _type = in.readInt();
        _rule = in.readString();
    }

    NetFilter(String strTypeIn, String strRule) {
        if (strTypeIn.equalsIgnoreCase("proxy")) {
            _type = 2;
        } else if (strTypeIn.equalsIgnoreCase("block")) {
            _type = 1;
        } else {
            _type = 0;
        }
        _rule = strRule;
    }

    NetFilter(int vType, String strRule) {
        _type = vType;
        _rule = strRule;
    }

    /**
     * The default is type 0 with an empty rule.
     */
    NetFilter() {
        _type = 0;
        _rule = "";
    }

    public static final Creator<NetFilter> CREATOR = new Creator<NetFilter>() {
        @Override
        public NetFilter createFromParcel(Parcel in) {
            return new NetFilter(in);
        }

        @Override
        public NetFilter[] newArray(int size) {
            return new NetFilter[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_type);
        dest.writeString(_rule);
    }

    public String toString()
    {
        return String.format("type:%d,rule:%s",_type,_rule);
    }

    @Override
    public int describeContents() {
        // Zero because the object carries no file descriptors.
        return 0;
    }
}
