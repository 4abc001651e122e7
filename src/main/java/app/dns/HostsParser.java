/*
 * Parses hosts-file text into a map from each host name to the set of addresses given for it,
 * keeping first-seen order for both. Each line has its '#' comment cut off and is split on spaces
 * and tabs, with empty tokens dropped. The first token must parse as a numeric address, or the
 * line is skipped; each later token is a host name.
 */
package app.dns;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import support.AndroidNetHelper;
import kotlin.text.StringsKt;

public final class HostsParser {
    public final Map<String, Set<InetAddress>> addressesByHost;

    public HostsParser(String input){
        Intrinsics.checkNotNullParameter(input, "input");
        this.addressesByHost = new LinkedHashMap<>();
        Iterator lines = StringsKt.lines((CharSequence)input).iterator();

        while(lines.hasNext()) {
            String line = (String)lines.next();
            InetAddress address = null;
            String noComment = StringsKt.substringBefore(line, '#', line);
            char[] delimiters = new char[]{' ', '\t'};
            Sequence tokens = SequencesKt.filter(StringsKt.splitToSequence((CharSequence)noComment, delimiters, false, 0), NonEmptyFilter.instance);
            String ipAddress = (String)SequencesKt.firstOrNull(tokens);
            if (ipAddress != null) {
                address = AndroidNetHelper.INSTANCE.parseNumericAddress(ipAddress);
            }
            if (address == null) {
                continue;
            }
            Iterator hosts = SequencesKt.drop(tokens, 1).iterator();

            while(hosts.hasNext()) {
                String host = (String)hosts.next();
                Set addresses = AndroidNetHelper.INSTANCE.getOrPut(this.addressesByHost, host, LinkedSetFactory.instance);
                addresses.add(address);
            }
        }
    }
}
