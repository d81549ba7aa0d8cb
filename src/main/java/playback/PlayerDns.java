/*
 * Resolves host names for the player's HTTP client. One fixed helper name maps to the loopback
 * address. Every other name goes to the system resolver, with IPv4 first and the last good answer
 * reused on failure.
 */
package playback;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import network.RecentIPv4FirstSystemDns;
import okhttp3.Dns;

/** The player client's DNS: the player helper (player.example) runs on this device. */
public class PlayerDns implements Dns {

    private final RecentIPv4FirstSystemDns systemDns = new RecentIPv4FirstSystemDns();

    public PlayerDns() {
        systemDns.ipVersion = 4;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname.equals("player.example")) {
            // Answered locally with no lookup, so this name resolves even when the system resolver
            // fails.
            return Collections.singletonList(InetAddress.getLoopbackAddress());
        }
        return systemDns.lookup(hostname);
    }
}
