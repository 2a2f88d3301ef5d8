package tv.zenvilio.litriptv

/**
 * Normaliza nombres IPTV para que haga match con nombres del dataset de logos.
 * Incluye quitar prefijos de 2 letras tipo "ES|", "UK:", etc.
 */
object LogoName {

    // Quitar prefijos tipo "ES:" "UK |" etc (2 letras)
    private val countryPrefixColon = Regex("""^[a-z]{2}\s*:\s*""")
    /**
     * These run after lowercasing, so "ES|" and "Es |" both match; exactly two letters are
     * stripped.
     */
    private val countryPrefixPipe = Regex("""^[a-z]{2}\s*\|\s*""")

    // Cosas raras que no ayudan al match
    private val parenStuff = Regex("""\([^)]*\)""")
    private val bracketStuff = Regex("""\[[^]]*\]""")
    private val multiSpaces = Regex("""\s+""")
    private val punctClean = Regex("""[’'".,;:]+""") // puntuación típica (NO toques & aquí)
    private val symbolsClean = Regex("""[\-_/|]+""")  // separadores típicos

    /**
     * Normaliza el nombre "fuerte": quita país, bracket stuff, puntuación, pero conserva & -> and,
     * y resuelve Movistar+ / M+.
     */
    fun normalize(name: String): String {
        var s = name.lowercase().trim()

        // 1) quitar prefijos tipo ES|, UK:
        s = s.replace(countryPrefixColon, "")
        s = s.replace(countryPrefixPipe, "")

        // 2) normalizar & -> and (muy importante para "love & nature")
        s = s.replace("&", " and ")

        // 3) sinónimos útiles
        s = s.replace("movistar+", "movistar")
        // Plain substring replacements, not anchored to the start of the name.
        s = s.replace("m+", "movistar")

        // 4) quitar bracket stuff "(HD)" "[HEVC]" etc
        s = parenStuff.replace(s, " ")
        // Matches become a space, so "canal(hd)x" stays two words.
        s = bracketStuff.replace(s, " ")

        // 5) quitar puntuación / símbolos típicos
        s = punctClean.replace(s, " ")
        s = symbolsClean.replace(s, " ")

        // 6) limpiar espacios
        s = multiSpaces.replace(s, " ").trim()

        return s
    }

    /**
     * "Softens" el nombre quitando las calidades, sin tocar otros tokens (num, 24, 8...).
     */
    fun soften(key: String): String {
        // Expects normalized input: the pattern is lowercase with no ignore-case option, so "HD"
        // would survive.
        var s = key

        // calidades típicas
        s = s.replace(Regex("""\b(uhd|fhd|hd|sd|4k|8k)\b"""), " ")

        // limpieza final
        s = multiSpaces.replace(s, " ").trim()

        return s
    }

    /**
     * Devuelve candidatos que NO mueren si el stream trae sufijos extra.
     * Ej: "Movistar Ficcion 7" -> ["movistar ficcion 7", "movistar ficcion"]
     */
    fun buildCandidates(rawName: String): List<String> {
        // Candidates go from strictest to loosest, and distinct() keeps the first copy. Example:
        // "ES| Movistar Ficcion 7 HD" gives ["movistar ficcion 7 hd", "movistar ficcion 7",
        // "movistar ficcion"]. Blank input gives an empty list.
        val out = ArrayList<String>(10)

        val base = normalize(rawName)
        if (base.isNotBlank()) out.add(base)

        // soften (más permisivo)
        val soft = soften(base)
        if (soft.isNotBlank() && soft != base) out.add(soft)

        // "soft sin número final de 1 a 3 cifras"
        val noTrailingNum = soft.replace(Regex("""\s+\d{1,3}$"""), "").trim()
        // Only 1 to 3 trailing digits after a space are dropped; "canal 1000" and a name made only
        // of digits are kept.
        if (noTrailingNum.isNotBlank() && noTrailingNum != soft) out.add(noTrailingNum)

        // truncado por tokens (máx 6)
        val tokens = soft.split(" ").filter { it.isNotBlank() }
        if (tokens.size > 6) {
            val truncated = tokens.take(6).joinToString(" ").trim()
            if (truncated.isNotBlank() && truncated != soft) out.add(truncated)
        }

        return out.distinct()
    }

    /**
     * Bucket: los 3 primeros caracteres de la clave recortada.
     */
    fun bucket(key: String): String {
        var k = key.trim()
        if (k.isEmpty()) return ""
        // "movistar ficcion" gives "mov"; keys of three characters or fewer come back whole after
        // trimming.
        if (k.length > 3) k = k.substring(0, 3)
        return k
    }
}
