/*
 * Gathers device and attribution details into maps ready to be serialized and sent. The two param
 * builders read JSON saved in the "lac" SPUtils store, and the AppsFlyer builder also asks the SDK
 * for its UID. collectDeviceParams builds an ordered list of key–value pairs covering time zone,
 * ad and Android IDs, build properties, locale, root, debug, emulator, SIM and network checks,
 * then turns that list into one map. The object keeps no state of its own, so its public calls can
 * be made in any order.
 */
package app.device

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.Utils
import com.blankj.utilcode.util.RomUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import app.api.getGoogleAdId
import app.api.getLocalDeviceId
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.Serializable
import java.util.Locale
import java.util.TimeZone

object DeviceInfoReporter {

    /** 构建 ajj_uid + conversion_info 参数 */
    @JvmStatic
    fun buildAjjParams(): LinkedHashMap<String, Any> {
        // A LinkedHashMap keeps insertion order, so ajj_uid always comes before conversion_info in
        // the built map.
        val map = LinkedHashMap<String, Any>()
        map["ajj_uid"] = ""

        val sp = SPUtils.getInstance("lac")
        val keyAJ = sp.getString("keyAJ")
        // SPUtils.getString yields an empty string for a missing key, and Gson returns null for
        // empty input, so nothing stored means no conversion_info key.
        val afRaw = GsonUtils.getGson().fromJson(keyAJ, Map::class.java)
        // An empty stored object such as "{}" parses to an empty map and is dropped too, so
        // conversion_info appears only with at least one entry.
        if (afRaw != null && afRaw.isNotEmpty()) {
            map["conversion_info"] = afRaw
        }
        return map
    }

    /**
     * Returns null when nothing is stored under keyAF; with Gson's default Map parsing, JSON
     * numbers come back as Double.
     */
    @JvmStatic
    fun getAfConversionInfo(): Map<*, *>? {
        val sp = SPUtils.getInstance("lac")
        val keyAF = sp.getString("keyAF")
        return GsonUtils.getGson().fromJson(keyAF, Map::class.java)
    }

    /** 构建 AppsFlyer 参数（aff_uid + conversion_info） */
    @JvmStatic
    fun buildAffParams(): LinkedHashMap<String, Any> {
        val map = LinkedHashMap<String, Any>()

        // 读取 AppsFlyer UID
        val affUid = AppsFlyerLib.getInstance().getAppsFlyerUID(Utils.getApp()) ?: ""
        // The SDK's UID falls back to an empty string, so aff_uid is present even when the UID is
        // null.
        map["aff_uid"] = affUid

        // 读取 AppsFlyer 的转化信息
        val afRaw = getAfConversionInfo()

        // The same rule as buildAjjParams applies: a null or empty conversion map is left out.
        if (afRaw != null && afRaw.isNotEmpty()) {
            map["conversion_info"] = afRaw
        }

        return map
    }

    /**
     * Every key is added once, so the final toMap loses no entries, and values from the helper
     * calls may be null.
     */
    suspend fun collectDeviceParams(application: Application): Serializable {
        val info = arrayListOf<Pair<String, Any?>>()
        // #region 时区
        val zone = TimeZone.getDefault()
        // rawOffset is in milliseconds and ignores daylight saving, e.g. UTC+8 gives 28800000 /
        // 1000 = "28800".
        val offset = (zone.rawOffset / 1000).toString()
        info += "timezone" to offset
        // #endregion
        //gaid
        info += "gaid" to getGoogleAdId()
        //androidid
        info += "android_id" to DeviceUtils.getAndroidID()
        // #region 设备信息
        val romInfo = RomUtils.getRomInfo()
        val systemVersionBuild = romInfo.name + "/" + romInfo.version
        info += "system_name" to systemVersionBuild
        info += "system_version" to Build.VERSION.RELEASE
        info += "name" to (Build.DEVICE)
        // Because + binds tighter than the infix to, the value is MANUFACTURER_MODEL as one
        // string.
        info += "model" to Build.MANUFACTURER + "_" + Build.MODEL
        var abis = ""
        for (abi in Build.SUPPORTED_ABIS) {
            val tempAbi = abi ?: ""
            // The loop joins ABIs with underscores and no leading one, e.g. arm64-v8a then
            // armeabi-v7a gives "arm64-v8a_armeabi-v7a"; a null entry adds an empty segment.
            abis = if (abis.isEmpty()) "$abis$tempAbi" else abis + "_" + tempAbi
        }
        info += "machine" to abis
        // #endregion
        //设备标识
        info += "device_id" to getLocalDeviceId()
        // The country is an empty string when the default locale carries no region.
        info += "region_code" to Locale.getDefault().country                 // 国家代码（如 "US"）
        info += "language_code" to Locale.getDefault().getLanguage()         // 语言代码（如 "en"）
        // Booleans are sent as the text "true" or "false"; the two settings checks below send an
        // empty string if reading fails.
        info += "device_rooted" to isDeviceRooted().toString()
        // 检查ADB调试是否启用
        info += "adb_enabled" to try {
            (Settings.Secure.getInt(Utils.getApp().contentResolver, Settings.Global.ADB_ENABLED, 0) > 0).toString()
        } catch (e: Exception) {
            ""
        }
        // 检查开发者选项是否启用
        info += "develop_setting_enabled" to try {
            // 开发者选项设置
            (Settings.Global.getInt(application.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0).toString()
        } catch (e: Exception) {
            ""
        }
        // This may spawn a process and read /proc/cpuinfo, so it blocks the calling thread for
        // that time.
        info += "is_emulator" to isEmulator().toString()
        //sim卡状态
        info += "sim_enabled" to ((Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simState == TelephonyManager.SIM_STATE_READY).toString()
        //网络类型部分
        info += "network_type" to getNetworkType().name.lowercase(Locale.US)

        // The cast relies on the map returned by toMap being serializable.
        return info.toMap() as Serializable
    }

    /** 检查常见路径下是否存在 su 文件 */
    private fun isDeviceRooted(): Boolean {
        // Each path ends in a slash so that appending "su" gives a full file path such as
        // "/system/xbin/su".
        val locations = arrayOf(
            "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/",
            "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/system/sbin/", "/usr/bin/", "/vendor/bin/"
        )
        for (location in locations) {
            // Only existence is checked, and the first hit returns true without checking the
            // remaining paths.
            if (File(location + "su").exists()) {
                return true
            }
        }
        return false
    }

    private fun isEmulator(): Boolean {
        // 根据系统构建属性判断
        val fingerprint = Build.FINGERPRINT
        val model = Build.MODEL
        // Build-property checks come first because they are cheap; any match returns before
        // telephony, package-manager or process work.
        val checkProperty = (fingerprint.startsWith("generic") ||
                fingerprint.lowercase(Locale.getDefault()).contains("vbox") ||
                fingerprint.lowercase(Locale.getDefault()).contains("test-keys") ||
                model.contains("google_sdk") ||
                model.contains("Emulator") ||
                model.contains("Android SDK built for x86") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                "google_sdk" == Build.PRODUCT)
        if (checkProperty) return true

        // 运营商名称为 android 时视为模拟器
        val telephonyManager = Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val operatorName = telephonyManager?.networkOperatorName ?: ""
        // Lowercasing makes "Android" in any casing count as a match.
        if (operatorName.lowercase(Locale.getDefault()) == "android") return true

        // 无法处理拨号 Intent 时视为模拟器
        val intent = Intent()
        intent.data = Uri.parse("tel:123456")
        intent.action = Intent.ACTION_DIAL
        // No installed activity able to handle a dial intent is taken as a sign of an emulator.
        if (intent.resolveActivity(Utils.getApp().packageManager) == null) return true

        // 根据 CPU 信息判断，读取失败时视为非模拟器
        var cpuInfo = ""
        try {
            val process = ProcessBuilder("/system/bin/cat", "/proc/cpuinfo").start()
            val builder = StringBuilder()
            val reader = BufferedReader(InputStreamReader(process.inputStream, "utf-8"))
            try {
                while (true) {
                    val line = reader.readLine() ?: break
                    // Lines are joined with no separator, which is enough for the substring tests
                    // below.
                    builder.append(line)
                }
                reader.close()
            } finally {
                // Destroying the process also closes its streams, and with them the reader.
                process.destroy()
            }
            cpuInfo = builder.toString().lowercase(Locale.getDefault())
        } catch (e: IOException) {
        }
        // If reading failed, cpuInfo stays empty and this returns false; otherwise it is a plain
        // substring match on the whole text.
        return cpuInfo.contains("intel") || cpuInfo.contains("amd")
    }

    private fun getNetworkType(): NetworkUtils.NetworkType {
        // 以太网优先
        val connectivityManager = Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val ethernetState = connectivityManager?.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET)?.state
        // Ethernet wins when connected or connecting, even if a different network is the active
        // one.
        if (ethernetState == NetworkInfo.State.CONNECTED || ethernetState == NetworkInfo.State.CONNECTING) {
            return NetworkUtils.NetworkType.NETWORK_ETHERNET
        }

        val activeManager = Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = activeManager?.activeNetworkInfo
        // No active network, or one that is unavailable, is reported as NETWORK_NO.
        if (networkInfo == null || !networkInfo.isAvailable) {
            return NetworkUtils.NetworkType.NETWORK_NO
        }
        if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
            return NetworkUtils.NetworkType.NETWORK_WIFI
        }
        // Active types other than Wi-Fi and mobile end here as NETWORK_UNKNOWN.
        if (networkInfo.type != ConnectivityManager.TYPE_MOBILE) {
            return NetworkUtils.NetworkType.NETWORK_UNKNOWN
        }
        // 按移动网络子类型划分
        return when (networkInfo.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM ->
                NetworkUtils.NetworkType.NETWORK_2G
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetworkUtils.NetworkType.NETWORK_3G
            // IWLAN is grouped with LTE, so it reports as 4G.
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkUtils.NetworkType.NETWORK_4G
            TelephonyManager.NETWORK_TYPE_NR -> NetworkUtils.NetworkType.NETWORK_5G
            else -> {
                // For subtype codes not listed above, the subtype name decides the result, e.g. an
                // unlisted code named "WCDMA" gives 3G.
                val subtypeName = networkInfo.subtypeName
                if (subtypeName.equals("TD-SCDMA", ignoreCase = true) ||
                    subtypeName.equals("WCDMA", ignoreCase = true) ||
                    subtypeName.equals("CDMA2000", ignoreCase = true)
                ) {
                    NetworkUtils.NetworkType.NETWORK_3G
                } else {
                    NetworkUtils.NetworkType.NETWORK_UNKNOWN
                }
            }
        }
    }
}
