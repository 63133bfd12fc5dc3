/*
 * Holds the caller's payment settings and makes them Parcelable so PPPayment can pass them to the
 * payment screen in an Intent. writeToParcel and CREATOR must handle fields in exactly the same
 * order: the environment by enum name, the two booleans as 1 or 0, the BIN length, a 1/0 theme
 * presence flag followed by the brand colour and radius name, and then the URL scheme.
 */
package com.soltelio.payment

import android.os.Parcel
import android.os.Parcelable
import com.soltelio.payment.data.api.Environment
import com.soltelio.payment.theme.BorderRadius
import com.soltelio.payment.theme.ThemeConfig

/**
 * 支付 SDK 配置，支持外部传入 ThemeConfig / 回调 URL scheme / 启用调试日志 等。
 *
 * @property environment 环境
 * @property logEnabled 是否启用 SDK 自定义日志（默认 false）
 * @property httpLogEnabled 是否启用 OkHttp 网络请求日志（默认 false，建议仅 debug 开启）
 * @property cardBinLength BIN 码长度
 * @property themeConfig 主题配置（传 null 使用默认配置）
 * @property paymentCallbackUrlScheme 外部支付返回的回调 URL scheme（可选）
 */
data class PaymentConfig @JvmOverloads constructor(
  var environment: Environment = Environment.ONLINE,
  var logEnabled: Boolean = false,
  val httpLogEnabled: Boolean = false,
  val cardBinLength: Int = 11,
  val themeConfig: ThemeConfig? = null,
  val paymentCallbackUrlScheme: String? = null,
) : Parcelable {

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(environment.name)
    dest.writeInt(if (logEnabled) 1 else 0)
    dest.writeInt(if (httpLogEnabled) 1 else 0)
    dest.writeInt(cardBinLength)
    // The flag tells the reader whether two theme strings follow; with a null theme only 0 is
    // written, so the next read is the URL scheme.
    if (themeConfig != null) {
      dest.writeInt(1)
      dest.writeString(themeConfig.colorBrand)
      dest.writeString(themeConfig.boxBorderRadius.name)
    } else {
      dest.writeInt(0)
    }
    dest.writeString(paymentCallbackUrlScheme)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<PaymentConfig> {
      override fun createFromParcel(parcel: Parcel) = PaymentConfig(
        environment = Environment.valueOf(parcel.readString() ?: ""),
        logEnabled = parcel.readInt() != 0,
        httpLogEnabled = parcel.readInt() != 0,
        cardBinLength = parcel.readInt(),
        themeConfig = if (parcel.readInt() != 0) {
          ThemeConfig(
            colorBrand = parcel.readString(),
            boxBorderRadius = BorderRadius.valueOf(parcel.readString() ?: ""),
          )
        } else null,
        paymentCallbackUrlScheme = parcel.readString(),
      )

      override fun newArray(size: Int) = arrayOfNulls<PaymentConfig>(size)
    }
  }
}
