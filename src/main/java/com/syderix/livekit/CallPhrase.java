/*
 * Classifies speech transcripts as call-start or call-stop phrases. Start detection and wake-word
 * stripping are delegated to WakeMatcher. Stop detection strips any wake prefix, normalises the
 * text into words and checks them against a fixed stop set.
 */
package com.syderix.livekit;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CallPhrase {
    /**
     * Entries are lowercase and unaccented to match words() output; multi-word entries match only
     * the whole utterance.
     */
    private static final Set<String> STOP = new HashSet<>(Arrays.asList(
            "detente", "deten", "callate", "cuelga", "termina", "basta", "alto",
            "adios", "silencio", "parate", "stop", "detente ya", "callate ya",
            "stop ya", "corta", "cuelga ya"));
    private static final WakeMatcher WAKE = new WakeMatcher();

    private CallPhrase() {}

    public static boolean isStart(String t) {
        return WAKE.isWake(t);
    }

    public static String afterWake(String t) {
        return WAKE.strip(t);
    }

    /**
     * Accepts one to three words. For example "¡Cállate, por favor!" gives [callate, por, favor],
     * and the first word hits the set, so it returns true. A four-word phrase is always false.
     */
    public static boolean isStop(String transcript) {
        if (transcript == null) return false;
        String clean = WAKE.isWake(transcript) ? WAKE.strip(transcript) : transcript;
        List<String> words = words(clean);
        if (words.isEmpty() || words.size() > 3) return false;
        if (STOP.contains(words.get(0))) return true;
        return STOP.contains(String.join(" ", words));
    }

    private static List<String> words(String t) {
        // NFD plus mark removal strips accents, so "Adiós" becomes "adios"; punctuation turns into
        // spaces before splitting.
        String n = Normalizer.normalize(t, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9ñ\\s]", " ").trim();
        if (n.isEmpty()) return Collections.emptyList();
        return Arrays.asList(n.split("\\s+"));
    }
}
