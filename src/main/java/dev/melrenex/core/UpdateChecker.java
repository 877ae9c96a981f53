/*
 * Decides whether a reported release version is newer than the running one and chooses a link for
 * it. check returns null unless isNewer holds. Otherwise it pairs the stripped version with the
 * reported url, or with downloadUrl when safeUrl rejects that url. Version parses a dotted numeric
 * core with an optional pre-release tag after the first dash and drops anything after a plus. It
 * orders versions by their numbers first, then by their pre-release identifiers.
 */
package dev.melrenex.core;

import java.net.URI;

public final class UpdateChecker {
    public static final String updatesUrl = "https://updates.example/Atlas-Minimap/updates.json";
    public static final String downloadUrl = "https://www.curseforge.com/minecraft/mc-mods/atlas-minimap/files";

    private UpdateChecker() {}

    public record UpdateInfo(String latestVersion, String url) {}

    public static UpdateInfo check(String current, String latest, String url) {
        if (!isNewer(current, latest)) return null;
        return new UpdateInfo(latest.strip(), safeUrl(url, downloadUrl));
    }

    public static boolean isNewer(String current, String candidate) {
        var mine = Version.parse(current);
        var theirs = Version.parse(candidate);
        // A string that fails to parse on either side gives false, so malformed versions never
        // report an update.
        return mine != null && theirs != null && theirs.compareTo(mine) > 0;
    }

    public static String safeUrl(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            var uri = URI.create(value.strip());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().isBlank()) return fallback;
            return uri.toString();
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    private record Version(int[] numbers, String preRelease) implements Comparable<Version> {
        static Version parse(String raw) {
            if (raw == null) return null;
            var value = raw.strip();
            // A leading v is dropped, so "v1.2" parses like "1.2".
            if (value.startsWith("v") || value.startsWith("V")) value = value.substring(1).strip();
            if (value.isEmpty()) return null;
            int plus = value.indexOf('+');
            // Build metadata is discarded, so "1.2.0+abc" compares like "1.2.0".
            if (plus >= 0) value = value.substring(0, plus);
            int dash = value.indexOf('-');
            String core = dash >= 0 ? value.substring(0, dash) : value;
            String pre = dash >= 0 ? value.substring(dash + 1) : "";
            // A trailing dash with no tag, as in "1.2-", is rejected.
            if (core.isEmpty() || dash >= 0 && pre.isEmpty()) return null;
            // The -1 limit keeps empty trailing parts, so "1.2." yields an empty part that is
            // rejected below.
            var parts = core.split("\\.", -1);
            var numbers = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].isEmpty() || !allDigits(parts[i])) return null;
                try {
                    // Digit runs beyond int range throw here and make the whole version
                    // unparseable.
                    numbers[i] = Integer.parseInt(parts[i]);
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
            return new Version(numbers, pre);
        }

        @Override public int compareTo(Version other) {
            // Missing components count as zero, so 1.2 and 1.2.0 compare equal.
            int length = Math.max(numbers.length, other.numbers.length);
            for (int i = 0; i < length; i++) {
                int a = i < numbers.length ? numbers[i] : 0;
                int b = i < other.numbers.length ? other.numbers[i] : 0;
                if (a != b) return Integer.compare(a, b);
            }
            if (preRelease.isEmpty() && other.preRelease.isEmpty()) return 0;
            // With equal numbers a release outranks a pre-release: 1.0 beats 1.0-beta.
            if (preRelease.isEmpty()) return 1;
            if (other.preRelease.isEmpty()) return -1;
            var a = preRelease.split("\\.", -1);
            var b = other.preRelease.split("\\.", -1);
            for (int i = 0; i < Math.min(a.length, b.length); i++) {
                boolean an = allDigits(a[i]), bn = allDigits(b[i]);
                // All-digit identifiers compare by value ("rc.10" beats "rc.9"); any other pair
                // compares as plain strings.
                int result = an && bn ? compareNumericStrings(a[i], b[i]) : a[i].compareTo(b[i]);
                if (result != 0) return result;
            }
            // If every shared identifier is equal, the longer list wins: "alpha.1" beats "alpha".
            return Integer.compare(a.length, b.length);
        }

        private static int compareNumericStrings(String a, String b) {
            a = stripLeadingZeros(a);
            b = stripLeadingZeros(b);
            // After the zeros are stripped, a longer digit run is larger, so no int parse is
            // needed: "007" against "10" compares "7" with "10" and loses.
            if (a.length() != b.length()) return Integer.compare(a.length(), b.length());
            return a.compareTo(b);
        }

        private static String stripLeadingZeros(String s) {
            int i = 0;
            while (i < s.length() - 1 && s.charAt(i) == '0') i++;
            return s.substring(i);
        }

        private static boolean allDigits(String value) {
            if (value.isEmpty()) return false;
            for (int i = 0; i < value.length(); i++) if (value.charAt(i) < '0' || value.charAt(i) > '9') return false;
            return true;
        }
    }
}
