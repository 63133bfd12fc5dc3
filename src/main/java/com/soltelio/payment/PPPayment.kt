/*
 * Starts the checkout screen for a host activity and reports its outcome through a
 * PaymentResultCallback. The two-argument constructor registers an activity-result launcher.
 * presentPayment then checks its state, configures shared singletons (HTTP headers and logging,
 * the CheckoutApi service, the analytics session and the theme) and launches PPPaymentActivity
 * with the token and config as extras. When that activity finishes, parsePaymentResult turns the
 * returned Intent into a PaymentResult. The companion functions do not need an instance and pass
 * external return URLs to KlarnaReturnUrlHandler.
 */
package com.soltelio.payment

import app.analytics.PaymentSlsSessionContext
import app.analytics.SlsTracker
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import api.CheckoutApi
import api.ServiceHolder
import com.google.gson.GsonBuilder
import com.soltelio.payment.data.api.Environment
import com.soltelio.payment.logger.PaymentLog
import com.soltelio.payment.theme.ThemeManager
import com.soltelio.payment.ui.PPPaymentActivity
import app.environment.KlarnaReturnUrlHandler
import app.headers.DefaultHeaderProvider
import app.http.HttpClientProvider
import kotlin.jvm.JvmStatic
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import payment.util.DeviceInfoUtils
import java.util.Locale
import java.util.UUID

class PPPayment {

  /**
   * Stays null with the no-argument constructor, and the launcher stays null when the activity is
   * not a ComponentActivity; presentPayment then reports a failure instead of launching.
   */
  private var activity: Activity? = null
  private var resultCallback: PaymentResultCallback? = null
  private var paymentLauncher: ActivityResultLauncher<Intent>? = null

  // 默认构造函数
  constructor()

  // 带参构造函数
  constructor(activity: Activity, callback: PaymentResultCallback) {
    this.activity = activity
    this.resultCallback = callback

    // 注册 launcher（必须在 onCreate 期间调用）
    (activity as? ComponentActivity)?.let { componentActivity ->
      paymentLauncher = componentActivity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
      ) { result ->
        resultCallback?.onPaymentResult(parsePaymentResult(result))
      }
    }
  }

  /**
   * Any result code other than RESULT_OK counts as cancellation, whatever extras are present;
   * otherwise the RESULT_TYPE extra chooses the case.
   */
  private fun parsePaymentResult(result: ActivityResult): PaymentResult {
    if (result.resultCode != Activity.RESULT_OK) {
      return PaymentResult.Canceled
    }
    val data = result.data ?: return PaymentResult.Failed(IllegalStateException("支付结果为空"))
    return when (data.getStringExtra("com.soltelio.payment.extra.RESULT_TYPE")) {
      "CANCELED" -> PaymentResult.Canceled
      "FAILED" -> {
        // A missing or blank message falls back to the default text, so "FAILED" with an empty
        // ERROR_MESSAGE still gives a readable Failed message.
        val message = data.getStringExtra("com.soltelio.payment.extra.ERROR_MESSAGE").orEmpty().ifBlank {
          "支付失败"
        }
        PaymentResult.Failed(IllegalStateException(message))
      }
      "COMPLETED" -> {
        // Completed carries the STATUS extra as it is, or an empty string when it is absent.
        PaymentResult.Completed(data.getStringExtra("com.soltelio.payment.extra.STATUS").orEmpty())
      }
      else -> PaymentResult.Failed(IllegalStateException("未知支付结果"))
    }
  }

  /**
   * 呈现支付界面
   *
   * @param token 支付令牌，不能为空
   * @param config 支付配置，环境、日志等
   */
  fun presentPayment(token: String, config: PaymentConfig) {
    // 参数校验
    if (token.isBlank()) {
      // Each early exit reports through the callback instead of throwing, before any shared state
      // has been changed.
      resultCallback?.onPaymentResult(PaymentResult.Failed(IllegalArgumentException("token 不能为空")))
      return
    }

    val currentActivity = activity
    if (currentActivity == null) {
      resultCallback?.onPaymentResult(PaymentResult.Failed(IllegalStateException("Activity 为空")))
      return
    }

    val launcher = paymentLauncher
    if (launcher == null) {
      resultCallback?.onPaymentResult(PaymentResult.Failed(IllegalStateException("Activity 必须是 ComponentActivity，且在 onCreate 期间初始化 PPPayment")))
      return
    }

    // 初始化网络层
    HttpClientProvider.defaultHeaderProvider = DefaultHeaderProvider()
    // The header provider and logging flag are set before initServiceWithEnvironment reads
    // HttpClientProvider.httpClient for Retrofit.
    HttpClientProvider.debugLogging = config.httpLogEnabled

    PaymentLog.enableLogger = config.logEnabled
    PaymentLog.i(
      "PaymentSDK version=${PPPaymentSDK.version(currentActivity)} env=${config.environment}"
    )

    // Replaces ServiceHolder.sharedService on every call, so the latest config's environment
    // decides the base URL.
    initServiceWithEnvironment(config.environment)

    // 初始化埋点并上报 SDK 入口事件
    initAnalytics(currentActivity, config)

    // 初始化主题配置
    ThemeManager.init(config.themeConfig)

    // The config travels as a Parcelable extra, so PaymentConfig.writeToParcel and its CREATOR
    // decide which fields reach the payment screen.
    val intent = Intent(currentActivity, PPPaymentActivity::class.java).apply {
      putExtra("com.soltelio.payment.extra.TOKEN", token)
      putExtra("com.soltelio.payment.extra.CONFIG", config)
    }
    launcher.launch(intent)
  }

  /**
   * 根据环境配置初始化 Retrofit + OkHttp 网络服务
   */
  private fun initServiceWithEnvironment(environment: Environment) {
    // disableHtmlEscaping leaves characters such as '<' and '=' unescaped in request bodies, and
    // serializeNulls writes null fields as JSON null instead of leaving them out.
    val gson = GsonBuilder()
      .disableHtmlEscaping()
      .serializeNulls()
      .create()

    val retrofit = Retrofit.Builder()
      .baseUrl(environment.baseUrl)
      .client(HttpClientProvider.httpClient.value)
      .addConverterFactory(GsonConverterFactory.create(gson))
      .build()

    ServiceHolder.sharedService = retrofit.create(CheckoutApi::class.java)
  }

  /**
   * 初始化 SLS 埋点上下文并上报 SDK 入口事件
   */
  private fun initAnalytics(context: Context, config: PaymentConfig) {
    val version = PPPaymentSDK.version(context)
    val appContext = context.applicationContext

    // Only the production environments report to the production collector.
    val analyticsBaseUrl = when (config.environment) {
      Environment.ONLINE, Environment.ONLINE_SG, Environment.ONLINE_US -> "https://analytics.example"
      else -> "https://analytics-test.example"
    }

    SlsTracker.debugEnabled = config.httpLogEnabled
    // sessionUuid is a new random UUID on each presentPayment call, and null Build or package
    // values become empty strings.
    SlsTracker.sessionContext = PaymentSlsSessionContext(
      baseUrl = analyticsBaseUrl,
      sessionUuid = UUID.randomUUID().toString(),
      deviceId = DeviceInfoUtils.getAndroidId(appContext),
      deviceModel = Build.MODEL ?: "",
      deviceOsVersion = Build.VERSION.RELEASE ?: "",
      language = Locale.getDefault().toString(),
      appName = appContext.packageName ?: "",
      sdkVersion = version
    )
    // Cleared so the entry event carries no order data from an earlier session.
    SlsTracker.orderContext = null
    SlsTracker.trackEvent("cashier_open", mapOf("source" to "sdk_entry"))
  }

  companion object {
    /**
     * 处理外部支付返回的回调 URL。
     *
     * @param url 回调 URL
     * @return true 表示为 SDK 处理的回调 URL，false 表示非 SDK 回调
     */
    @JvmStatic
    fun handleReturnUrl(url: String?): Boolean {
      return KlarnaReturnUrlHandler.handleReturnUrl(url)
    }

    /**
     * 处理外部支付返回的 Intent。
     *
     * @param intent 收到的 Intent
     * @return true 表示为 SDK 处理的回调 URL，false 表示非 SDK 回调
     */
    @JvmStatic
    fun handleReturnIntent(intent: Intent?): Boolean {
      // A null Intent, or one without data, gives a null URL, which is passed on unchanged.
      val url = intent?.data?.toString()
      return KlarnaReturnUrlHandler.handleReturnUrl(url)
    }
  }
}
