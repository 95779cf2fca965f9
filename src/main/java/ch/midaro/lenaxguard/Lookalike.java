/*
 * Flags host names that imitate a listed brand and explains the alarm in German. compute converts
 * punycode to Unicode and lowercases the name. It picks the registrable label, looking one label
 * further left under a two-part suffix. It then runs seven checks in a fixed order, and the first
 * one that fires decides the Hit kind. Most checks compare skeletons, where confusable characters
 * are folded to Latin. check puts a shared, size-bounded cache in front of compute. why turns a
 * Hit into a user-facing sentence, and brands collects the brands found across several hosts.
 */
package ch.midaro.lenaxguard;

import java.net.IDN;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Erkennt getarnte Domains, in denen eine bekannte Marke mit anderen
 * Buchstaben geschrieben ist, die bloss so aussehen, sowie Tippfehler-
 * und Tarnwort-Domains rund um bekannte Marken.
 */
final class Lookalike {

    // Bekannte Marken.
    static final String[] BRANDS = {
        "google","gmail","youtube","apple","icloud","microsoft","outlook",
        "hotmail","amazon","paypal","facebook","instagram","whatsapp",
        "messenger","telegram","tiktok","snapchat","netflix","spotify",
        "disneyplus","linkedin","twitter","dropbox","adobe","yahoo",
        "binance","coinbase","kraken","revolut","visa","mastercard",
        "steamcommunity","steampowered","roblox","discord","epicgames",
        "minecraft","fortnite","playstation","xbox","nintendo","twitch",
        "ebay","aliexpress","temu","zalando","booking","airbnb","dhl",
        "fedex","ups","postfinance","post","ubs","raiffeisen","zkb",
        "credit-suisse","migros","coop","galaxus","digitec","ricardo",
        "tutti","anibis","twint","swisscom","sunrise","salt","sbb",
        "swisspass","bluewin","gmx","bexio","swissid","helsana","sanitas",
        "swica","mobiliar","axa","zurich"
    };

    /**
     * Registrable labels that are let through, but only after the script checks (steps 1 and 2),
     * so a mixed-script label is still flagged even if it skeletonizes to one of these.
     */
    static final Set<String> LEGIT = new HashSet<>(Arrays.asList(
        "migrol","swisscows","googl","paypa","amazonaws","office365",
        "microsoftonline","livestream","salto","postbus","poste","posta",
        "coople","ubs-ag","visana","smile","salt-mobile","paypay",
        "finance","switch","riccardo","cooking","revolt"));

    /**
     * Bait words only matter in step 6, and only next to a brand part. They are matched against
     * the raw hyphen-separated part, not its skeleton.
     */
    static final Set<String> BAIT = new HashSet<>(Arrays.asList(
        "login","log-in","signin","sign-in","secure","security","sicherheit",
        "verify","verification","verifizierung","account","accounts","konto",
        "support","update","service","services","help","hilfe","auth",
        "billing","payment","zahlung","kunden","kundendienst","check",
        "confirm","bestaetigen","best\u00e4tigen","wallet","recovery","unlock",
        "refund","rueckerstattung","r\u00fcckerstattung","gift","gratis","free",
        "bonus","prize","gewinn","tracking","paket","parcel","delivery",
        "lieferung"));

    /**
     * Example: for "login.paypal.co.uk" the last two labels form "co.uk", so k is 2, b is 4-2-1=1
     * and the registrable label is "paypal".
     */
    static final Set<String> SUFFIX2 = new HashSet<>(Arrays.asList(
        "co.uk","org.uk","ac.uk","gov.uk","com.au","net.au","org.au",
        "co.nz","co.jp","co.kr","com.br","com.mx","com.tr","com.cn",
        "co.in","co.za","com.ar","com.sg","com.hk","co.il"));

    /**
     * Step 2 is skipped when the top-level label is in this set.
     */
    static final Set<String> CYR_TLD = new HashSet<>(Arrays.asList(
        "ru","su","ua","by","kz","kg","bg","mk","rs","me","mn","tj",
        "\u0440\u0444","\u0443\u043a\u0440","\u0431\u0433","\u0441\u0440\u0431",
        "\u043c\u043a\u0434","\u049b\u0430\u0437","\u0431\u0435\u043b","\u043c\u043e\u043d"));

    /** Ergebnis. kind ist "mixed", "whole", "homoglyph", "similar", "brandword" oder "subdomain". */
    static final class Hit {
        /**
         * brand is empty for "mixed" or "whole" when the skeleton matches no entry in BRANDS.
         */
        final String kind, brand;
        Hit(String k, String b) { kind = k; brand = b; }
        @Override public String toString() { return kind + ":" + brand; }
    }

    /**
     * Keyed by the domain exactly as passed in, before lowercasing, so case variants get separate
     * entries. ConcurrentHashMap rejects null values, which is why "no hit" is stored as the NONE
     * sentinel.
     */
    private static final Map<String, Hit> CACHE = new ConcurrentHashMap<>();
    private static final Hit NONE = new Hit("","");

    /** Bequemer Einstiegspunkt: gibt einen Treffer (oder null) fuer eine Domain zurueck. */
    static Hit check(String domain) {
        if (domain == null || domain.isEmpty()) return null;
        Hit h = CACHE.get(domain);
        if (h == null) {
            h = compute(domain);
            // Once more than 5000 entries exist, the whole map is dropped before the insert.
            // Concurrent callers may compute the same domain twice, which only repeats work
            // because compute keeps no state.
            if (CACHE.size() > 5000) CACHE.clear();
            CACHE.put(domain, h != null ? h : NONE);
        }
        // Maps the sentinel back to null, so callers never see NONE.
        return h == NONE ? null : h;
    }

    /** Berechnet den Treffer (ohne Cache). */
    static Hit compute(String domain) {
        // Punycode is decoded first so that xn-- labels are compared by their actual letters.
        String d = unicode(domain).toLowerCase(Locale.ROOT);
        String[] labels = d.split("\\.");
        // A single label such as "localhost" has no registrable part.
        if (labels.length < 2) return null;
        int k = 1;
        if (labels.length >= 3 && SUFFIX2.contains(labels[labels.length-2] + "." + labels[labels.length-1])) k = 2;
        int b = labels.length - k - 1;
        if (b < 0) return null;
        String tld = labels[labels.length-1], reg = labels[b];

        // 1) ein Label, das Buchstaben aus mehreren Schriften mischt
        for (int i = 0; i <= b; i++) {
            // Scans every label up to and including the registrable one, but never the suffix
            // labels. Any mixed-script label is flagged, even when it resembles no brand.
            if (mixedScripts(labels[i])) {
                String sk = skeleton(labels[i]);
                String br = brandOf(sk);
                return new Hit("mixed", br != null ? br : "");
            }
        }
        // 2) ganzer Name in anderer Schrift, wo es lateinisch sein muesste
        if (!CYR_TLD.contains(tld) && allCyrillicConfusable(reg)) {
            // Reached only when every letter of the registrable label is a Cyrillic look-alike and
            // the top-level label is not in CYR_TLD.
            String br = brandOf(skeleton(reg));
            return new Hit("whole", br != null ? br : "");
        }
        // 3) legitime Namen ueberspringen
        if (LEGIT.contains(reg)) return null;
        // An exact brand name such as "paypal.com" passes. Ordering matters here: without this
        // return, the homoglyph step below would match the brand against itself.
        for (String br : BRANDS) if (reg.equals(br)) return null;
        // 4) Verwechsler — exakt
        String sk = skeleton(reg);
        for (String br : BRANDS) {
            // Example: "paypa1" skeletonizes to "paypal" because '1' becomes 'l'. The skeleton of
            // "paypal" is unchanged, so the result is homoglyph:paypal.
            if (br.length() >= 3 && sk.equals(skeleton(br))) return new Hit("homoglyph", br);
        }
        // 5) Tippfehler — unscharf
        for (String br : BRANDS) {
            // Only brands of six or more characters whose length differs by at most one are tried.
            // Example: "gooogle" against "google" is one doubled 'o', so the result is
            // similar:google.
            if (br.length() >= 6 && Math.abs(reg.length() - br.length()) <= 1 &&
                (typo(reg, br) || typo(sk, skeleton(br)))) {
                return new Hit("similar", br);
            }
        }
        // 6) Domain mit Bindestrich-Woertern: Marke zusammen mit einem Koederwort
        if (reg.indexOf('-') > 0) {
            // Each hyphen-separated part is looked up as a brand by its skeleton and as bait by
            // its raw text. A part that is a brand is never also tested as bait, and the last
            // brand part wins. Example: "paypal-login.com" gives brandword:paypal.
            String foundBrand = null; boolean hasBait = false;
            for (String lbl : reg.split("-")) {
                String lsk = skeleton(lbl);
                String br = brandOf(lsk);
                if (br != null && br.length() >= 3) foundBrand = br;
                else if (BAIT.contains(lbl)) hasBait = true;
            }
            if (foundBrand != null && hasBait) return new Hit("brandword", foundBrand);
        }
        // 7) Marke samt TLD-artigem Label als Subdomain einer fremden Domain
        for (int i = 0; i < b; i++) {
            // Looks the raw label up as a brand and requires a TLD-like label right after it.
            // Example: "paypal.com.evil.net" has b=2, and at i=0 the next label is "com", giving
            // subdomain:paypal.
            String br = brandOf(labels[i]);
            if (br != null && br.length() >= 4 && isTldLike(labels[i+1])) return new Hit("subdomain", br);
        }
        return null;
    }

    private static boolean isTldLike(String t) {
        switch (t) {
            case "com": case "net": case "org": case "de": case "at": case "ch":
            case "li": case "info": case "io": case "co": case "eu": return true;
        }
        return false;
    }

    /**
     * Returns the first brand, in BRANDS order, whose text or skeleton equals the given name.
     * Callers pass either a skeleton or a raw label.
     */
    private static String brandOf(String name) {
        for (String br : BRANDS)
            if (name.equals(br) || name.equals(skeleton(br))) return br;
        return null;
    }

    /** Punycode-Labels (xn--...) nach Unicode zurueckuebersetzen. */
    static String unicode(String domain) {
        // If IDN.toUnicode throws, the input is returned unchanged, so the later checks still run
        // on the ASCII form.
        if (!domain.contains("xn--")) return domain;
        try { return IDN.toUnicode(domain, IDN.ALLOW_UNASSIGNED)
                .toLowerCase(Locale.ROOT); }
        catch (Exception e) { return domain; }
    }

    // --- Schriftsysteme ---
    private static final int LATIN=1, CYRILLIC=2, GREEK=4, ARMENIAN=8, CHEROKEE=16, OTHER=32;

    private static int script(int cp) {
        // ASCII digits and hyphens, like COMMON and INHERITED characters, return 0 and so never
        // count as a script of their own.
        if (cp < 0x80) return Character.isLetter(cp) ? LATIN : 0;
        Character.UnicodeScript s;
        try { s = Character.UnicodeScript.of(cp); } catch (Exception x) { return OTHER; }
        switch (s) {
            case LATIN: return LATIN; case CYRILLIC: return CYRILLIC;
            case GREEK: return GREEK; case ARMENIAN: return ARMENIAN;
            case CHEROKEE: return CHEROKEE; case COMMON: case INHERITED: return 0;
            default: return OTHER;
        }
    }

    static boolean mixedScripts(String s) {
        int mask = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i); i += Character.charCount(cp);
            mask |= script(cp);
        }
        // OTHER is masked out, so only two or more of Latin, Cyrillic, Greek, Armenian and
        // Cherokee count. Example: "p" plus Cyrillic U+0430 gives LATIN|CYRILLIC, two bits, so the
        // label is mixed.
        return Integer.bitCount(mask & ~OTHER) >= 2;
    }

    // --- Schriftbild-Brille ---
    // Verwechselbare Zeichen und ihr lateinisches Gegenstueck.
    private static final String[][] PAIRS = {
        {"\u0430","a"},{"\u0435","e"},{"\u043e","o"},{"\u0440","p"},{"\u0441","c"},{"\u0443","y"},{"\u0445","x"},
        {"\u0456","i"},{"\u0458","j"},{"\u0455","s"},{"\u0501","d"},{"\u051b","q"},{"\u051d","w"},{"\u04bb","h"},
        {"\u043a","k"},{"\u043c","m"},{"\u0442","t"},{"\u0432","b"},{"\u043f","n"},{"\u0433","r"},{"\u04cf","l"},
        {"\u044c","b"},{"\u04af","y"},{"\u0261","g"},{"\u0269","l"},
        {"\u03b1","a"},{"\u03b5","e"},{"\u03bf","o"},{"\u03c1","p"},{"\u03bd","v"},{"\u03c4","t"},{"\u03b9","i"},
        {"\u03ba","k"},{"\u03c7","x"},{"\u03c5","u"},{"\u03f2","c"},{"\u03b7","n"},
        {"\u0585","o"},{"\u057d","u"},{"\u0578","n"},{"\u0570","h"},{"\u0581","g"},{"\u0566","q"},
        {"0","o"},{"3","e"},{"5","s"},{"$","s"},{"@","a"},
    };

    private static final Map<Character, Character> CONF = new HashMap<>();
    static {
        // Every key in PAIRS is a single BMP character, so charAt(0) keeps the whole key.
        for (String[] p : PAIRS) CONF.put(p[0].charAt(0), p[1].charAt(0));
    }

    private static boolean allCyrillicConfusable(String lbl) {
        boolean any = false;
        for (int i = 0; i < lbl.length(); i++) {
            char ch = lbl.charAt(i);
            // Hyphens and ASCII digits are neutral, and any other character that is not a mapped
            // Cyrillic letter rejects the label. any requires at least one such letter, so a
            // digit-only label returns false.
            if (ch == '-' || (ch >= '0' && ch <= '9')) continue;
            if (script(ch) == CYRILLIC && CONF.containsKey(ch)) any = true;
            else return false;
        }
        return any;
    }

    /** Rueckgrat eines Labels: verwechselbare Zeichen latinisiert, Mehrbuchstaben-Tricks vereinheitlicht. */
    static String skeleton(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            // Lowercasing happens before the CONF lookup, and the i/1/| fold happens after it. So
            // Greek iota becomes 'i' and then 'l', and "I" also ends up as 'l'. Hyphens are
            // dropped, so "pay-pal" and "paypal" share one skeleton.
            char ch = Character.toLowerCase(s.charAt(i));
            Character c2 = CONF.get(ch);
            if (c2 != null) ch = c2;
            if (ch == 'i' || ch == '1' || ch == '|') ch = 'l';
            if (ch != '-') sb.append(ch);
        }
        // Runs after the per-character pass. Example: "rnicrosoft" becomes "rnlcrosoft" and then
        // "mlcrosoft", which equals the skeleton of "microsoft".
        return sb.toString().replace("rn","m").replace("vv","w");
    }

    /** Optimal-String-Alignment-Distanz. */
    static int osa(String a, String b) {
        int m = a.length(), n = b.length();
        int[][] d = new int[m+1][n+1];
        for (int i = 0; i <= m; i++) d[i][0] = i;
        for (int j = 0; j <= n; j++) d[0][j] = j;
        for (int i = 1; i <= m; i++) for (int j = 1; j <= n; j++) {
            int c = a.charAt(i-1)==b.charAt(j-1) ? 0 : 1;
            int v = Math.min(Math.min(d[i-1][j]+1, d[i][j-1]+1), d[i-1][j-1]+c);
            if (i>1 && j>1 && a.charAt(i-1)==b.charAt(j-2) && a.charAt(i-2)==b.charAt(j-1))
                v = Math.min(v, d[i-2][j-2]+1);
            d[i][j] = v;
        }
        return d[m][n];
    }

    /**
     * The rows are listed top to bottom. The row-below test in nearKey treats the key at the same
     * index, or one to the left, as a neighbour.
     */
    private static final String[][] LAYOUTS = {
        {"1234567890","qwertzuiop","asdfghjkl","yxcvbnm"},   // QWERTZ
        {"1234567890","qwertyuiop","asdfghjkl","zxcvbnm"},   // QWERTY
    };

    /** Zwei Zeichen auf der Tastatur beieinander (ueber beide Layouts). */
    static boolean nearKey(char a, char b) {
        for (String[] lay : LAYOUTS) {
            int ra=-1, ca=-1, rb=-1, cb=-1;
            for (int r=0;r<lay.length;r++) {
                // If a character is missing from a layout, its row stays -1 and that layout is
                // skipped. Both layouts are tried, so a pair counts as adjacent if either layout
                // places the keys next to each other.
                if (lay[r].indexOf(a)>=0){ ra=r; ca=lay[r].indexOf(a); }
                if (lay[r].indexOf(b)>=0){ rb=r; cb=lay[r].indexOf(b); }
            }
            if (ra<0||rb<0) continue;
            if (ra==rb&&Math.abs(ca-cb)==1) return true;
            // Example in QWERTZ: 'e' is at row 1, col 2, and 'd' is at row 2, col 2, so they are
            // neighbours. 's' at row 2, col 1 also is, but 'f' at col 3 is not.
            if (rb==ra+1&&(cb==ca||cb==ca-1)) return true;
            if (rb==ra-1&&(cb==ca||cb==ca+1)) return true;
        }
        return false;
    }

    /** Buchstaben, die leicht miteinander verwechselt werden. */
    static boolean looksAlike(char a, char b) {
        // True when both characters belong to the same group, for example 'c' and 'e'.
        for (String g : new String[]{"ocea","uv","nh"})
            if (g.indexOf(a)>=0 && g.indexOf(b)>=0) return true;
        return false;
    }

    /** Tippfehler-Pruefung: ein Ersatz nahe auf der Tastatur oder ein aehnlich
        aussehender Buchstabe, zwei vertauschte Nachbarzeichen oder ein
        verdoppeltes Zeichen. */
    static boolean typo(String a, String b) {
        if (a.equals(b)) return false;
        // Ersatz an derselben Position (gleiche Laenge)
        if (a.length() == b.length()) {
            // i becomes the first differing index and j the last one. i == j means exactly one
            // substituted character. Example: "amazom" against "amazon" differs only at 'm'/'n',
            // which sit side by side on the bottom row.
            int i = 0, n = a.length();
            while(i < n && a.charAt(i)==b.charAt(i)) i++;
            int j = n-1;
            while(j > i && a.charAt(j)==b.charAt(j)) j--;
            if (i == j)
                return nearKey(a.charAt(i),b.charAt(i)) ||
                    looksAlike(a.charAt(i),b.charAt(i));
            // Vertauschung ("gmial")
            return j == i+1 && a.charAt(i)==b.charAt(j) && a.charAt(j)==b.charAt(i);
        }
        // Ein Zeichen zu viel oder zu wenig
        String longer = a.length() > b.length() ? a : b;
        String shorter = longer == a ? b : a;
        // Length differences above one are rejected here.
        if (longer.length() != shorter.length()+1) return false;
        int i = 0;
        while(i < shorter.length() && longer.charAt(i)==shorter.charAt(i)) i++;
        // Removing the character at the first mismatch must reproduce the shorter string, so
        // exactly one character was inserted.
        if ((longer.substring(0,i) + longer.substring(i+1)).equals(shorter)) {
            // Nur ein verdoppeltes Zeichen zaehlt als Tippfehler.
            char extra = longer.charAt(i);
            // Example: "paypall" has its extra 'l' at i=6 next to another 'l', so it returns true.
            // "paypals" inserts a non-repeated 's' and returns false.
            return (i > 0 && longer.charAt(i-1)==extra) || (i+1<longer.length() && longer.charAt(i+1)==extra);
        }
        return false;
    }

    /** Kurze, allgemeinverstaendliche Erklaerung fuer den Alarm. */
    static String why(Hit hit) {
        // Wraps the brand in guillemets, or leaves it empty. The "mixed" and "whole" texts drop
        // the comparison when the brand is empty. The default case serves homoglyph and similar
        // hits.
        String n = hit.brand.isEmpty() ? "" : "\u00ab" + hit.brand + "\u00bb";
        switch (hit.kind) {
            case "mixed":
                return "Diese Adresse mischt Buchstaben aus verschiedenen Schriften" +
                    (!n.isEmpty()? " und sieht aus wie "+n:"") +
                    ". So tarnen Betr\u00fcger falsche Seiten.";
            case "whole":
                return "Diese Adresse ist mit kyrillischen Buchstaben geschrieben, die wie lateinische aussehen" +
                    (!n.isEmpty()? ", und sieht aus wie "+n:"") + ".";
            case "brandword":
                return "Diese Adresse benutzt den Namen " + n +
                    ", geh\u00f6rt aber nicht dazu. Echte Firmen schicken dich nicht auf solche Adressen.";
            case "subdomain":
                return "Diese Adresse beginnt wie " + n + ", geh\u00f6rt aber einer ganz anderen Seite.";
            default:
                return "Diese Adresse sieht aus wie " + n +
                    ", ist es aber nicht. So werden oft Passw\u00f6rter gestohlen.";
        }
    }

    /** Alle erkannten Marken einer Menge Hosts. */
    static Set<String> brands(String... hosts) {
        Set<String> out = new LinkedHashSet<>();
        // Calls compute directly and bypasses the cache. The LinkedHashSet removes duplicate
        // brands, keeps first-seen order, and can contain "" for mixed or whole hits that match no
        // brand.
        for (String h : hosts) { Hit t = compute(h); if (t != null) out.add(t.brand); }
        return out;
    }
}
