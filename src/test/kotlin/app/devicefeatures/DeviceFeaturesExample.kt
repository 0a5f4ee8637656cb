package app.devicefeatures

import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the Expo host's part on Robolectric's device. It creates the module, hands it the
 * app's context, reads its definition and calls every async function by name, printing each answer
 * or, as a rejected call would show it, the error. Run with `mvn -q test -Dtest=DeviceFeaturesExample`.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceFeaturesExample {
  @Test
  fun callEveryFunction() {
    val context = RuntimeEnvironment.getApplication()
    // What a real device always has and Robolectric's lacks: a system feature and an install source.
    val packageManager = shadowOf(context.packageManager)
    packageManager.addSystemAvailableFeature(FeatureInfo().apply { name = PackageManager.FEATURE_WIFI })
    packageManager.setInstallSourceInfo(context.packageName, "com.android.vending", "com.android.vending")

    val module = DeviceFeaturesModule()
    module.appContext = AppContext(context)
    val definition = module.definition()
    for ((name, body) in definition.asyncFunctions) {
      val result = try { body() } catch (e: Throwable) { "rejected: $e" }
      println("${definition.name}.$name = $result")
    }
  }
}
