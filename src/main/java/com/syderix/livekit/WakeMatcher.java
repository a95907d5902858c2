package com.syderix.livekit;

import java.util.regex.Pattern;

/**
 * The wake phrase, accepted only at the start of the utterance: the word first, optionally
 * preceded by a short courtesy. "Alexa, desactiva escucha" counts. "No, no, no, que no eres
 * Alexa" does not, since the name turning up later in a sentence is not a wake.
 */
public final class WakeMatcher {

    // Courtesy words that may precede the name, with a comma or a space between.
    private static final String FILLER = "(?:(?:oye|ok|okay|hey|hola)[\\s,]+)?";

    /**
     * Accepts alexa, aléxa, alexo, aléxo and aleja; \b refuses longer words such as "alexandra".
     * Example: strip("Oye Alexa, pon música") gives "pon música".
     */
    private static final Pattern PHRASE = Pattern.compile(
        "(?i)^\\s*[¡¿]*\\s*" + FILLER + "a(?:l[eé]x[ao]|leja)\\b[\\s,;:.\\-–—]*"
    );

    /** True when the utterance opens with the wake phrase. */
    public boolean isWake(String text) {
        return text != null && PHRASE.matcher(text).find();
    }

    /** The utterance with the wake phrase removed: what a turn asked in the same breath. */
    public String strip(String text) {
        if (text == null) return "";
        return PHRASE.matcher(text).replaceFirst("").trim();
    }

}
