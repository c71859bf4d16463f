/*
 * Stand-in for Expo's AppContext and its host (expo-modules-core): ModuleHost plays the part of the
 * JavaScript runtime. It gives a module its context and activity, runs its lifecycle entries, calls
 * its functions by name and collects the events it sends.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.util.concurrent.CopyOnWriteArrayList

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  internal val emit: (String, Map<String, Any?>?) -> Unit,
)

class ModuleHost(val module: Module, context: Context, activity: Activity? = null) {
  /** Every event the module sent, in order: name and body. */
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
  val definition: ModuleDefinitionData

  init {
    module.appContext = AppContext(context, activity) { name, body ->
      check(name in definition.events) { "event $name not declared" }
      events += name to body
    }
    definition = module.definition()
  }

  fun create() = definition.onCreate.forEach { it() }
  fun destroy() = definition.onDestroy.forEach { it() }
  fun enterBackground() = definition.onBackground.forEach { it() }
  fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    definition.onActivityResult.forEach { it(module.appContext.currentActivity!!, payload) }
  }

  /** Calls a sync Function as JavaScript does; Unit comes back as null. */
  fun call(name: String, vararg args: Any?): Any? {
    val f = definition.functions[name] ?: error("no function $name")
    return f(args.toList()).takeUnless { it == Unit }
  }

  /** Calls an AsyncFunction; the promise settles when the module resolves or rejects it. */
  fun callAsync(name: String, vararg args: Any?): RecordedPromise {
    val f = definition.asyncFunctions[name] ?: error("no async function $name")
    return RecordedPromise().also { f(args.toList(), it) }
  }

  /** The bodies of the events sent under [name]. */
  fun events(name: String): List<Map<String, Any?>?> = events.filter { it.first == name }.map { it.second }
}
