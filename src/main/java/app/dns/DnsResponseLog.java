package app.dns;

import xe.z0_2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DnsResponseLog extends Lambda implements Function0 {

    public final z0_2 response;

    public DnsResponseLog(z0_2 dnsMessage) {
        super(0);

        this.response = dnsMessage;
    }

    @Override
    public final Object invoke() {
        return Intrinsics.stringPlus("response a DNS local resolved=", this.response.d().H());
    }
}
