package q.r;

import java.net.Inet4Address;
import java.net.InetAddress;

/** Groups addresses into the subnets that the subnet limit counts. */
public final class SubnetUtil {
    private SubnetUtil() {
    }

    public static CidrRange subnetOf(InetAddress address, int ipv4Prefix, int ipv6Prefix) {
        return new CidrRange(address.getAddress(), address instanceof Inet4Address ? ipv4Prefix : ipv6Prefix);
    }
}
