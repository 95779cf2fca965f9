package ch.midaro.lenaxguard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

/**
 * Domain blocklist. Matching is hash-based and deliberately conservative:
 *
 * <ul>
 *   <li>Subdomains match the parent entry.</li>
 *   <li>Lookalikes like {@code tube-search.example.org} do NOT match
 *       {@code tube.example.org} (separate hashes, no substring tricks).</li>
 * </ul>
 *
 * The compiled set is a single sorted {@code long[]} of FNV-1a-64 hashes; lookup
 * is a binary search.
 */
final class Blocklist {

    private long[] hashes = new long[0];

    int size() { return hashes.length; }

    /**
     * FNV-1a over UTF-16 chars rather than bytes, so entries and looked-up hosts must be
     * normalized identically for their hashes to meet.
     */
    static long hash(String domain) {
        long x = 0xcbf29ce484222325L;
        for (int i = 0; i < domain.length(); i++) {
            x ^= domain.charAt(i);
            x *= 0x100000001b3L;
        }
        return x;
    }

    /**
     * Normalize one blocklist line. Hosts-file prefixes ({@code 0.0.0.0},
     * {@code 127.0.0.1}), Adblock syntax ({@code ||}, trailing {@code ^}) and
     * trailing dots are stripped; TLD-only, hosts-style localhosts, comments
     * and empty lines are discarded.
     */
    static String parseLine(String raw) {
        // A '#' anywhere ends the line, so a trailing comment after a domain is dropped too.
        int hash = raw.indexOf('#');
        if (hash >= 0) raw = raw.substring(0, hash);
        raw = raw.trim();
        if (raw.isEmpty()) return null;

        String[] parts = raw.split("\\s+");
        String token = parts[parts.length - 1];

        token = token.toLowerCase(Locale.ROOT);
        // strip ad-block syntax (||domain^, *.domain)
        if (token.startsWith("*.")) token = token.substring(2);
        if (token.startsWith("||")) token = token.substring(2);
        if (token.endsWith("^")) token = token.substring(0, token.length() - 1);
        // Only a single trailing dot is removed.
        if (token.endsWith(".")) token = token.substring(0, token.length() - 1);

        // A token without a dot (a bare TLD, "localhost") is discarded; contains never probes bare
        // TLDs either.
        if (token.isEmpty() || token.indexOf('.') < 0) return null;
        if (token.equals("localhost") || token.endsWith(".localdomain")) return null;
        // hosts-style sinkhole addresses on a line of their own
        if (token.equals("0.0.0.0")) return null;

        return token;
    }

    static Blocklist build(Collection<Reader> lists) throws IOException {
        // Starts at 65536 slots and doubles when full.
        long[] all = new long[1 << 16];
        int n = 0;
        for (Reader r : lists) {
            BufferedReader in = r instanceof BufferedReader ? (BufferedReader) r
                    : new BufferedReader(r, 1 << 16);
            String line;
            while ((line = in.readLine()) != null) {
                String domain = parseLine(line);
                if (domain == null) continue;
                if (n == all.length) all = Arrays.copyOf(all, n * 2);
                all[n++] = hash(domain);
            }
        }
        // Trim before sorting so unused zero slots never enter the set.
        all = Arrays.copyOf(all, n);
        Arrays.sort(all);
        // dedupe in place
        int m = 0;
        // Sorting makes duplicates adjacent; two domains whose hashes collide also collapse into
        // one entry and then match each other.
        for (int i = 0; i < all.length; i++) {
            if (i == 0 || all[i] != all[i - 1]) all[m++] = all[i];
        }
        Blocklist b = new Blocklist();
        b.hashes = Arrays.copyOf(all, m);
        return b;
    }

    /**
     * Tries the host, then each parent suffix, and stops before a single label: "a.b.example.org"
     * probes a.b.example.org, b.example.org and example.org, never "org".
     */
    boolean contains(String host) {
        if (hashes.length == 0) return false;
        String d = host;
        while (true) {
            if (Arrays.binarySearch(hashes, hash(d)) >= 0) return true;
            int dot = d.indexOf('.');
            if (dot < 0) return false;                  // bare TLD left, never block
            int rest = dot + 1;
            if (d.indexOf('.', rest) < 0) return false; // would be a bare TLD
            d = d.substring(rest);
        }
    }

    /** eTLD+1 heuristic: last two labels, or three for common SLD.TLD roots. */
    static String base(String host) {
        String[] p = host.split("\\.");
        if (p.length <= 2) return host;
        int keep = 2;
        String sld = p[p.length - 2];
        if ((p[p.length - 1].length() == 2)
                && (sld.equals("co") || sld.equals("com") || sld.equals("net")
                    || sld.equals("org") || sld.equals("gov") || sld.equals("ac") || sld.equals("edu"))) {
            keep = 3;
        }
        StringBuilder b = new StringBuilder();
        for (int i = p.length - keep; i < p.length; i++) {
            if (b.length() > 0) b.append('.');
            b.append(p[i]);
        }
        return b.toString();
    }
}
