package tv.zenvilio.litriptv

/**
 * Aliases de nombres que en "guías" suelen venir con nombre antiguo
 * pero en logo dataset están como nombre comercial actual.
 */
object LogoAliases {

    fun alias(raw: String): String {
        var s = raw.trim()
        // Blank input comes back as an empty string.
        if (s.isEmpty()) return s

        // Quita prefijo tipo "ES|" o "SPA:"
        s = s.replace(Regex("^(ES|SPA|SPAIN)\\s*[|:-]\\s*", RegexOption.IGNORE_CASE), "")

        // M+ / M. / Movistar+ => Movistar
        s = s.replace(Regex("^M\\+\\s+", RegexOption.IGNORE_CASE), "Movistar ")
        // Order matters: the country prefix goes first, so "ES| M+ Liga" becomes "Movistar Liga";
        // "M.Liga" also gives "Movistar Liga".
        s = s.replace(Regex("^M\\.(\\s+)?", RegexOption.IGNORE_CASE), "Movistar ")
        // Replaced anywhere in the name, not only at the start.
        s = s.replace(Regex("Movistar\\+", RegexOption.IGNORE_CASE), "Movistar")

        // DAZN a veces viene "DAZN", "DAZN 1", "DAZN F1", "DAZN1"
        s = s.replace(Regex("^DAZN\\s*[-:|]?\\s*", RegexOption.IGNORE_CASE), "DAZN ")

        // Cadenas históricas frecuentes
        s = s.replace(Regex("^LA\\s*1\\b", RegexOption.IGNORE_CASE), "La 1")
        s = s.replace(Regex("^LA1\\b", RegexOption.IGNORE_CASE), "La 1")
        s = s.replace(Regex("^TVE\\s*1\\b", RegexOption.IGNORE_CASE), "La 1")
        s = s.replace(Regex("^TVE1\\b", RegexOption.IGNORE_CASE), "La 1")
        s = s.replace(Regex("^TDP\\b", RegexOption.IGNORE_CASE), "Teledeporte")
        // Word boundaries protect longer tokens: "A3S" is left as is, while "A3 HD" becomes
        // "Antena 3".
        s = s.replace(Regex("^A3\\b", RegexOption.IGNORE_CASE), "Antena 3")
        s = s.replace(Regex("^CUATRO\\b", RegexOption.IGNORE_CASE), "Cuatro")
        s = s.replace(Regex("^LA\\s*SEXTA\\b", RegexOption.IGNORE_CASE), "La Sexta")

        // Quita "HD / FHD / ..." y "(VIP)" final
        s = s.replace(Regex("\\s+(HD|FHD|UHD|4K|8K)\\b", RegexOption.IGNORE_CASE), "")
        // "(VIP)" goes only at the very end, after quality tags, so "La 1 HD (VIP)" ends as "La
        // 1".
        s = s.replace(Regex("\\s+\\(VIP\\)\\s*$", RegexOption.IGNORE_CASE), "")

        return s.trim()
    }
}
