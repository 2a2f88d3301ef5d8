package tv.zenvilio.litriptv

/**
 * LISTS_URL is the same string as CONFIG_URL, the /config path under WORKER_BASE.
 */
object Config {
    // Workers API (endpoint principal)
    const val WORKER_BASE = "https://iptv-worker.example"

    // Endpoint canónico para config
    const val CONFIG_URL = "$WORKER_BASE/config"

    // Alias de CONFIG_URL
    const val LISTS_URL = CONFIG_URL

    // Legacy
    const val LISTS_URL_LEGACY = "$WORKER_BASE/lists"

    const val GROUPS_ES_URL = "$WORKER_BASE/groups_es"
}
