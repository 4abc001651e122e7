/*
 * Carries five nullable Integer fields and one nullable String between Android components as a
 * Parcelable, with value equality and a readable string form. writeToParcel writes the six fields
 * in a fixed order, and ParcelCreator.createFromParcel reads them back in that same order, so any
 * field added, removed or reordered must change both methods together. equals, hashCode and
 * toString each cover all six fields.
 */
package com.miderex.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class RealTimeTrafficLog implements Parcelable {

    /**
     * The fields are public and mutable, so changing one after the object is used as a hash key or
     * set element changes its equals and hashCode results.
     */
    public Integer cityId;
    public Integer vpsId;
    public Integer autoConnect;
    public Integer proxyAll;
    public String sessionId;
    public Integer connectCount;

    /**
     * The parameter auto is stored in autoConnect, and every argument may be null.
     */
    public RealTimeTrafficLog(Integer cityId, Integer vpsId, Integer auto, Integer proxyAll, String sessionId, Integer connectCount) {
        this.cityId = cityId;
        this.vpsId = vpsId;
        this.autoConnect = auto;
        this.proxyAll = proxyAll;
        this.sessionId = sessionId;
        this.connectCount = connectCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "parcel");
        // writeValue tags each value with its type, so a null Integer round-trips as null; the
        // write order here is the read order in createFromParcel.
        dest.writeValue(this.cityId);
        dest.writeValue(this.vpsId);
        dest.writeValue(this.autoConnect);
        dest.writeValue(this.proxyAll);
        // sessionId alone is written with writeString, so the reader must call readString at this
        // same fifth position.
        dest.writeString(this.sessionId);
        dest.writeValue(this.connectCount);
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are among the marshalled contents.
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RealTimeTrafficLog)) return false;

        RealTimeTrafficLog log = (RealTimeTrafficLog) other;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so null fields
        // compare without throwing.
        if (!Intrinsics.areEqual(this.cityId, log.cityId)) return false;
        if (!Intrinsics.areEqual(this.vpsId, log.vpsId)) return false;
        if (!Intrinsics.areEqual(this.autoConnect, log.autoConnect)) return false;
        if (!Intrinsics.areEqual(this.proxyAll, log.proxyAll)) return false;
        if (!Intrinsics.areEqual(this.sessionId, log.sessionId)) return false;
        if (!Intrinsics.areEqual(this.connectCount, log.connectCount)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds each field hash with multiplier 31, with null counting as 0; for example, cityId 1
        // with all else null gives 1*31 = 31, then four more multiplications by 31 give 28629151,
        // and larger values wrap on int overflow.
        int result = (this.cityId == null ? 0 : this.cityId.hashCode()) * 31 +
                (this.vpsId == null ? 0 : this.vpsId.hashCode());
        result = result * 31 + (this.autoConnect == null ? 0 : this.autoConnect.hashCode());
        result = result * 31 + (this.proxyAll == null ? 0 : this.proxyAll.hashCode());
        result = result * 31 + (this.sessionId == null ? 0 : this.sessionId.hashCode());
        result = result * 31 + (this.connectCount == null ? 0 : this.connectCount.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The label "auto=" differs from the field name autoConnect.
        return "RealTimeTrafficLog(cityId=" + this.cityId +
                ", vpsId=" + this.vpsId +
                ", auto=" + this.autoConnect +
                ", proxyAll=" + this.proxyAll +
                ", sessionId=" + this.sessionId +
                ", connectCount=" + this.connectCount + ")";
    }

    /**
     * Android looks up this public static field by the name CREATOR when unmarshalling.
     */
    public static final ParcelCreator CREATOR = new ParcelCreator();

    public static final class ParcelCreator implements Parcelable.Creator<RealTimeTrafficLog> {
        @Override
        public RealTimeTrafficLog createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // values that are not Integer are read as null
            Object cityIdValue = parcel.readValue(Integer.TYPE.getClassLoader());
            Integer cityId = cityIdValue instanceof Integer ? (Integer) cityIdValue : null;
            Object vpsIdValue = parcel.readValue(Integer.TYPE.getClassLoader());
            Integer vpsId = vpsIdValue instanceof Integer ? (Integer) vpsIdValue : null;
            Object autoValue = parcel.readValue(Integer.TYPE.getClassLoader());
            Integer auto = autoValue instanceof Integer ? (Integer) autoValue : null;
            Object proxyAllValue = parcel.readValue(Integer.TYPE.getClassLoader());
            Integer proxyAll = proxyAllValue instanceof Integer ? (Integer) proxyAllValue : null;
            // Read at the fifth position to match writeString in writeToParcel.
            String sessionId = parcel.readString();
            Object connectCountValue = parcel.readValue(Integer.TYPE.getClassLoader());
            Integer connectCount = connectCountValue instanceof Integer ? (Integer) connectCountValue : null;
            return new RealTimeTrafficLog(cityId, vpsId, auto, proxyAll, sessionId, connectCount);
        }

        @Override
        public RealTimeTrafficLog[] newArray(int i) {
            // Returns an array of the requested size with every slot null.
            return new RealTimeTrafficLog[i];
        }
    }
}
