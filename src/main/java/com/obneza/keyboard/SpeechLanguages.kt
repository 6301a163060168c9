/*
 * Holds a fixed, ordered table of speech-language codes with the names shown for them, and a
 * lookup that turns a code into its name.
 */
package com.obneza.keyboard

/**
 * ISO 639-1 codes of the speech languages and the names shown for them.
 */
object SpeechLanguages {
    /**
     * linkedMapOf keeps insertion order, so iterating ALL yields the languages in the order
     * written here, alphabetical by English name rather than by code; an entry added out of place
     * breaks that order.
     */
    val ALL: Map<String, String> = linkedMapOf(
        "af" to "Afrikaans", "sq" to "Albanian", "ar" to "Arabic",
        "az" to "Azerbaijani", "eu" to "Basque", "be" to "Belarusian",
        "bn" to "Bengali", "bs" to "Bosnian", "bg" to "Bulgarian",
        "ca" to "Catalan", "zh" to "Chinese", "hr" to "Croatian",
        "cs" to "Czech", "da" to "Danish", "nl" to "Dutch",
        "en" to "English", "et" to "Estonian", "fi" to "Finnish",
        "fr" to "French", "gl" to "Galician", "de" to "German",
        "el" to "Greek", "gu" to "Gujarati", "he" to "Hebrew",
        "hi" to "Hindi", "hu" to "Hungarian", "id" to "Indonesian",
        "it" to "Italian", "ja" to "Japanese", "kn" to "Kannada",
        "kk" to "Kazakh", "ko" to "Korean", "lv" to "Latvian",
        "lt" to "Lithuanian", "mk" to "Macedonian", "ms" to "Malay",
        "ml" to "Malayalam", "mr" to "Marathi", "no" to "Norwegian",
        "fa" to "Persian", "pl" to "Polish", "pt" to "Portuguese",
        "pa" to "Punjabi", "ro" to "Romanian", "ru" to "Russian",
        "sr" to "Serbian", "sk" to "Slovak", "sl" to "Slovenian",
        "es" to "Spanish", "sw" to "Swahili", "sv" to "Swedish",
        "tl" to "Tagalog", "ta" to "Tamil", "te" to "Telugu",
        "th" to "Thai", "tr" to "Turkish", "uk" to "Ukrainian",
        "ur" to "Urdu", "vi" to "Vietnamese", "cy" to "Welsh",
    )

    /**
     * A code missing from ALL comes back unchanged, so callers always get a non-null label to
     * show.
     */
    fun nameOf(code: String) = ALL[code] ?: code
}
