package util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Tells when any of the app's screens is resumed or paused, from the application's activity
 * lifecycle callbacks (registered the first time [events] is read).
 */
object AppStateHelper {

    /** A screen of the app came to the foreground or left it. */
    sealed class Event(val activity: Activity) {
        class Resumed(activity: Activity) : Event(activity)
        class Paused(activity: Activity) : Event(activity)
    }

    private val subject = PublishSubject.create<Event>().toSerialized()
    private var registered = false

    val events: Observable<Event>
        get() {
            register()
            return subject.hide()
        }

    @Synchronized
    private fun register() {
        if (registered) return
        val application = FlipboardManager.instance.appContext.applicationContext as? Application ?: return
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = subject.onNext(Event.Resumed(activity))

            override fun onActivityPaused(activity: Activity) = subject.onNext(Event.Paused(activity))

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
        registered = true
    }
}
