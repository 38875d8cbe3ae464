package flipboard.service

/**
 * The services of the remote configuration, by name.
 */
object ConfigRegistry {
    fun services(): Map<String, ServiceConfig> = AppSettings.serviceConfigs()
}
