package app.experiments

/**
 * The "replace home with the first-time-view feed" experiment (689): the treatments a developer can
 * force from the debug settings, by the value stored for each.
 */
object FtvHomeReplaceTest {
    /** Stored value → label, in the order the settings list shows them; "0" is no override. */
    val overrideOptions: Map<String, String> = linkedMapOf(
            "0" to "No Override",
            "1" to "Control",
            "2" to "Replace home with the first-time feed"
    )
}
