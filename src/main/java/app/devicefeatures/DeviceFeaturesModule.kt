/*
 * Exposes asynchronous functions to the JavaScript side, each reading one group of device facts
 * (build fields, hardware, carrier, network, power, sensors, display and several file and package
 * checks) and returning a list, a string, a number or a map whose values may be null. Most
 * functions fetch the React context from appContext on each call and pass it, or a system service
 * taken from it, into private reader helpers below the definition. Most helpers catch their own
 * failures and return null, so a missing service or a denied call gives a null field rather than
 * an error. The companion object holds the fixed regex, path and package lists that those helpers
 * iterate over.
 */
package app.devicefeatures

import android.app.ActivityManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.format.DateUtils

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File

class DeviceFeaturesModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DeviceFeatures")
    AsyncFunction("getAvailableFeatures") {
      val context = appContext.reactContext
      // A null context gives an empty list, not null. Feature entries whose name is null are
      // dropped, so the result holds only named features.
      val packageManager = context?.packageManager ?: return@AsyncFunction emptyList<String>()
      packageManager.systemAvailableFeatures
        .mapNotNull { it.name }
    }
    AsyncFunction("getSecurityPatch") {
      // The build's raw patch string is returned unparsed.
      Build.VERSION.SECURITY_PATCH.nullIfUnknown()
    }
    AsyncFunction("getSocModel") {
      // SOC_MODEL exists only from API 31, so older releases return null without reading the
      // field.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Build.SOC_MODEL.nullIfUnknown()
      } else {
        null
      }
    }
    AsyncFunction("getBootCount") {
      try {
        val context = appContext.reactContext
        val resolver = context?.contentResolver
        if (resolver != null) {
          // -1 is the fallback when the setting is absent. Any negative value maps to null, so
          // callers only see real counts: 37 stays 37, and -1 becomes null.
          val count = Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1)
          if (count >= 0) count else null
        } else {
          null
        }
      } catch (_: Throwable) {
        null
      }
    }
    AsyncFunction("getBuildInfo") {
      // Each value goes through nullIfUnknown, so the map always has these nine keys, but any
      // value may be null.
      mapOf(
        "build_fingerprint" to Build.FINGERPRINT.nullIfUnknown(),
        "build_board" to Build.BOARD.nullIfUnknown(),
        "build_brand" to Build.BRAND.nullIfUnknown(),
        "build_hardware" to Build.HARDWARE.nullIfUnknown(),
        "build_product" to Build.PRODUCT.nullIfUnknown(),
        "build_tags" to Build.TAGS.nullIfUnknown(),
        "build_type" to Build.TYPE.nullIfUnknown(),
        "build_id" to Build.ID.nullIfUnknown(),
        "build_display" to Build.DISPLAY.nullIfUnknown()
      )
    }
    AsyncFunction("getHardwareInfo") {
      val context = appContext.reactContext
      // memoryInfo and storage are each read once and feed several keys. A null from either makes
      // all of its keys null together.
      val memoryInfo = readMemoryInfo(context)
      val storage = readStorageStats()
      mapOf(
        "cpu_cores" to Runtime.getRuntime().availableProcessors(),
        "cpu_max_freq_khz" to readMaxCpuFreq(),
        "ram_total_bytes" to memoryInfo?.totalMem,
        "ram_available_bytes" to memoryInfo?.availMem,
        "storage_total_bytes" to storage?.first,
        "storage_available_bytes" to storage?.second,
        "camera_count" to countCameras(context),
        "is_low_memory" to memoryInfo?.lowMemory
      )
    }
    AsyncFunction("getCarrier") {
      try {
        val context = appContext.reactContext
        val telephonyManager =
          context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val operator = telephonyManager?.networkOperator
        
        // 运营商数字串必须长度为 5-6 且全为数字，并排除以 000 / 001 开头的值
        val validOperator = operator?.takeIf { str ->
          str.length in 5..6 && str.all { it.isDigit() }
        }?.takeIf { str ->
          !str.startsWith("000") && !str.startsWith("001")
        }
        
        // The name is read only when the numeric code passed both filters, so a carrier name is
        // never returned next to a null mcc and mnc.
        val operatorName =
          if (telephonyManager != null && validOperator != null) {
            telephonyManager.networkOperatorName
          } else {
            null
          }
          
        // An empty name is turned into null, so callers only need one absence check.
        val safeCarrierName = operatorName.takeIf { name -> !name.isNullOrEmpty() }
          
        // The first three digits become mcc and the rest mnc. For example, "310260" gives "310"
        // and "260", and "46001" gives "460" and "01".
        mapOf(
          "carrier_name" to safeCarrierName,
          "mcc" to validOperator?.substring(0, 3),
          "mnc" to validOperator?.substring(3),
          "sim_count" to readSimCount(telephonyManager),
          "is_esim_provisioned" to readEuiccEnabled(context),
          "is_roaming" to readRoaming(telephonyManager)
        )
      } catch (_: Throwable) {
        // On any failure the same six keys come back, all null, so the JavaScript side always sees
        // one shape.
        mapOf(
          "carrier_name" to null,
          "mcc" to null,
          "mnc" to null,
          "sim_count" to null,
          "is_esim_provisioned" to null,
          "is_roaming" to null
        )
      }
    }
    AsyncFunction("getVpnStatus") {
      val context = appContext.reactContext
      val connectivityManager =
        context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      // There are three outcomes. The result is null when the service is missing, false when there
      // is no active network or no capabilities, and true only when the active network carries the
      // VPN transport.
      val isVpnActive =
        if (connectivityManager == null) {
          null
        } else {
          val activeNetwork = connectivityManager.activeNetwork
          val capabilities =
            activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
          capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
        }
      mapOf("is_vpn_active" to isVpnActive)
    }
    AsyncFunction("getSecuritySignals") {
      // Both checks only test whether paths from the companion lists exist on disk.
      mapOf(
        "is_rooted_or_jailbroken" to hasSuBinary(),
        "is_screen_captured" to null,
        "has_hook_tools_detected" to hasFridaFiles()
      )
    }
    AsyncFunction("getSensorAvailability") {
      val context = appContext.reactContext
      val sensorManager =
        context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
      // A missing SensorManager makes every entry null rather than false, which keeps "unknown"
      // apart from "absent".
      mapOf(
        "has_accelerometer" to hasSensor(sensorManager, Sensor.TYPE_ACCELEROMETER),
        "has_gyroscope" to hasSensor(sensorManager, Sensor.TYPE_GYROSCOPE),
        "has_magnetometer" to hasSensor(sensorManager, Sensor.TYPE_MAGNETIC_FIELD),
        "has_proximity_sensor" to hasSensor(sensorManager, Sensor.TYPE_PROXIMITY),
        "has_step_counter" to hasSensor(sensorManager, Sensor.TYPE_STEP_COUNTER),
        "has_barometer" to hasSensor(sensorManager, Sensor.TYPE_PRESSURE)
      )
    }
    AsyncFunction("getPowerInfo") {
      val context = appContext.reactContext
      mapOf(
        "thermal_state" to readThermalState(context),
        "battery_health" to readBatteryHealth(context)
      )
    }
    AsyncFunction("getNetworkPosture") {
      val context = appContext.reactContext
      val connectivityManager =
        context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      mapOf(
        "is_proxy_configured" to readProxyConfigured(connectivityManager),
        "is_data_saver_enabled" to readDataSaver(connectivityManager)
      )
    }
    AsyncFunction("getUptime") {
      mapOf(
        "uptime_hours" to SystemClock.uptimeMillis().toDouble() / DateUtils.HOUR_IN_MILLIS,
        "elapsed_realtime_hours" to SystemClock.elapsedRealtime().toDouble() / DateUtils.HOUR_IN_MILLIS
      )
    }
    AsyncFunction("getDeveloperFlags") {
      val context = appContext.reactContext
      val cr = context?.contentResolver
      mapOf(
        "is_adb_enabled" to readSettingFlag(cr, Settings.Global.ADB_ENABLED),
        "is_dev_settings_enabled" to readSettingFlag(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)
      )
    }
    AsyncFunction("getInstallerPackageName") {
      // Without a context the result is null. Otherwise the installer name is read, and empty or
      // "unknown" values become null.
      val context = appContext.reactContext ?: return@AsyncFunction null
      readInstallerPackage(context)
    }
    AsyncFunction("getInstalledRiskPackages") {
      val context = appContext.reactContext
      val packageManager = context?.packageManager ?: return@AsyncFunction emptyList<String>()
      // List order is kept. Each name is probed with getPackageInfo, and which packages are
      // visible to that call can depend on the app's package visibility declarations from API 30.
      riskPackageList.filter { isPackageInstalled(packageManager, it) }
    }

    AsyncFunction("getDisplayCapabilities") {
      val context = try { appContext.reactContext } catch (_: Throwable) { null }
      val display = try { readDisplay(context) } catch (_: Throwable) { null }
      val refreshRateHz: Double? = try {
        // Only finite, positive rates from the supported modes are kept.
        val supported = display?.supportedModes
          ?.mapNotNull { it.refreshRate.takeIf { r -> r.isFinite() && r > 0 } }
        // The highest supported rate wins, and the current rate is used only if no mode qualifies.
        // For example, modes of 60, 90 and 120 Hz give 120.0 even while the display runs at 60.
        supported?.maxOrNull()?.toDouble() ?: display?.refreshRate?.takeIf { it.isFinite() && it > 0 }?.toDouble()
      } catch (_: Throwable) { null }
      // isWideColorGamut needs API 26, so older releases report null.
      val wideColorGamut: Boolean? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try { display?.isWideColorGamut } catch (_: Throwable) { null }
      } else null
      val hdrCapable: Boolean? = try {
        // The result is true if at least one HDR type is listed, false for an empty array, and
        // null when the display or its capabilities are unavailable.
        display?.hdrCapabilities?.supportedHdrTypes?.let { it.isNotEmpty() }
      } catch (_: Throwable) { null }
      mapOf(
        "refresh_rate_hz" to refreshRateHz,
        "is_wide_color_gamut" to wideColorGamut,
        "is_hdr_capable" to hdrCapable
      )
    }
  }

  /**
   * Stops at the first path that exists. A path whose check throws counts as absent, and the scan
   * goes on.
   */
  private fun hasSuBinary(): Boolean {
    return suPaths.any { path ->
      try {
        File(path).exists()
      } catch (_: Throwable) {
        false
      }
    }
  }

  /**
   * Uses the same first-match scan as hasSuBinary, over fridaPaths.
   */
  private fun hasFridaFiles(): Boolean {
    return fridaPaths.any { path ->
      try {
        File(path).exists()
      } catch (_: Throwable) {
        false
      }
    }
  }

  private fun readSimCount(telephonyManager: TelephonyManager?): Int? {
    return try {
      // activeModemCount replaces phoneCount from API 30. Both report modem slots, not how many
      // SIM cards are inserted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        telephonyManager?.activeModemCount
      } else {
        @Suppress("DEPRECATION")
        telephonyManager?.phoneCount
      }
    } catch (_: Throwable) {
      null
    }
  }

  private fun readEuiccEnabled(context: Context?): Boolean? {
    return try {
      // EuiccManager exists from API 28. isEnabled reports whether the eUICC service is available
      // on the device.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val euiccManager =
          context?.getSystemService(Context.EUICC_SERVICE) as? android.telephony.euicc.EuiccManager
        euiccManager?.isEnabled
      } else {
        null
      }
    } catch (_: Throwable) {
      null
    }
  }

  private fun readRoaming(telephonyManager: TelephonyManager?): Boolean? {
    return try {
      telephonyManager?.isNetworkRoaming
    } catch (_: Throwable) {
      null
    }
  }

  private fun readMemoryInfo(context: Context?): ActivityManager.MemoryInfo? {
    return try {
      val activityManager =
        context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
      if (activityManager == null) {
        null
      } else {
        // getMemoryInfo fills the new object in place, and also returns that same object.
        ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
      }
    } catch (_: Throwable) {
      null
    }
  }

  private fun readStorageStats(): Pair<Long, Long>? {
    return try {
      // This measures the partition holding the data directory.
      val stat = StatFs(Environment.getDataDirectory().path)
      // The order is total first, then available, and getHardwareInfo reads it in that order.
      Pair(stat.totalBytes, stat.availableBytes)
    } catch (_: Throwable) {
      null
    }
  }

  private fun countCameras(context: Context?): Int? {
    return try {
      val cameraManager =
        context?.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
      cameraManager?.cameraIdList?.size
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Reads each core's cpuinfo_max_freq in kHz and returns the largest. Unreadable cores are
   * skipped, and null comes back when no core can be read or the directory cannot be listed. For
   * example, cores reporting 1800000 and 2841600 give 2841600.
   */
  private fun readMaxCpuFreq(): Long? {
    val cpuDir = File("/sys/devices/system/cpu")
    if (!cpuDir.isDirectory) {
      return null
    }
    return cpuDir
      .listFiles { _, name -> cpuPattern.matches(name) }
      ?.mapNotNull { coreDir ->
        try {
          File(coreDir, "cpufreq/cpuinfo_max_freq").readText().trim().toLong()
        } catch (_: Throwable) {
          null
        }
      }
      ?.maxOrNull()
  }

  private fun readThermalState(context: Context?): String? {
    // currentThermalStatus exists from API 29.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return null
    }
    return try {
      val powerManager = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
      // A missing service returns null early. Status codes outside the seven mapped ones also give
      // null.
      val status = powerManager?.currentThermalStatus ?: return null
      when (status) {
        PowerManager.THERMAL_STATUS_NONE -> "none"
        PowerManager.THERMAL_STATUS_LIGHT -> "light"
        PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
        PowerManager.THERMAL_STATUS_SEVERE -> "severe"
        PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
        PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
        PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
        else -> null
      }
    } catch (_: Throwable) {
      null
    }
  }

  private fun readBatteryHealth(context: Context?): String? {
    if (context == null) {
      return null
    }
    return try {
      // Passing a null receiver registers nothing. It only returns the current sticky battery
      // intent, or null if none exists.
      val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      if (intent == null) {
        null
      } else {
        // A missing extra defaults to BATTERY_HEALTH_UNKNOWN, which falls into the else branch and
        // gives "unknown" rather than null.
        when (intent.getIntExtra(android.os.BatteryManager.EXTRA_HEALTH, android.os.BatteryManager.BATTERY_HEALTH_UNKNOWN)) {
          android.os.BatteryManager.BATTERY_HEALTH_GOOD -> "good"
          android.os.BatteryManager.BATTERY_HEALTH_OVERHEAT -> "overheat"
          android.os.BatteryManager.BATTERY_HEALTH_DEAD -> "dead"
          android.os.BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "over_voltage"
          android.os.BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "unspecified_failure"
          android.os.BatteryManager.BATTERY_HEALTH_COLD -> "cold"
          else -> "unknown"
        }
      }
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Returns null when there is no SensorManager, and false only when the manager has no default
   * sensor of that type.
   */
  private fun hasSensor(sensorManager: SensorManager?, sensorType: Int): Boolean? {
    if (sensorManager == null) {
      return null
    }
    return try {
      sensorManager.getDefaultSensor(sensorType) != null
    } catch (_: Throwable) {
      null
    }
  }

  private fun readProxyConfigured(connectivityManager: ConnectivityManager?): Boolean? {
    if (connectivityManager == null) {
      return null
    }
    var defaultProxy: ProxyInfo? = null
    var httpProxy: ProxyInfo? = null
    // hasRead records whether at least one of the two reads succeeded. Null is returned only when
    // both throw; otherwise a failed read counts as no proxy.
    var hasRead = false
    try {
      defaultProxy = connectivityManager.defaultProxy
      hasRead = true
    } catch (_: Throwable) {
      defaultProxy = null
    }
    try {
      val activeNetwork = connectivityManager.activeNetwork
      val linkProps = activeNetwork?.let { connectivityManager.getLinkProperties(it) }
      httpProxy = linkProps?.httpProxy
      hasRead = true
    } catch (_: Throwable) {
      httpProxy = null
    }
    if (!hasRead) {
      return null
    }
    // The result is true when either the global default proxy or the active network's link proxy
    // has an address.
    return hasProxyAddress(defaultProxy) || hasProxyAddress(httpProxy)
  }

  private fun hasProxyAddress(proxy: ProxyInfo?): Boolean {
    if (proxy == null) {
      return false
    }
    val hasHost = !proxy.host.isNullOrEmpty()
    // A PAC URL equal to Uri.EMPTY counts as unset. Either a host or a PAC URL is enough to count
    // as configured.
    val hasPac = proxy.pacFileUrl != null && proxy.pacFileUrl != Uri.EMPTY
    return hasHost || hasPac
  }

  // 后台限制状态不是 DISABLED 即视为已开启流量节省
  private fun readDataSaver(connectivityManager: ConnectivityManager?): Boolean? {
    if (connectivityManager == null) {
      return null
    }
    return try {
      // Because only DISABLED counts as off, a status of WHITELISTED, where this app is exempt,
      // still reports true.
      connectivityManager.restrictBackgroundStatus != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED
    } catch (_: Throwable) {
      null
    }
  }

  private fun readSettingFlag(cr: ContentResolver?, key: String): Boolean? {
    if (cr == null) return null
    return try {
      // Without a default, getInt throws when the key is absent, and that becomes null. Only the
      // value 1 counts as true, so 0 or 2 give false.
      Settings.Global.getInt(cr, key) == 1
    } catch (_: Throwable) {
      null
    }
  }

  // 空字符串或 "unknown" 视为缺失
  private fun String?.nullIfUnknown(): String? {
    if (this == null || this.isEmpty() || this == "unknown") {
      return null
    }
    return this
  }

  private fun readInstallerPackage(context: Context): String? {
    val packageManager = context.packageManager
    val packageName = context.packageName
    // getInstallSourceInfo exists from API 30. Older releases use the deprecated direct lookup.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      packageManager.getInstallSourceInfo(packageName).installingPackageName.nullIfUnknown()
    } else {
      @Suppress("DEPRECATION")
      packageManager.getInstallerPackageName(packageName).nullIfUnknown()
    }
  }

  private fun readDisplay(context: Context?): android.view.Display? {
    return try {
      val wm = context?.getSystemService(Context.WINDOW_SERVICE) as? android.view.WindowManager
      // This returns the default display of the context's window manager, or null when that
      // service is unavailable.
      @Suppress("DEPRECATION")
      wm?.defaultDisplay
    } catch (_: Throwable) {
      null
    }
  }

  private fun isPackageInstalled(packageManager: android.content.pm.PackageManager, packageName: String): Boolean {
    return try {
      // API 33 and above use the flags-object overload. Any exception, including the one raised
      // for an absent package, counts as not installed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(packageName, android.content.pm.PackageManager.PackageInfoFlags.of(0))
      } else {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, 0)
      }
      true
    } catch (_: Throwable) {
      false
    }
  }

  companion object {
    /**
     * The pattern is built once and shared by every readMaxCpuFreq call.
     */
    private val cpuPattern = "^cpu[0-9]+$".toRegex()

    /**
     * These are the package names probed by getInstalledRiskPackages, and any that are present
     * come back in this order.
     */
    private val riskPackageList = listOf(
      "com.topjohnwu.magisk",
      "io.github.huskydg.magisk",
      "eu.chainfire.supersu",
      "com.koushikdutta.superuser",
      "com.noshufou.android.su",
      "de.robv.android.xposed.installer",
      "org.meowcat.edxposed.manager",
      "io.github.lsposed.manager",
      "com.chelpus.lackypatch",
      "com.chelpus.lackypatchnew",
      "com.dimonvideo.luckypatcher",
      "cc.madkite.freedom",
      "com.lexa.fakegps",
      "com.theappninjas.fakegpsjoystick",
      "com.incorporateapps.fakegps_route",
      "com.bluestacks.appmart",
      "com.bignox.app",
      "com.vphone.launcher",
      "com.lbe.parallel.intl",
      "com.excelliance.dualaid",
      "com.kingouser.com",
      "com.kingroot.kinguser",
      "com.devadvance.rootcloak",
      "com.devadvance.rootcloakplus",
      "com.formyhm.hideroot"
    )
    /**
     * These are the paths checked by hasSuBinary. Some are directories, and File.exists is true
     * for directories as well as files.
     */
    private val suPaths = listOf(
      "/system/bin/su",
      "/system/xbin/su",
      "/sbin/su",
      "/system/app/Superuser.apk",
      "/data/local/xbin/su",
      "/data/local/bin/su",
      "/data/local/su",
      "/su/bin/su",
      "/system/sd/xbin/su",
      "/system/bin/failsafe/su",
      "/sbin/.magisk",
      "/cache/magisk.log",
      "/data/adb/magisk",
      "/dev/.magisk.unblock",
      "/data/adb/ksu",
      "/data/adb/ksud",
      "/data/adb/ap",
      "/data/adb/modules"
    )

    /**
     * These are the paths checked by hasFridaFiles, and any match sets has_hook_tools_detected to
     * true.
     */
    private val fridaPaths = listOf(
      "/data/local/tmp/re.frida.server",
      "/data/local/tmp/frida-server",
      "/data/local/tmp/frida-agent.so",

    )
  }
}
