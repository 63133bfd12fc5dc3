/*
 * Builds device and browser descriptors, formats the current time, reads ANDROID_ID and loads text
 * assets. buildDevice takes a caller-supplied id or falls back to getAndroidId. BrowserInfo is
 * filled with fixed values that do not depend on the device.
 */
package payment.util

import android.content.Context
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import com.soltelio.payment.data.model.BrowserInfo
import com.soltelio.payment.data.model.Device
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DeviceInfoUtils {
    /**
     * Shared formatter behind currentTimestamp, using the device's default locale and time zone.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())


    fun buildDevice(context: Context, androidId: String?): Device {
        // A null or blank id falls back to the system ANDROID_ID, which may itself be empty when
        // unavailable.
        val resolvedAndroidId = androidId?.takeIf { it.isNotBlank() } ?: getAndroidId(context)
        return Device(fingerPrint = resolvedAndroidId, terminal = "05")
    }

    fun buildBrowserInfo(): BrowserInfo {
        return BrowserInfo(
            acceptHeader = "text/html, application/xhtml+xml, application/xml;q=0.9, image/webp, image/apng, *;q=0.8",
            colorDepth = 24,
            javaEnabled = 1,
            javaScriptEnabled = 1,
            jetLag = 480,
            language = "zh-CN",
            screenHeight = 926,
            screenWidth = 428,
            userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/138.0.0.0 Safari/537.36",
        )
    }

      fun currentTimestamp(): String {
        return dateFormat.format(Date())
    }

    fun getAndroidId(context: Context): String {
        return try {
            // Any exception or null result becomes an empty string, so callers never receive null.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun readAssetFile(context: FragmentActivity, fileName: String): String? {
        return try {
            val inputStream: InputStream = context.assets.open(fileName)
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            val stringBuilder = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                stringBuilder.append(line)
            }
            reader.close()
            inputStream.close()
            stringBuilder.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

}
