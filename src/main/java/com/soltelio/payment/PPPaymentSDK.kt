/*
 * Reads the SDK version string from the host app's manifest meta-data. A missing or blank entry,
 * or any exception during the lookup, gives "unknown".
 */
package com.soltelio.payment

import android.content.Context
import android.content.pm.PackageManager

object PPPaymentSDK {
  private const val VERSION_META_KEY = "PINGPONG_PAYMENT_SDK_VERSION"

  @JvmStatic
  fun version(context: Context): String = runCatching {
    val appContext = context.applicationContext
    val appInfo = appContext.packageManager.getApplicationInfo(
      appContext.packageName,
      PackageManager.GET_META_DATA
    )
    appInfo.metaData?.getString(VERSION_META_KEY)?.takeIf { it.isNotBlank() } ?: "unknown"
  }.getOrElse {
    "unknown"
  }
}
