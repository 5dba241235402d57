package q.r;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/** An IPv4 or IPv6 network: an address with its host bits cleared and a prefix length. */
public final class CidrRange {
    private final byte[] network;
    private final int prefix;

    CidrRange(byte[] address, int prefix) {
        this.network = address.clone();
        this.prefix = prefix;
        // Clears bits from the prefix to the end. For example, prefix 20 on IPv4 clears the low
        // four bits of byte 2 (bits 20 to 23) and all of byte 3. The array is a copy, so the
        // caller's bytes stay untouched.
        for (int bit = prefix; bit < network.length * 8; bit++) {
            network[bit / 8] &= (byte) ~(0x80 >> (bit % 8));
        }
    }

    /** Parses an address or address/prefix literal; never looks up a host name. */
    public static CidrRange parse(String text) {
        String value = text == null ? "" : text.trim();
        int slash = value.indexOf('/');
        byte[] address = literal(slash < 0 ? value : value.substring(0, slash));
        // With no slash the range is one host: /32 for IPv4, /128 for IPv6.
        int prefix = address.length * 8;
        if (slash >= 0) {
            try {
                prefix = Integer.parseInt(value.substring(slash + 1));
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Invalid prefix: " + text);
            }
            if (prefix < 0 || prefix > address.length * 8) {
                throw new IllegalArgumentException("Invalid prefix: " + text);
            }
        }
        return new CidrRange(address, prefix);
    }

    private static byte[] literal(String host) {
        // Each part has one to three digits, so only values from 256 to 999 need the range check.
        if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            String[] parts = host.split("\\.");
            byte[] address = new byte[4];
            for (int i = 0; i < 4; i++) {
                int part = Integer.parseInt(parts[i]);
                if (part > 255) {
                    throw new IllegalArgumentException("Invalid IPv4 address: " + host);
                }
                address[i] = (byte) part;
            }
            return address;
        }
        String bare = host.replaceFirst("%[^%]+$", "");
        if (bare.contains(":") && bare.matches("[0-9A-Fa-f:][0-9A-Fa-f:.]*")) {
            try {
                // A text with a colon is read as an IPv6 literal, with no name look-up; a zone after % holds no address bits
                return InetAddress.getByName(bare).getAddress();
            } catch (UnknownHostException exception) {
                throw new IllegalArgumentException("Invalid IPv6 address: " + host);
            }
        }
        throw new IllegalArgumentException("Not an IP address: " + host);
    }

    public boolean contains(InetAddress address) {
        byte[] other = address.getAddress();
        // Families never mix: an IPv4 address is outside every IPv6 range, even ::/0, and the
        // reverse.
        return other.length == network.length && new CidrRange(other, prefix).equals(this);
    }

    @Override
    public String toString() {
        try {
            return InetAddress.getByAddress(network).getHostAddress() + "/" + prefix;
        } catch (UnknownHostException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CidrRange range && range.prefix == prefix && Arrays.equals(range.network, network);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(network) + prefix;
    }
}
