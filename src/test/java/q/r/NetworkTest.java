/*
 * Checks CIDR parsing, masking and membership for both address families. It also covers zone
 * suffixes, family mismatches, equality through a set and subnet grouping. The second test covers
 * texts that must be refused without any name lookup.
 */
package q.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class NetworkTest {
    @Test
    void ipv4AndIpv6NetworksMaskHostBitsAndContainTheirAddresses() {
        CidrRange v4 = CidrRange.parse("203.0.113.77/24");
        assertEquals("203.0.113.0/24", v4.toString());
        assertEquals("203.0.113.5/32", CidrRange.parse(" 203.0.113.5 ").toString());
        assertTrue(v4.contains(Guard.ip("203.0.113.1")));
        assertFalse(v4.contains(Guard.ip("203.0.114.1")));
        assertEquals("0.0.0.0/0", CidrRange.parse("203.0.113.7/0").toString());
        assertTrue(CidrRange.parse("203.0.113.7/23").contains(Guard.ip("203.0.112.9")));

        CidrRange v6 = CidrRange.parse("2001:db8:abcd::1/32");
        assertEquals("2001:db8:0:0:0:0:0:0/32", v6.toString());
        assertTrue(v6.contains(Guard.ip("2001:db8:ffff::9")));
        assertFalse(v6.contains(Guard.ip("2001:db9::1")));
        assertEquals("2001:db8:0:0:0:0:0:1/128", CidrRange.parse("2001:db8::1").toString());
        // The %lo zone is dropped before parsing.
        assertEquals("fe80:0:0:0:0:0:0:1/128", CidrRange.parse("fe80::1%lo").toString());

        // A /0 range still matches only its own family.
        assertFalse(CidrRange.parse("0.0.0.0/0").contains(Guard.ip("::1")));
        assertFalse(CidrRange.parse("::/0").contains(Guard.ip("203.0.113.1")));
        // Parsed from different host bits, both mask to the same network, so they are equal with
        // equal hashes.
        assertEquals(Set.of(v4), Set.of(CidrRange.parse("203.0.113.0/24")));
        assertEquals("198.51.100.0/24", SubnetUtil.subnetOf(Guard.ip("198.51.100.9"), 24, 64).toString());
        assertEquals("2001:db8:1:2:0:0:0:0/64", SubnetUtil.subnetOf(Guard.ip("2001:db8:1:2:3::4"), 24, 64).toString());
    }

    @Test
    void invalidTextAndHostNamesAreRefusedWithoutLookUp() {
        // Refused for: a part over 255, three parts, a prefix past 32 or 128, a non-numeric or
        // empty prefix, a non-hex digit, a malformed IPv6 literal, and names that fail both
        // literal patterns.
        for (String text : new String[] {null, "", "300.1.1.1", "1.2.3", "1.2.3.4/33", "1.2.3.4/x", "1.2.3.4/",
                "2001:db8::/129", "2001:db8::g", ":::1", "localhost", "example.com", ".:"}) {
            assertThrows(IllegalArgumentException.class, () -> CidrRange.parse(text), String.valueOf(text));
        }
    }
}
