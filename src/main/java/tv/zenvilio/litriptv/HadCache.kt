package tv.zenvilio.litriptv

private suspend fun IptvActivity.hadCache(): Boolean {
        // A missing repository counts as having no cache, so this returns false.
        return epgRepo?.loadFromCacheIfExists() ?: false
    }
