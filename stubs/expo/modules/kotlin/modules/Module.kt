// Stand-in for the Expo modules runtime, which can't be had here: the base class of a native
// module. The host sets appContext, then reads definition() to learn the module's functions.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
