/*
 * Collects the expiry date and, when the order rules require it, the CVV for a saved card, then
 * submits an encrypted payment and shows the outcome. bindViews must run before setUp, because
 * setUp writes to the views it looks up. A pay click validates the fields, and submit then builds
 * an RSA-OAEP encrypted card payload, adds device and customer data inside a fingerprint session,
 * and enqueues the pay call with the presenter. Results come back through the PaymentListener
 * methods: a 3DS redirect hands off to ThreeDsLauncher, and the later "result_3ds" fragment result
 * triggers a status query. Every failure path ends in showError, which restores the pay button so
 * the user can retry.
 */
package sheet

import app.analytics.SlsTracker
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import api.ServiceHolder
import app.callback.PaymentListener
import com.google.gson.Gson
import com.soltelio.payment.PaymentConfig
import com.soltelio.payment.R
import com.soltelio.payment.data.model.BillingAddress
import com.soltelio.payment.data.model.CardInfo
import com.soltelio.payment.data.model.CardInfoWrapper
import com.soltelio.payment.data.model.CipherCardInfo
import com.soltelio.payment.data.model.CipherTextInfo
import com.soltelio.payment.data.model.Customer
import com.soltelio.payment.data.model.GetOrderInfoData
import com.soltelio.payment.data.model.PayResponseData
import com.soltelio.payment.data.model.PaymentMethod
import com.soltelio.payment.data.model.PaymentParam
import com.soltelio.payment.data.model.PaymentResult
import com.soltelio.payment.theme.ThemeManager
import com.soltelio.payment.ui.widget.CommonButton
import payment.callback.CardTracker
import payment.callback.PaymentCallback
import payment.callback.QueryPaymentCallback
import app.profiling.FingerprintSessionBinder
import app.theme.ViewStyler
import payment.util.CardFieldValidator
import payment.util.CardUtils
import payment.util.DeviceInfoUtils
import payment.util.ExpiryDateWatcher
import payment.util.RsaOaepEncryptUtil
import payment.sheet.BaseSheetFragment
import payment.sheet.ThreeDsLauncher

/**
 * 信用卡验证 CVV Fragment（卡片已登记时二次输入 CVV）
 */
class PaymentCardCvvFragment : BaseSheetFragment(R.layout.fragment_payment_card_cvv), PaymentListener,
    View.OnClickListener {
    /**
     * Read from "arg_token"; both the pay request and the post-3DS query send it.
     */
    private lateinit var token: String
    private lateinit var config: PaymentConfig
    private lateinit var cardInfo: CardInfo
    /**
     * setUp can return before this is assigned, which is why showError checks isInitialized before
     * reading it.
     */
    private lateinit var orderInfoData: GetOrderInfoData
    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var etCardDate: EditText
    private lateinit var cardCvvLayout: ConstraintLayout
    private lateinit var vFilling: View
    private lateinit var etCardCvv: EditText
    private lateinit var paymentBtn: CommonButton
    private lateinit var tvPaymentHint: TextView
    private lateinit var tvPaymentErrorHint: TextView
    /**
     * A CardTracker built around this fragment as its PaymentListener; it is handed to the request
     * callbacks so that responses reach the on* methods below.
     */
    private lateinit var presenter: CardTracker

    /** 提交支付时记录的卡品牌，用于埋点与 3DS 跳转。 */
    private var paymentBrand: String? = null


    override fun setUp() {
        // A missing token becomes an empty string rather than closing the sheet, unlike the order
        // and card arguments below.
        token = arguments?.getString("arg_token") ?: ""
        // API 33 and later use the typed getParcelable overload, and older versions use the
        // untyped one. A missing config falls back to a default PaymentConfig.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("arg_config", PaymentConfig::class.java) ?: PaymentConfig()
        } else {
            arguments?.getParcelable("arg_config") ?: PaymentConfig()
        }
        // Without order info the sheet is dismissed and setUp returns at once, so cardInfo,
        // presenter and the listeners below stay unset.
        orderInfoData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("orderInfoData", GetOrderInfoData::class.java) ?: run {
                dismissAllowingStateLoss()
                return
            }
        } else {
            @Suppress("DEPRECATION") arguments?.getParcelable("orderInfoData") ?: run {
                dismissAllowingStateLoss()
                return
            }
        }
        cardInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("card_info", CardInfo::class.java) ?: run {
                dismissAllowingStateLoss()
                return
            }
        } else {
            @Suppress("DEPRECATION") arguments?.getParcelable("card_info") ?: run {
                dismissAllowingStateLoss()
                return
            }
        }

        // Prefills and locks the date only when both parts exist. For example, month "07" and year
        // "2027" show as "07/27" through takeLast(2). Otherwise the user types the date and
        // ExpiryDateWatcher formats it.
        if (!cardInfo.expireMonth.isNullOrEmpty() && !cardInfo.expireYear.isNullOrEmpty()) {
            etCardDate.setText("${cardInfo.expireMonth}/${cardInfo.expireYear?.takeLast(2)}")
            etCardDate.isEnabled = false
            etCardDate.isClickable = false
            etCardDate.isFocusable = false
            // The disabled box drawable is sized from the view height, which is still 0 before
            // layout. In that case the drawable is applied from a layout listener, which stays
            // attached and reapplies it on every layout change.
            if (etCardDate.isLaidOut && !etCardDate.isLayoutRequested) {
                etCardDate.background = ThemeManager.disabledBoxDrawable(requireContext(), etCardDate.height)
            } else {
                etCardDate.addOnLayoutChangeListener { editText, _, _, _, _, _, _, _, _ ->
                    editText.background = ThemeManager.disabledBoxDrawable(editText.context, editText.height)
                }
            }
        }
        presenter = CardTracker(this)
        // A null card number is masked as an empty string.
        tvTitle.text = "${cardInfo.paymentBrand} ${CardUtils.maskCardNumber(cardInfo.number ?: "")}"

        etCardDate.addTextChangedListener(ExpiryDateWatcher(etCardDate))
        paymentBtn.setPayAmount(orderInfoData.amount, orderInfoData.currency)
        // For CardOnFile the CVV row shows only when cofCheckCvv is exactly "Always". For
        // RememberCard it hides when ignoreShowCvv is true, and a null counts as false. A null or
        // other bizType leaves the layout's own visibility. onClick relies on this visibility to
        // decide whether the CVV is validated.
        cardInfo.bizType?.let { bizType ->
            if (bizType == "CardOnFile") {
                when (orderInfoData.cofCheckCvv) {
                    "Always" -> {
                        vFilling.visibility = View.VISIBLE
                        cardCvvLayout.visibility = View.VISIBLE
                    }

                    else -> {
                        //  非 Always 时无需输入 cvv
                        vFilling.visibility = View.GONE
                        cardCvvLayout.visibility = View.GONE
                    }
                }
            } else if (bizType == "RememberCard") {
                val ignoreShowCvv = orderInfoData.ignoreShowCvv ?: false
                if (ignoreShowCvv) {
                    vFilling.visibility = View.GONE
                    cardCvvLayout.visibility = View.GONE
                } else {
                    vFilling.visibility = View.VISIBLE
                    cardCvvLayout.visibility = View.VISIBLE
                }
            }
        }
        if (!orderInfoData.merchantDesc.isNullOrEmpty()) {
            tvPaymentHint.text = getString(R.string.payment_hint) + " " + orderInfoData.merchantDesc
        } else {
            tvPaymentHint.visibility = View.GONE
        }

        // Tied to viewLifecycleOwner, so the listener is removed with the view. A true "is_3ds"
        // queries the final result, and anything else restores the pay button.
        childFragmentManager.setFragmentResultListener("result_3ds", viewLifecycleOwner) { _, bundle ->
            val is3ds = bundle.getBoolean("is_3ds")
            if (is3ds) {
                // 3DS 结束后查询支付结果
                val startTime = System.nanoTime()
                // Throws if the shared service was never set, so the query cannot be sent without
                // it.
                val service = ServiceHolder.sharedService
                    ?: throw IllegalStateException("请先调用 PaymentApiServiceProvider.init")
                service.queryPaymentResult(token, "en").enqueue(QueryPaymentCallback(presenter, startTime))
            } else {
                paymentBtn.setPayAmount(orderInfoData.amount, orderInfoData.currency)
            }
        }
    }

    /**
     * Shows loading first, so each exit below must reach showError or the response handlers to
     * bring the button back.
     */
    private fun submit() {
        paymentBtn.showLoading()
        val secretKey = orderInfoData.cashierEncryptedKey
        // A null or blank cashier key fails locally before any card data is built or sent.
        if (secretKey.isNullOrBlank()) {
            //  本地前置校验：加密密钥不可用，直接失败
            SlsTracker.trackPayFail(
                cardInfo.paymentBrand,
                "payment_card_cvv",
                "missing_encrypted_key",
                getString(R.string.payment_data_unavailable),
                "local_precheck"
            )
            showError(getString(R.string.payment_data_unavailable))
            return
        }
        val billingAddressData = BillingAddress(
            city = cardInfo.billingAddress?.city,
            postcode = cardInfo.billingAddress?.postcode,
            state = cardInfo.billingAddress?.state
        )
        //   expiryDate 格式：MM/YY，拆分为月份与四位年份
        val expiryDate = etCardDate.text.toString().trim()
        // Relies on onClick having validated the MM/YY form. For example, "07/27" gives month "07"
        // and year "2027".
        val expireMonth = expiryDate.split("/")[0]  // "01"
        val expireYear = "20" + expiryDate.split("/")[1]
        // The CVV field text is included even when the CVV row is hidden.
        val cardData = CardInfoWrapper(
            cardInfo = CipherCardInfo(
                cardToken = cardInfo.token,
                cardBrand = cardInfo.paymentBrand,
                cardNumber = cardInfo.number,
                cardCvv = etCardCvv.text.toString().trim(),
                cardExpireMonth = expireMonth,
                cardExpireYear = expireYear
            )
        )
        val keyVersion = orderInfoData.cashierEncryptedKeyVersion
        // The wrapper is serialized to JSON and then encrypted with the cashier key. The key
        // version is sent alongside the cipher text.
        val payload = Gson().toJson(cardData)
        //   卡数据加密后再提交
        val encryptedData = CipherTextInfo(
            encryptedPayload = RsaOaepEncryptUtil.encryptWithRsaOaep(payload, secretKey),
            cashierEncryptedKeyVersion = keyVersion
        )
        val customer = Customer(
            firstName = cardInfo.holderFirstName,
            lastName = cardInfo.holderLastName,
            phone = orderInfoData.phone
        )
        //  埋点：提交支付（SLS）
        paymentBrand = cardInfo.paymentBrand
        SlsTracker.trackPaySubmit(paymentBrand, "payment_card_cvv")
        // The request is built only inside this callback, so it waits for the fingerprint session
        // id, which goes into the device info. The arguments are positional and must follow the
        // PaymentParam constructor order, including the null slot.
        FingerprintSessionBinder.withFingerprintSession(this, config.environment) { sessionId ->
            val paymentParam = PaymentParam(
                "en",
                billingAddressData,
                DeviceInfoUtils.buildBrowserInfo(),
                encryptedData,
                null,
                customer,
                DeviceInfoUtils.buildDevice(requireContext(), sessionId),
                DeviceInfoUtils.currentTimestamp(),
                PaymentMethod(cardInfo.paymentBrand),
                CardUtils.generateRandomString(),
                token,
                orderInfoData.tradeCountry
            )
            // This start mark is handed to PaymentCallback together with the presenter.
            val startTime = System.nanoTime()
            val service = ServiceHolder.sharedService
                ?: throw IllegalStateException("请先调用 PaymentApiServiceProvider.init")
            service.submitPayment(paymentParam).enqueue(PaymentCallback(presenter, startTime))
        }
    }

    override fun bindViews(view: View) {
        ivBack = view.findViewById(R.id.ivBack)
        tvTitle = view.findViewById(R.id.tvTitle)
        etCardDate = view.findViewById(R.id.etCardDate)
        cardCvvLayout = view.findViewById(R.id.cardCvvLayout)
        vFilling = view.findViewById(R.id.vFilling)
        etCardCvv = view.findViewById(R.id.etCardCvv)
        paymentBtn = view.findViewById(R.id.paymentBtn)
        tvPaymentHint = view.findViewById(R.id.tvPaymentHint)
        tvPaymentErrorHint = view.findViewById(R.id.tvPaymentErrorHint)
        ivBack.setOnClickListener(this)
        paymentBtn.setOnClickListener(this)
        // 留卡 CVV 二次输入也需应用主题样式
        ViewStyler.applyGreyBorders(requireContext(), listOf(etCardDate, etCardCvv))
        if (ThemeManager.hasTypefaceProvider()) {
            ViewStyler.applyTypeface(view, ThemeManager.resolveTypeface())
        }
    }

    /**
     * The expiry date is always validated. The CVV is checked only when its row is visible,
     * against the length CardUtils.cvvLength derives from the card number.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> dismiss()
            R.id.paymentBtn -> {
                if (!CardFieldValidator.validateExpiryDate(requireContext(), etCardDate)) return
                if (cardCvvLayout.visibility == View.VISIBLE && !CardFieldValidator.validateCvv(requireContext(), etCardCvv, CardUtils.detectCardBrand(cardInfo.number ?: ""))) return
                submit()
            }
        }
    }

    /**
     * Null status and description become empty strings. A non-empty redirect URL goes to
     * ThreeDsLauncher, and the button amount is restored if show returns false. Without a URL the
     * status is handled directly.
     */
    override fun onPayResponse(payResponseData: PayResponseData) {
        val responseStatus = payResponseData.status ?: ""
        val responseDescription = payResponseData.description ?: ""
        payResponseData.threeDRedirectUrl?.takeIf { it.isNotEmpty() }?.let { url ->
            if (!ThreeDsLauncher.show(
                    childFragmentManager,
                    token,
                    config,
                    url,
                    "payment_card_cvv",
                    paymentBrand
                )
            ) {
                paymentBtn.setPayAmount(orderInfoData.amount, orderInfoData.currency)
            }
        } ?: run {
            handleStatus(responseStatus, responseDescription)
        }
    }

    /**
     * Receives the query result started by the "result_3ds" listener and runs it through the same
     * status mapping as a direct pay response.
     */
    override fun onPaymentResult(paymentResult: PaymentResult) {
        val resultStatus = paymentResult.status ?: ""
        val resultDescription = paymentResult.description ?: ""
        handleStatus(resultStatus, resultDescription)
    }

    override fun onError(message: String) {
        showError(message)
    }

    override fun onErrorCode(message: String, code: Int) {}
    override fun onStatus(message: String) {
        showError(message)
    }

    override fun onCancel(message: String) {
        showError(message)
    }

    /**
     * SUCCESS and PROCESSING both count as success. CLOSE, CANCEL and FAILED all count as failure,
     * and cancelling is tracked as a failure. Any other status, including the empty string from a
     * null, matches no branch and does nothing here.
     */
    private fun handleStatus(status: String, message: String) {
        when (status) {
            "SUCCESS", "PROCESSING" -> {
                // 埋点：支付成功（SLS）
                SlsTracker.trackPaySuccess(paymentBrand, "payment_card_cvv", status, message)
                paymentBtn.showSuccess()
                reportStatus(status)
            }

            "CLOSE", "CANCEL", "FAILED" -> {
                setStatusMessage(status)
                // 埋点：支付失败（含取消视为失败，SLS）
                SlsTracker.trackPayFail(
                    paymentBrand, "payment_card_cvv", status,
                    message, "payment_status"
                )
                showError(message)
            }
        }
    }

    /**
     * The isInitialized guard avoids an UninitializedPropertyAccessException when setUp returned
     * before the order info was read. The message is shown either way.
     */
    private fun showError(message: String) {
        // 恢复支付按钮状态，允许用户修改后重试
        if (this::orderInfoData.isInitialized) {
            paymentBtn.setPayAmount(orderInfoData.amount, orderInfoData.currency)
        }
        tvPaymentErrorHint.text = message
    }

}
