package ch.midaro.lenaxguard;

// PLACEHOLDER (issue 4)
final class DnsCache {
    byte[] get(String name, int qtype, byte[] query, long now) { return null; }
    void put(String name, int qtype, byte[] reply, long now) {}
    void clear() {}
}
