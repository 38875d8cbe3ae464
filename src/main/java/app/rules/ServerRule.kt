/*
 * Holds rules parsed from a JSON string in a shared set, and update replaces that set as a whole.
 * Every accessor is wrapped by the crash shield. When the shield flags the object or class as
 * crashing, or the body throws, the throwable is reported and null is returned.
 */
package app.rules

import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONException
import org.json.JSONObject
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

class ServerRule private constructor(private val key: String?, private val parts: List<String?>?, private val value: String?) {
    fun getParts(): List<String?>? {
        return if (CrashShieldHandler.isObjectCrashing(this)) {
            null
        } else try {
            // Returns a copy so callers cannot change the stored list; a null list throws here and
            // the result becomes null.
            ArrayList<String?>(parts!!)
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
            null
        }
    }

    fun getKey(): String? {
        return if (CrashShieldHandler.isObjectCrashing(this)) {
            null
        } else try {
            key
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
            null
        }
    }

    fun getValue(): String? {
        return if (CrashShieldHandler.isObjectCrashing(this)) {
            null
        } else try {
            value
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
            null
        }
    }

    companion object RuleLoader {
        /**
         * A copy-on-write set, so iteration works on a snapshot while update runs. Rules are
         * compared by identity, so rules with the same content are not merged.
         */
        private val rules: MutableSet<ServerRule> = CopyOnWriteArraySet()
        @JvmStatic
        val allRules: Set<ServerRule?>?
            get() {
                return if (CrashShieldHandler.isObjectCrashing(ServerRule::class.java)) {
                    null
                } else try {
                    copyRules()
                } catch (e: Throwable) {
                    CrashShieldHandler.handleThrowable(e, ServerRule::class.java)
                    null
                }
            }

        @JvmStatic
        fun update(jsonRules: String) {
            if (CrashShieldHandler.isObjectCrashing(ServerRule::class.java)) {
                return
            }
            try {
                load(jsonRules)
            } catch (e: Throwable) {
                CrashShieldHandler.handleThrowable(e, ServerRule::class.java)
            }
        }

        /**
         * Each top-level key whose value is an object becomes one rule: {"r":{"k":"a,b","v":"x"}}
         * gives key r, parts [a, b] and value x. Non-object values and entries with a missing or
         * empty k are skipped.
         */
        private fun parseRules(json: JSONObject) {
            val iterator = json.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val ruleJO = json.optJSONObject(key)
                if (ruleJO != null) {
                    val k = ruleJO.optString("k")
                    val v = ruleJO.optString("v")
                    if (k.isEmpty()) {
                        continue
                    }
                    rules.add(ServerRule(key, k.split(","), v))
                }
            }
        }

        val keys: Set<String?>
            get() {
                val keys: MutableSet<String?> = HashSet()
                for (rule in rules) {
                    keys.add(rule.getKey())
                }
                return keys
            }

        fun copyRules(): Set<ServerRule?> {
            return HashSet<ServerRule?>(rules)
        }

        fun load(jsonRules: String) {
            try {
                // The set is cleared before parsing, so malformed JSON leaves it empty, and
                // readers during a load can see it partly filled.
                rules.clear()
                val json = JSONObject(jsonRules)
                parseRules(json)
            } catch (ignored: JSONException) {
            }
        }
    }
}
