package tv.zenvilio.litriptv

// In ES mode keeps only Spanish channels, with cleaned names and a resolved group when the cleaned one is blank.
internal suspend fun IptvActivity.buildBaseViews(parsedAll: List<IptvChannel>): Pair<List<IptvChannel>, List<IptvChannel>> {
    // Empty input returns early without touching groupsRepo.
    if (parsedAll.isEmpty()) return emptyList<IptvChannel>() to emptyList()
    // Case-insensitive, so "es" also filters.
    val base = if (mode.equals("ES", ignoreCase = true)) {
        parsedAll.filter { isSpainChannel(it) }.map {
            val cleanGroup = stripEsGroup(it.group)
            // A blank cleaned group is resolved from the cleaned name.
            it.copy(name = stripEsName(it.name), group = if (cleanGroup.isNotBlank()) cleanGroup else groupsRepo.resolveGroup(stripEsName(it.name)))
        }
    } else {
        parsedAll
    }
    // The first list is always the unfiltered input.
    return parsedAll to base
}
