/*
 * Stand-in for Expo's module definition DSL (expo-modules-core): the builder records each entry the
 * module declares, so the host can run lifecycle entries and call functions by name.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class ModuleDefinitionData {
  var name = ""
  val events = mutableListOf<String>()
  val onCreate = mutableListOf<() -> Unit>()
  val onDestroy = mutableListOf<() -> Unit>()
  val onBackground = mutableListOf<() -> Unit>()
  val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  val data = ModuleDefinitionData()

  fun Name(name: String) { data.name = name }
  fun Events(vararg names: String) { data.events += names }
  fun OnCreate(body: () -> Unit) { data.onCreate += body }
  fun OnDestroy(body: () -> Unit) { data.onDestroy += body }
  fun OnActivityEntersBackground(body: () -> Unit) { data.onBackground += body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { data.onActivityResult += body }

  fun Function(name: String, body: () -> Any?) { data.functions[name] = { body() } }
  fun <P0, R> Function(name: String, body: (P0) -> R) { data.functions[name] = { a -> body(a[0] as P0) } }
  fun <P0, P1, R> Function(name: String, body: (P0, P1) -> R) {
    data.functions[name] = { a -> body(a[0] as P0, a[1] as P1) }
  }

  /**
   * Here the body runs at once on the caller's thread, while Expo runs AsyncFunction bodies on its
   * own module queue. Arguments are only cast, not converted or checked as Expo does.
   */
  fun AsyncFunction(name: String, body: (Promise) -> Unit) { data.asyncFunctions[name] = { _, p -> body(p) } }
  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    data.asyncFunctions[name] = { a, p -> body(a[0] as P0, p) }
  }
  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    data.asyncFunctions[name] = { a, p -> body(a[0] as P0, a[1] as P1, p) }
  }
  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2, Promise) -> Unit) {
    data.asyncFunctions[name] = { a, p -> body(a[0] as P0, a[1] as P1, a[2] as P2, p) }
  }
}
