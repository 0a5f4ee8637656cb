/*
 * Drives DeviceFeaturesModule on Robolectric's emulated device the way the host does. Each test
 * shapes the device through Robolectric shadows or settings, and then `call` builds a new module,
 * hands it an AppContext and invokes one async function by name from its definition. Because every
 * call makes a new module, no state held by a module instance carries over between calls. The
 * tests check both the normal answers and the fallbacks the module gives when the context is null,
 * services are missing or throw, or a value is unknown, empty or out of range.
 */
package app.devicefeatures

import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.FeatureInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.net.Uri
import android.os.BatteryManager
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.Display
import android.view.WindowManager
import expo.modules.kotlin.AppContext
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock

/** Calls each async function by name through the module's definition, as the Expo host does. */
@RunWith(RobolectricTestRunner::class)
class DeviceFeaturesModuleTest {
  /**
   * Robolectric's application; every shadow a test sets up acts on this context's system services
   * and settings.
   */
  private val context = RuntimeEnvironment.getApplication()
  /**
   * Getters rather than stored values, so each use fetches the service from the context afresh;
   * the !! fails the test at once if no ConnectivityManager is offered.
   */
  private val telephony get() = shadowOf(context.getSystemService(TelephonyManager::class.java))
  private val connectivity get() = context.getSystemService(ConnectivityManager::class.java)!!

  /**
   * reactContext defaults to the application, and passing null or a wrapped context exercises the
   * fallbacks. getValue throws NoSuchElementException for a name the definition lacks, so a
   * misspelt name fails the test instead of yielding null, and a throw from the body propagates as
   * a rejected call would.
   */
  private fun call(function: String, reactContext: Context? = context): Any? {
    val module = DeviceFeaturesModule()
    module.appContext = AppContext(reactContext)
    return module.definition().asyncFunctions.getValue(function)()
  }

  /**
   * The cast fails with ClassCastException only if the answer is not a map at all; key and value
   * types go unchecked at runtime.
   */
  @Suppress("UNCHECKED_CAST")
  private fun callMap(function: String, reactContext: Context? = context) =
    call(function, reactContext) as Map<String, Any?>

  /**
   * Only NFC is added, so the exact list equality also relies on the emulated device reporting no
   * other system features.
   */
  @Test
  fun getAvailableFeaturesListsTheSystemFeatures() {
    shadowOf(context.packageManager)
      .addSystemAvailableFeature(FeatureInfo().apply { name = PackageManager.FEATURE_NFC })
    assertEquals(listOf(PackageManager.FEATURE_NFC), call("getAvailableFeatures"))
  }

  /**
   * With a null Android context, the list answers fall back to empty lists and the installer name
   * to null instead of rejecting.
   */
  @Test
  fun withoutAContextTheAnswersAreEmpty() {
    assertEquals(emptyList<String>(), call("getAvailableFeatures", null))
    assertEquals(emptyList<String>(), call("getInstalledRiskPackages", null))
    assertNull(call("getInstallerPackageName", null))
  }

  @Test
  fun withoutSystemServicesTheAnswersAreNull() {
    // Every service looked up by name on this wrapper comes back null, while settings and packages
    // still reach the real application.
    val noServices = object : ContextWrapper(context) {
      override fun getSystemService(name: String): Any? = null
    }
    assertEquals(mapOf("is_vpn_active" to null), callMap("getVpnStatus", noServices))
    // distinct() equalling a single null shows that the map is non-empty and every value in it is
    // null, whatever the number of keys.
    assertEquals(listOf<Any?>(null), callMap("getSensorAvailability", noServices).values.distinct())
    assertEquals(listOf<Any?>(null), callMap("getNetworkPosture", noServices).values.distinct())
  }

  @Test
  fun getSecurityPatchReadsBuild() {
    ShadowBuild.setVersionSecurityPatch("2026-11-05")
    assertEquals("2026-11-05", call("getSecurityPatch"))
  }

  @Test
  fun getSocModelReadsBuild() {
    ShadowBuild.setSystemOnChipModel("SM8650")
    assertEquals("SM8650", call("getSocModel"))
  }

  @Test
  fun getBootCountReadsTheGlobalSetting() {
    Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 12)
    assertEquals(12, call("getBootCount"))
  }

  @Test
  fun bootCountMissingOrNegativeIsNull() {
    // Robolectric's settings start without BOOT_COUNT, so the first call sees it missing; -4 then
    // shows that a negative stored count is also reported as null.
    assertNull(call("getBootCount"))
    Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, -4)
    assertNull(call("getBootCount"))
  }

  @Test
  fun getBuildInfoGivesNineKeys() {
    ShadowBuild.setBrand("acme")
    ShadowBuild.setType("user")
    val info = callMap("getBuildInfo")
    // Only brand and type are set, yet the size check pins all nine keys, so unset fields still
    // appear as keys.
    assertEquals(9, info.size)
    assertEquals("acme", info["build_brand"])
    assertEquals("user", info["build_type"])
  }

  @Test
  fun unknownOrEmptyBuildValuesAreNull() {
    // A Build field reading "unknown" or empty is reported as null, not passed through.
    ShadowBuild.setFingerprint("unknown")
    ShadowBuild.setBoard("")
    val info = callMap("getBuildInfo")
    assertNull(info["build_fingerprint"])
    assertNull(info["build_board"])
  }

  @Test
  fun getHardwareInfoReadsMemoryStorageAndCameras() {
    val memory = ActivityManager.MemoryInfo().apply {
      // 8L shl 30 is 8,589,934,592 bytes and 3L shl 30 is 3,221,225,472; the Long shift keeps both
      // out of Int range.
      totalMem = 8L shl 30
      availMem = 3L shl 30
      lowMemory = true
    }
    shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
    // Arguments are total, free and available blocks (100, 40, 30); the asserts expect available
    // storage from the 30 available blocks rather than the 40 free ones, each times BLOCK_SIZE.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30)
    shadowOf(context.getSystemService(CameraManager::class.java))
      .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    val info = callMap("getHardwareInfo")
    // cpu_cores is compared with the JVM's own processor count, which the test does not fake.
    assertEquals(Runtime.getRuntime().availableProcessors(), info["cpu_cores"])
    assertEquals(8L shl 30, info["ram_total_bytes"])
    assertEquals(3L shl 30, info["ram_available_bytes"])
    assertEquals(true, info["is_low_memory"])
    assertEquals(100L * ShadowStatFs.BLOCK_SIZE, info["storage_total_bytes"])
    assertEquals(30L * ShadowStatFs.BLOCK_SIZE, info["storage_available_bytes"])
    assertEquals(1, info["camera_count"])
  }

  @Test
  fun getCarrierSplitsAValidOperator() {
    // "310260" splits into mcc "310" (the first three digits) and mnc "260" (the rest); sim_count
    // follows the active modem count.
    telephony.setNetworkOperator("310260")
    telephony.setNetworkOperatorName("Carrier One")
    telephony.setActiveModemCount(2)
    telephony.setIsNetworkRoaming(true)
    val expected = mapOf(
      "carrier_name" to "Carrier One", "mcc" to "310", "mnc" to "260",
      "sim_count" to 2, "is_esim_provisioned" to false, "is_roaming" to true
    )
    assertEquals(expected, callMap("getCarrier"))
  }

  @Test
  fun carrierOperatorMustBeFiveOrSixDigitsWithoutA000Or001Prefix() {
    telephony.setNetworkOperatorName("Carrier One")
    // Each bad operator nulls mcc, mnc and carrier_name together: "3102" is too short, "31a26"
    // holds a letter, and "00012" and "001010" begin with 000 or 001. The first argument to
    // assertNull is only the failure message.
    for (operator in listOf("3102", "31a26", "00012", "001010")) {
      telephony.setNetworkOperator(operator)
      val carrier = callMap("getCarrier")
      assertNull(operator, carrier["mcc"])
      assertNull(operator, carrier["mnc"])
      assertNull(operator, carrier["carrier_name"])
    }
    // A valid five-digit "23415" gives a two-digit mnc "15", while the empty operator name alone
    // becomes null.
    telephony.setNetworkOperator("23415")
    telephony.setNetworkOperatorName("")
    val carrier = callMap("getCarrier")
    assertEquals("15", carrier["mnc"])
    assertNull(carrier["carrier_name"])
  }

  @Test
  fun carrierFailureGivesSixNulls() {
    val failing = object : ContextWrapper(context) {
      // Every service lookup throws SecurityException, yet getCarrier still resolves with all six
      // keys present, each null, rather than rejecting.
      override fun getSystemService(name: String): Any = throw SecurityException(name)
    }
    val carrier = callMap("getCarrier", failing)
    assertEquals(setOf("carrier_name", "mcc", "mnc", "sim_count", "is_esim_provisioned", "is_roaming"), carrier.keys)
    assertEquals(listOf<Any?>(null), carrier.values.distinct())
  }

  /**
   * Gives the current active network capabilities holding only the given transport, which is what
   * getVpnStatus is expected to read.
   */
  private fun setActiveTransport(transport: Int) {
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(transport)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
  }

  @Test
  fun getVpnStatusSeesTheVpnTransport() {
    setActiveTransport(NetworkCapabilities.TRANSPORT_VPN)
    assertEquals(mapOf("is_vpn_active" to true), callMap("getVpnStatus"))
  }

  @Test
  fun vpnIsFalseWithoutTheTransportOrANetwork() {
    setActiveTransport(NetworkCapabilities.TRANSPORT_WIFI)
    assertEquals(false, callMap("getVpnStatus")["is_vpn_active"])
    // With the default network inactive there is no active network, and the answer is false rather
    // than null.
    shadowOf(connectivity).setDefaultNetworkActive(false)
    assertNull(connectivity.activeNetwork)
    assertEquals(false, callMap("getVpnStatus")["is_vpn_active"])
  }

  @Test
  fun getSecuritySignalsFindsNoRootOnACleanDevice() {
    // The emulated device shows no root or hook signs, so both checks are false, while
    // is_screen_captured comes back null.
    val expected = mapOf(
      "is_rooted_or_jailbroken" to false, "is_screen_captured" to null, "has_hook_tools_detected" to false
    )
    assertEquals(expected, callMap("getSecuritySignals"))
  }

  @Test
  fun getSensorAvailabilityTellsPresentFromAbsent() {
    // Only an accelerometer is registered; all six keys still come back, the added sensor true and
    // the absent ones, such as the barometer, false.
    shadowOf(context.getSystemService(SensorManager::class.java))
      .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    val sensors = callMap("getSensorAvailability")
    assertEquals(6, sensors.size)
    assertEquals(true, sensors["has_accelerometer"])
    assertEquals(false, sensors["has_barometer"])
  }

  @Test
  fun getPowerInfoNamesThermalStateAndBatteryHealth() {
    shadowOf(context.getSystemService(PowerManager::class.java))
      .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
    // Battery health is read from the sticky ACTION_BATTERY_CHANGED broadcast, and both it and the
    // thermal status come back as lower-case names.
    context.sendStickyBroadcast(
      Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT)
    )
    assertEquals(mapOf("thermal_state" to "severe", "battery_health" to "overheat"), callMap("getPowerInfo"))
  }

  /**
   * Replaces the active network's link properties with ones holding only the given HTTP proxy;
   * null leaves no proxy at all.
   */
  private fun setProxy(proxy: ProxyInfo?) {
    shadowOf(connectivity).setLinkProperties(
      connectivity.activeNetwork, LinkProperties().apply { httpProxy = proxy }
    )
  }

  @Test
  fun getNetworkPostureSeesAProxyHostAndDataSaver() {
    setProxy(ProxyInfo.buildDirectProxy("proxy.example", 8080))
    shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
    val expected = mapOf("is_proxy_configured" to true, "is_data_saver_enabled" to true)
    assertEquals(expected, callMap("getNetworkPosture"))
  }

  @Test
  fun proxyByPacUrlCountsAndNoProxyDoesNot() {
    setProxy(null)
    assertEquals(false, callMap("getNetworkPosture")["is_proxy_configured"])
    // A proxy given only by a PAC URL has no host, but it still counts as configured.
    setProxy(ProxyInfo.buildPacProxy(Uri.parse("http://proxy.example/proxy.pac")))
    assertEquals(true, callMap("getNetworkPosture")["is_proxy_configured"])
  }

  @Test
  fun dataSaverIsOnUnlessBackgroundRestrictionIsDisabled() {
    // Only DISABLED turns data saver off; WHITELISTED, where the app is exempt while the user's
    // data saver is on, still counts as enabled.
    val statuses = mapOf(
      ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED to false,
      ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED to true,
      ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED to true
    )
    for ((status, saver) in statuses) {
      shadowOf(connectivity).setRestrictBackgroundStatus(status)
      assertEquals(saver, callMap("getNetworkPosture")["is_data_saver_enabled"])
    }
  }

  @Test
  fun getUptimeIsInHours() {
    // Advancing Robolectric's clock by 3 hours moves both uptime and elapsed realtime; the 0.01
    // tolerance absorbs the clock's small starting offset.
    ShadowSystemClock.advanceBy(Duration.ofHours(3))
    val uptime = callMap("getUptime")
    assertEquals(3.0, uptime["uptime_hours"] as Double, 0.01)
    assertEquals(3.0, uptime["elapsed_realtime_hours"] as Double, 0.01)
  }

  @Test
  fun getDeveloperFlagsCountsOnlyOneAsTrue() {
    val resolver = context.contentResolver
    // Unset settings give null; after that only the value 1 reads as true, so 2 for development
    // settings yields false.
    assertEquals(mapOf("is_adb_enabled" to null, "is_dev_settings_enabled" to null), callMap("getDeveloperFlags"))
    Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1)
    Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 2)
    assertEquals(mapOf("is_adb_enabled" to true, "is_dev_settings_enabled" to false), callMap("getDeveloperFlags"))
  }

  @Test
  fun getInstallerPackageNameReadsTheInstallSource() {
    shadowOf(context.packageManager)
      .setInstallSourceInfo(context.packageName, "com.android.vending", "com.android.vending")
    assertEquals("com.android.vending", call("getInstallerPackageName"))
  }

  @Test
  fun getInstalledRiskPackagesListsOnlyInstalledRiskPackages() {
    // Both packages are installed, but only the one on the module's risk list comes back.
    for (name in listOf("io.github.lsposed.manager", "com.example.notes")) {
      shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = name })
    }
    assertEquals(listOf("io.github.lsposed.manager"), call("getInstalledRiskPackages"))
  }

  @Test
  fun getDisplayCapabilitiesTakesTheHighestModeAndHdr() {
    // The modes are given at 60, 120 and 90 Hz in that order, so the expected 120.0 is the highest
    // rate, not the first or the last one.
    ShadowDisplayManager.setSupportedModes(
      Display.DEFAULT_DISPLAY, Display.Mode(1080, 2400, 60f), Display.Mode(1080, 2400, 120f), Display.Mode(1080, 2400, 90f)
    )
    @Suppress("DEPRECATION")
    val display = context.getSystemService(WindowManager::class.java)!!.defaultDisplay
    // The arguments are display id, maximum luminance, maximum average luminance, minimum
    // luminance and the HDR types; listing HDR10 makes is_hdr_capable true.
    shadowOf(display).setDisplayHdrCapabilities(display.displayId, 500f, 400f, 0.5f, Display.HdrCapabilities.HDR_TYPE_HDR10)
    val expected = mapOf("refresh_rate_hz" to 120.0, "is_wide_color_gamut" to false, "is_hdr_capable" to true)
    assertEquals(expected, callMap("getDisplayCapabilities"))
  }

  @Test
  fun refreshRateFallsBackToTheCurrentRateAndHdrMayBeAbsent() {
    // The only supported mode reports 0 Hz, so the answer falls back to the current mode's rate;
    // with no HDR capabilities set, is_hdr_capable is null.
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1080, 2400, 0f))
    // The current mode of Robolectric's display runs at 60 Hz.
    val display = callMap("getDisplayCapabilities")
    assertEquals(60.0, display["refresh_rate_hz"])
    assertNull(display["is_hdr_capable"])
  }
}
