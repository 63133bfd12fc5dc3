package api

import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.CardBin
import com.soltelio.payment.data.model.CardBinResponse
import com.soltelio.payment.data.model.CardUnbindData
import com.soltelio.payment.data.model.CardUnbindParam
import com.soltelio.payment.data.model.GetOrderInfoData
import com.soltelio.payment.data.model.KlarnaSessionData
import com.soltelio.payment.data.model.PayResponseData
import com.soltelio.payment.data.model.PaymentParam
import com.soltelio.payment.data.model.PaymentResult
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * 收银台 API 接口
 */
interface CheckoutApi {

    /**
     * 获取订单信息
     *
     * @param token 支付令牌，通过 URL 参数传递
     */
    @GET("v4/checkout/getOrderInfo")
    fun getOrderInfo(
        @Query("token") token: String
    ): Call<ApiResponse<GetOrderInfoData>>

    /**
     * 提交支付
     *
     * POST /v4/checkout/payment
     */
    @POST("v4/checkout/payment")
    fun submitPayment(
        @Body param: PaymentParam
    ): Call<ApiResponse<PayResponseData>>

    /**
     * 获取 Klarna Native SDK 初始化 session 参数。
     */
    @GET("v4/checkout/klarna/native/session")
    fun getKlarnaSession(
        @Query("token") token: String,
        @Query("channelCode") channelCode: String,
        @Query("tradeCountry") tradeCountry: String,
        @Query("appReturnUrl") appReturnUrl: String
    ): Call<ApiResponse<KlarnaSessionData>>

    /**
     * 提交支付（使用 Map 格式）
     *
     * POST /v4/checkout/payment
     */
    @POST("v4/checkout/payment")
    fun submitPaymentMap(
        @Body param: Map<String, @JvmSuppressWildcards Any>
    ): Call<ApiResponse<PayResponseData>>

    /**
     * 使用完整 URL 提交支付
     */
    @POST
    fun submitPaymentToUrl(
        @Url url: String,
        @Body param: Map<String, @JvmSuppressWildcards Any>
    ): Call<ApiResponse<PayResponseData>>

    /**
     * 查询支付结果
     *
     * GET /v4/checkout/queryPaymentResult
     */
    @GET("v4/checkout/queryPaymentResult")
    fun queryPaymentResult(
        @Query("token") token: String,
        @Query("language") language: String
    ): Call<ApiResponse<PaymentResult>>

    /**
     * 查询卡 BIN
     *
     * POST /v4/queryCardBin
     */
    @POST("v4/queryCardBin")
    fun queryCardBin(
        @Body param: CardBin
    ): Call<ApiResponse<CardBinResponse>>

    /**
     * 卡解绑
     *
     * POST /v4/checkout/paymethod/unbind
     */
    @POST("v4/checkout/paymethod/unbind")
    fun unbindCard(
        @Body param: CardUnbindParam
    ): Call<ApiResponse<CardUnbindData>>
}
