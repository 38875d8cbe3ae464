package app.lifecycle

/**
 * The lifecycle steps of an activity, as its lifecycle stream reports them.
 */
enum class ActivityEvent {
    CREATE,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY
}
