/*
 * Wraps the system resolver for OkHttp. It reorders each successful answer so that one address
 * family comes first, and remembers that answer per host. A later UnknownHostException for the
 * same host returns the remembered list instead of failing.
 */
package network;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * The system's DNS with the addresses of ipVersion (4 or 6) first. When a lookup fails, the most
 * recent answer for that host stands in.
 */
public class RecentIPv4FirstSystemDns implements Dns {

    /**
     * Only 6 puts IPv6 first; any other value, including the default 0, puts IPv4 first.
     */
    public int ipVersion;

    private final Map<String, List<InetAddress>> recent = new ConcurrentHashMap<>();

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> addresses;
        try {
            addresses = new ArrayList<>(Dns.SYSTEM.lookup(hostname));
        } catch (UnknownHostException e) {
            List<InetAddress> last = recent.get(hostname);
            // With no earlier answer for this host, the original failure is rethrown.
            if (last == null) throw e;
            return last;
        }
        Class<?> preferred = ipVersion == 6 ? Inet6Address.class : Inet4Address.class;
        // false sorts before true, and List.sort is stable, so preferred addresses come first and
        // each family keeps its system order; with IPv4 preferred, [v6a, v4a, v6b] becomes [v4a,
        // v6a, v6b].
        addresses.sort(Comparator.comparing(address -> !preferred.isInstance(address)));
        recent.put(hostname, addresses);
        return addresses;
    }
}
