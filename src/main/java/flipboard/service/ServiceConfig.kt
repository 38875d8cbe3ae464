package flipboard.service

/**
 * A service's entry in the remote configuration: the devices it is offered on.
 */
class ServiceConfig {
    var whitelistedDeviceNames: List<String>? = null
}
