/*
 * Loads the configuration once, on first access to the object: a Base64 text asset named after the
 * package is decoded to JSON and parsed into config.
 */
package app.config

import android.util.Base64
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import java.util.Locale

object AppConfigLoader {

    var config: AppConfig? = null

    init {
        val context = Utils.getApp()
        val packageName = context.packageName
        // 资源文件名为包名 MD5 的小写形式，内容为 Base64 编码的 JSON
        val fileName = if (packageName.isNullOrEmpty()) "" else EncryptUtils.encryptMD5ToString(packageName.toByteArray())
        val assetFileName = fileName.lowercase(Locale.ROOT)

        // The asset is opened outside the try, so only read, decode and parse failures are caught,
        // and they leave config null.
        val inputStream = context.assets.open("$assetFileName.dat")
        inputStream.use { stream ->
            try{
                val base64Data = ConvertUtils.inputStream2String(stream, "UTF-8")
                val jsonString = String(Base64.decode(base64Data.toByteArray(), Base64.DEFAULT))
                config = Gson().fromJson(jsonString, AppConfig::class.java)
            }catch (ex:Exception){
                ex.printStackTrace()
            }

        }

    }

    /**
     * Returns an empty string when loading failed or the JSON had no platform key.
     */
    fun getPlatform(): String {
        return config?.platform ?: ""
    }

}
