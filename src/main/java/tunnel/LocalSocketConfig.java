/*
 * Value object for the addresses and ports FileHelper builds at class load: the local SOCKS5 and
 * DNS servers, a second SOCKS5 server and three tunnel address strings. The constructor rejects
 * null strings, but the fields stay public and mutable. Getters expose the fields under other
 * names. equals and hashCode cover all nine fields, and toString prints them under the label
 * Config.
 */
package tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class LocalSocketConfig {

    public String localDnsAddress;
    public int localDnsPort;

    public String localSocks5Address;
    public int localSocks5Port;

    public String localUSSocks5Address;
    public int localUSSocks5Port;

    /**
     * Has no getter, so it is read only through the field itself, equals, hashCode and toString.
     */
    public String tunAddress;

    /**
     * Returned by getDnsAddress.
     */
    public String vpnDnsAddress;

    /**
     * Returned by getNetifAddress.
     */
    public String vpnNormalAddress;

    public LocalSocketConfig(String localSocks5Address, int localSocks5Port, String localDnsAddress, int localDnsPort, String tunAddress, String vpnNormalAddress, String vpnDnsAddress, String localUSSocks5Address, int localUSSocks5Port) {
        Intrinsics.checkNotNullParameter(localSocks5Address, "localSocks5Address");
        Intrinsics.checkNotNullParameter(localDnsAddress, "localDnsAddress");
        Intrinsics.checkNotNullParameter(tunAddress, "tunAddress");
        Intrinsics.checkNotNullParameter(vpnNormalAddress, "vpnNormalAddress");
        Intrinsics.checkNotNullParameter(vpnDnsAddress, "vpnDnsAddress");
        Intrinsics.checkNotNullParameter(localUSSocks5Address, "localUSSocks5Address");
        this.localSocks5Address = localSocks5Address;
        this.localSocks5Port = localSocks5Port;
        this.localDnsAddress = localDnsAddress;
        this.localDnsPort = localDnsPort;
        this.tunAddress = tunAddress;
        this.vpnNormalAddress = vpnNormalAddress;
        this.vpnDnsAddress = vpnDnsAddress;
        this.localUSSocks5Address = localUSSocks5Address;
        this.localUSSocks5Port = localUSSocks5Port;
    }

    // The names the service and tun2socks read: the local SOCKS5 server, the local DNS server,
    // the VPN's DNS address and tun2socks' own address, which is not the TUN address.
    public String getLocalHost() { return localSocks5Address; }
    public int getLocalPort() { return localSocks5Port; }
    public String getDnsHost() { return localDnsAddress; }
    public int getDnsPort() { return localDnsPort; }
    public String getDnsAddress() { return vpnDnsAddress; }
    public String getNetifAddress() { return vpnNormalAddress; }
    /**
     * Reads the same field as getLocalHost, just as getSocksServerPort returns the same value as
     * getLocalPort.
     */
    public String getSocksServerHost() { return localSocks5Address; }
    public int getSocksServerPort() { return localSocks5Port; }
    public String getUsSocksServerHost() { return localUSSocks5Address; }
    public int getUsSocksServerPort() { return localUSSocks5Port; }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocalSocketConfig)) {
            return false;
        }
        LocalSocketConfig localSocketConfig = (LocalSocketConfig) obj;
        // Strings are compared with Intrinsics.areEqual, which accepts nulls, and ports with !=. A
        // mismatch in any of the nine fields makes the objects unequal.
        if (!Intrinsics.areEqual(this.localSocks5Address, localSocketConfig.localSocks5Address) || this.localSocks5Port != localSocketConfig.localSocks5Port || !Intrinsics.areEqual(this.localDnsAddress, localSocketConfig.localDnsAddress) || this.localDnsPort != localSocketConfig.localDnsPort || !Intrinsics.areEqual(this.tunAddress, localSocketConfig.tunAddress) || !Intrinsics.areEqual(this.vpnNormalAddress, localSocketConfig.vpnNormalAddress) || !Intrinsics.areEqual(this.vpnDnsAddress, localSocketConfig.vpnDnsAddress) || !Intrinsics.areEqual(this.localUSSocks5Address, localSocketConfig.localUSSocks5Address) || this.localUSSocks5Port != localSocketConfig.localUSSocks5Port) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order: h starts at localSocks5Address.hashCode(), then
        // each step is h*31 plus the next field, with ports added as ints. For example, hashes 2
        // and 5 for the first two fields give 2*31+5 = 67. It calls hashCode on each string, so a
        // null assigned to a public field after construction throws here.
        return (((((((((((((((this.localSocks5Address.hashCode() * 31) + this.localSocks5Port) * 31) + this.localDnsAddress.hashCode()) * 31) + this.localDnsPort) * 31) + this.tunAddress.hashCode()) * 31) + this.vpnNormalAddress.hashCode()) * 31) + this.vpnDnsAddress.hashCode()) * 31) + this.localUSSocks5Address.hashCode()) * 31) + this.localUSSocks5Port;
    }

    @Override
    public String toString() {
        return "Config(localSocks5Address=" + this.localSocks5Address + ", localSocks5Port=" + this.localSocks5Port + ", localDnsAddress=" + this.localDnsAddress + ", localDnsPort=" + this.localDnsPort + ", tunAddress=" + this.tunAddress + ", vpnNormalAddress=" + this.vpnNormalAddress + ", vpnDnsAddress=" + this.vpnDnsAddress + ", localUSSocks5Address=" + this.localUSSocks5Address + ", localUSSocks5Port=" + this.localUSSocks5Port + ')';
    }
}
