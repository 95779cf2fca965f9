package ch.midaro.lenaxguard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// PLACEHOLDER (issue 4)
final class NetEvents {
    static final class Recent {
        String base, area, act;
        long t;
    }
    static void load(File f) {}
    static List<Recent> recent() { return new ArrayList<>(); }
    static void clear() {}
}
