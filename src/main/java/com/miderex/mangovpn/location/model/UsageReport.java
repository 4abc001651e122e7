package com.miderex.mangovpn.location.model;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.Pair;

/**
 * What one VPN session used, built by HomeFragment on disconnect and shown by UsageActivity;
 * travels as a parcelable intent extra.
 */
public class UsageReport implements Parcelable {
    private final String countryName;
    private final Pair<String, Integer> countryFlag;
    private final String serverIp;
    private final long duration;
    private final long rxTotal;
    private final long txTotal;
    private final boolean premium;
    private final int cityId;
    private final int vpsId;
    private final int port;

    public UsageReport(String countryName, Pair<String, Integer> countryFlag, String serverIp, long duration,
                       long rxTotal, long txTotal, boolean premium, int cityId, int vpsId, int port) {
        this.countryName = countryName;
        this.countryFlag = countryFlag;
        this.serverIp = serverIp;
        this.duration = duration;
        this.rxTotal = rxTotal;
        this.txTotal = txTotal;
        this.premium = premium;
        this.cityId = cityId;
        this.vpsId = vpsId;
        this.port = port;
    }

    protected UsageReport(Parcel in) {
        countryName = in.readString();
        String flagUrl = in.readString();
        Integer flagRes = (Integer) in.readValue(Integer.class.getClassLoader());
        countryFlag = new Pair<>(flagUrl, flagRes);
        serverIp = in.readString();
        duration = in.readLong();
        rxTotal = in.readLong();
        txTotal = in.readLong();
        premium = in.readByte() != 0;
        cityId = in.readInt();
        vpsId = in.readInt();
        port = in.readInt();
    }

    public String getCountryName() { return countryName; }
    public Pair<String, Integer> getCountryFlag() { return countryFlag; }
    public String getServerIp() { return serverIp; }
    public long getDuration() { return duration; }
    public long getRxTotal() { return rxTotal; }
    public long getTxTotal() { return txTotal; }
    public boolean isPremium() { return premium; }
    public int getCityId() { return cityId; }
    public int getVpsId() { return vpsId; }
    public int getPort() { return port; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryName);
        dest.writeString(countryFlag == null ? null : countryFlag.getFirst());
        dest.writeValue(countryFlag == null ? null : countryFlag.getSecond());
        dest.writeString(serverIp);
        dest.writeLong(duration);
        dest.writeLong(rxTotal);
        dest.writeLong(txTotal);
        dest.writeByte((byte) (premium ? 1 : 0));
        dest.writeInt(cityId);
        dest.writeInt(vpsId);
        dest.writeInt(port);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<UsageReport> CREATOR = new Creator<UsageReport>() {
        @Override
        public UsageReport createFromParcel(Parcel in) { return new UsageReport(in); }

        @Override
        public UsageReport[] newArray(int size) { return new UsageReport[size]; }
    };
}
