package com.example.kickscope_smartphone

import java.text.Normalizer

/**
 * Team-Namen normalisieren und Paarungen gegen die Merkliste matchen.
 */
object Teams {

    private val COMBINING = Regex("\\p{Mn}+")
    private val NON_WORD = Regex("[^a-z0-9 ]")
    private val SPACES = Regex("\\s+")

    // Trennzeichen zwischen Heim- und Auswärtsteam. Die umgebenden Leerzeichen
    // verhindern, dass ein Bindestrich innerhalb eines Teamnamens faelschlich
    // als Trenner gilt.
    private val SPLIT = Regex("\\s+(?:v\\.?|vs\\.?|@|–|—|-)\\s+", RegexOption.IGNORE_CASE)

    /** Normalisiert einen Team-Namen für den Vergleich. */
    fun norm(name: String): String {
        var s = name.lowercase()
        // NFD splits accented letters into base letter plus mark, so "München" becomes "munchen"
        // after the marks are removed.
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
        s = COMBINING.replace(s, "")          // kombinierende Akzente entfernen
        // Characters that NFD does not split, such as ß, turn into spaces: "Gießen" becomes "gie
        // en".
        s = NON_WORD.replace(s, " ")          // Sonderzeichen -> Leerzeichen
        s = SPACES.replace(s, " ").trim()     // Whitespace verdichten
        return s
    }

    /**
     * Zerlegt eine Paarung in Heim und Auswärts. Liefert null, wenn kein klares
     * Heim/Auswärts-Paar erkennbar ist (z. B. MotoGP-Termine "Portimão").
     */
    fun splitFixture(fixture: String): Pair<String, String>? {
        val f = fixture.trim()
        if (f.isEmpty()) return null
        val parts = SPLIT.split(f)
        // Anything other than exactly two sides yields null, for example "A - B - C".
        if (parts.size != 2) return null
        val a = parts[0].trim()
        val b = parts[1].trim()
        if (a.isEmpty() || b.isEmpty()) return null
        return a to b
    }

    /**
     * Liefert den Anzeigenamen des gemerkten Teams, falls die Paarung eines seiner
     * Teams enthält, sonst null. [fav] ist eine Abbildung: normalisierter
     * Schlüssel -> Anzeigename (so gespeichert in Prefs.favTeams).
     */
    fun matchFavorite(fixture: String, fav: Map<String, String>): String? {
        val split = splitFixture(fixture) ?: return null
        for (part in listOf(split.first, split.second)) {
            val key = norm(part)
            // A side made only of punctuation normalizes to empty and is skipped.
            if (key.isEmpty()) continue
            // The home side is checked first, so if both teams are favorites the home team's name
            // wins.
            fav[key]?.let { return it }
        }
        return null
    }
}
