/*
 * Shows the saved cards from the order data passed in the arguments, lets the user pick one, and
 * either opens a CVV sheet or submits the payment itself. The card fields are serialized with Gson
 * and encrypted with the order's RSA-OAEP key. The request is sent only once a fingerprint session
 * id is available. Replies come back through the PaymentListener overrides: a 3DS redirect hands
 * off to ThreeDsLauncher, and the payment status decides between success and an error hint. The
 * fields selectedIndex, paymentBrand and orderInfoData carry state between selection, submit and
 * result handling. bindViews must run before setUp, because setUp writes to the views it binds.
 */
package payment.sheet

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.analytics.SlsTracker
import app.callback.PaymentListener
import app.profiling.FingerprintSessionBinder
import app.theme.ViewStyler
import app.ui.DialogBuilder
import api.ServiceHolder
import com.google.gson.Gson
import com.soltelio.payment.PaymentConfig
import com.soltelio.payment.R
import com.soltelio.payment.data.model.BillingAddress
import com.soltelio.payment.data.model.CardInfo
import com.soltelio.payment.data.model.CardInfoWrapper
import com.soltelio.payment.data.model.CardUnbindParam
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
import payment.util.CardUtils
import payment.util.DeviceInfoUtils
import payment.util.RsaOaepEncryptUtil
import payment.callback.CardTracker
import payment.callback.PaymentCallback
import payment.callback.QueryPaymentCallback
import payment.callback.UnbindCardCallback
import sheet.PaymentCardCvvFragment

class PaymentMoreCardFragment : BaseSheetFragment(R.layout.fragment_payment_more_card),
    PaymentListener, View.OnClickListener {
    /**
     * Comes from "arg_token" and is empty when missing. It is used as the payment token, the
     * result-query token and the unbind tradeId.
     */
    private lateinit var token: String
    private lateinit var config: PaymentConfig
    var refreshListener: OrderRefreshListener? = null

    private lateinit var backButton: ImageView
    private lateinit var paymentButton: CommonButton

    private lateinit var errorHintView: TextView
    private lateinit var paymentHintView: TextView

    private lateinit var cardRecyclerView: RecyclerView
    private var cardAdapter: CardAdapter? = null
    private lateinit var cardInfoList: List<CardInfo>

    /**
     * A value of -1 means no card is chosen, and onClick refuses to pay in that state.
     */
    var selectedIndex: Int = -1 // 当前选中的卡片 index
    /**
     * Set when a payment is submitted and reused for success, failure and 3DS tracking, so it
     * names the card that was actually paid with.
     */
    private var paymentBrand: String? = null

    private lateinit var orderInfoData: GetOrderInfoData

    /**
     * Stops repeated selection tracking for the same card. The key includes the row position, so
     * it is cleared after an unbind shifts the rows.
     */
    private var lastCardKey: String? = null

    /**
     * Built around this fragment as its PaymentListener and handed to every network callback.
     */
    private lateinit var presenter: CardTracker

    override fun bindViews(view: View) {
        backButton = view.findViewById(R.id.ivBack)
        cardRecyclerView = view.findViewById(R.id.paymentCardRv)
        paymentButton = view.findViewById(R.id.paymentBtn)
        paymentHintView = view.findViewById(R.id.tvPaymentHint)
        errorHintView = view.findViewById(R.id.tvPaymentErrorHint)

        backButton.setOnClickListener(this)
        paymentButton.setOnClickListener(this)

        // 应用自定义字体
        if (ThemeManager.hasTypefaceProvider()) {
            ViewStyler.applyTypeface(
                view,
                ThemeManager.resolveTypeface()
            )
        }
    }

    override fun setUp() {
        presenter = CardTracker(this)

        token = arguments?.getString("arg_token") ?: ""
        // API 33 and above use the typed getParcelable, and older releases the deprecated one. A
        // missing config falls back to a default PaymentConfig.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("arg_config", PaymentConfig::class.java)
                ?: PaymentConfig()
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable("arg_config") ?: PaymentConfig()
        }

        // Without order data the sheet dismisses and setUp returns early. setupCardList and the
        // 3DS listener then never run and orderInfoData stays uninitialized.
        orderInfoData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("orderInfoData", GetOrderInfoData::class.java) ?: run {
                dismissAllowingStateLoss()
                return
            }
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable("orderInfoData") ?: run {
                dismissAllowingStateLoss()
                return
            }
        }

        setupCardList()

        if (orderInfoData.merchantDesc.isNullOrEmpty()) {
            paymentHintView.visibility = View.GONE
        } else {
            // The text is the localized hint, a single space, then the merchant description.
            paymentHintView.text = getString(R.string.payment_hint) + " " + orderInfoData.merchantDesc
        }

        // The listener is bound to the view lifecycle. is_3ds true queries the final result, and
        // false only restores the pay button label.
        childFragmentManager.setFragmentResultListener(
            "result_3ds",
            viewLifecycleOwner
        ) { _, bundle ->
            val is3ds = bundle.getBoolean("is_3ds")
            if (is3ds) {
                // 3DS 结束后查询支付结果
                val startTime = System.nanoTime()
                // Throws if the API service was never initialized, instead of showing an error
                // hint.
                val service = ServiceHolder.sharedService
                    ?: throw IllegalStateException("请先调用 PaymentApiServiceProvider.init")
                service.queryPaymentResult(token, "en")
                    .enqueue(QueryPaymentCallback(presenter, startTime))
            } else {
                paymentButton.setPayAmount(orderInfoData.amount, orderInfoData.currency)
            }
        }
        paymentButton.setPayAmount(orderInfoData.amount, orderInfoData.currency)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> dismiss()
            R.id.paymentBtn -> {
                if (selectedIndex == -1) {
                    Toast.makeText(requireContext(), "Please choose a payment method", Toast.LENGTH_LONG).show()
                    return
                }
                // Card-on-file cards ask for the CVV only when cofCheckCvv is exactly "Always".
                // Other cards ask only when ignoreShowCvv is exactly false, so null skips it. For
                // example, a "CardOnFile" card with cofCheckCvv "Never" goes straight to
                // startPayment.
                val isCoF = cardAdapter?.getItem(selectedIndex)?.bizType == "CardOnFile"
                if (isCoF && orderInfoData.cofCheckCvv == "Always"
                    || !isCoF && orderInfoData.ignoreShowCvv == false
                ) {
                    val card = cardAdapter?.getItem(selectedIndex) ?: return
                    // The CVV sheet gets the same token, config, order and chosen card. This
                    // fragment submits nothing on this path.
                    PaymentCardCvvFragment().apply {
                        val bundle = Bundle().apply {
                            putString("arg_token", token)
                            putParcelable("arg_config", config)
                            putParcelable("orderInfoData", orderInfoData)
                            putParcelable("card_info", card)
                        }
                        arguments = bundle
                    }.show(parentFragmentManager, "PaymentCardCvvFragment")
                } else {
                    startPayment()
                }
            }
        }
    }

    private fun startPayment() {
        // Every later failure passes through showErrorHint, which swaps the loading state back to
        // the amount.
        paymentButton.showLoading()
        val key = orderInfoData.cashierEncryptedKey
        // Without an encryption key no request is sent. The failure is tracked as a local_precheck
        // error and shown as a hint.
        if (key.isNullOrBlank()) {
            val brand = cardAdapter?.getItem(selectedIndex)?.paymentBrand
            SlsTracker.trackPayFail(
                paymentMethod = brand,
                source = "payment_more_card",
                stage = "local_precheck",
                status = "missing_encrypted_key",
                message = getString(R.string.payment_data_unavailable)
            )
            showErrorHint(getString(R.string.payment_data_unavailable))
            return
        }

        val cardInfo = cardAdapter?.getItem(selectedIndex)
        // Only city, postcode and state are copied from the card's billing address.
        val billingAddress = BillingAddress(
            city = cardInfo?.billingAddress?.city,
            postcode = cardInfo?.billingAddress?.postcode,
            state = cardInfo?.billingAddress?.state
        )

        // The card fields are wrapped, turned into JSON and encrypted with the order's key. The
        // key version is sent next to the ciphertext in CipherTextInfo.
        val cardInfoWrapper = CardInfoWrapper(
            cardInfo = CipherCardInfo(
                cardToken = cardInfo?.token,
                cardBrand = cardInfo?.paymentBrand,
                cardNumber = cardInfo?.number,
                cardExpireMonth = cardInfo?.expireMonth,
                cardExpireYear = cardInfo?.expireYear
            )
        )

        val cardInfoJson = Gson().toJson(cardInfoWrapper)
        val cipherTextInfo = CipherTextInfo(
            cashierEncryptedKeyVersion = orderInfoData.cashierEncryptedKeyVersion,
            encryptedPayload = RsaOaepEncryptUtil.encryptWithRsaOaep(cardInfoJson, key)
        )

        // The name comes from the card holder and the phone from the order.
        val customer = Customer(
            firstName = cardInfo?.holderFirstName,
            lastName = cardInfo?.holderLastName,
            phone = orderInfoData.phone
        )
        paymentBrand = cardInfo?.paymentBrand
        SlsTracker.trackPaySubmit(paymentBrand, "payment_more_card")
        // 静默采集指纹，采集完成后提交支付
        FingerprintSessionBinder.withFingerprintSession(this, config.environment) { sessionId ->
            val paymentParam = PaymentParam(
                language = "en",
                billingAddress = billingAddress,
                browserInfo = DeviceInfoUtils.buildBrowserInfo(),
                cipherTextInfo = cipherTextInfo,
                customer = customer,
                device = DeviceInfoUtils.buildDevice(requireContext(), sessionId),
                localTransactionTime = DeviceInfoUtils.currentTimestamp(),
                paymentMethod = PaymentMethod(cardInfo?.paymentBrand),
                requestId = CardUtils.generateRandomString(),
                token = token,
                tradeCountry = orderInfoData.tradeCountry
            )
            // The parameters are built inside the fingerprint callback so the device block can
            // include sessionId. The start time is taken just before sending and passed to the
            // reply callback.
            val startTime = System.nanoTime()
            val service = ServiceHolder.sharedService
                ?: throw IllegalStateException("请先调用 PaymentApiServiceProvider.init")
            service.submitPayment(paymentParam).enqueue(PaymentCallback(presenter, startTime))
        }

    }

    override fun onPayResponse(response: PayResponseData) {
        // A redirect URL takes priority over any status in the same response. If the launcher does
        // not show, the button is restored and the status is not handled.
        if (!response.threeDRedirectUrl.isNullOrEmpty()) {
            val shown = ThreeDsLauncher.show(
                childFragmentManager,
                token,
                config,
                response.threeDRedirectUrl ?: "",
                "payment_more_card",
                paymentBrand
            )
            if (!shown) {
                paymentButton.setPayAmount(orderInfoData.amount, orderInfoData.currency)
            }
            return
        }
        // A null status becomes an empty string, which matches no branch in handlePaymentStatus.
        handlePaymentStatus(response.status ?: "", response.description ?: "")
    }

    override fun onPaymentResult(resp: PaymentResult) {
        handlePaymentStatus(resp.status ?: "", resp.description ?: "")
    }

    /**
     * SUCCESS and PROCESSING are both treated as success. Both report the status, signal
     * result_dismiss to the parent and close the sheet. CLOSE, CANCEL and FAILED show the
     * description as an error. Any other value does nothing.
     */
    private fun handlePaymentStatus(status: String, desc: String) {
        when (status) {
            // 支付成功
            "SUCCESS", "PROCESSING" -> {
                SlsTracker.trackPaySuccess(paymentBrand, "payment_more_card", status, desc)
                reportStatus(status)  // 支付成功回调
                paymentButton.showSuccess()
                // Close SDK when payment succeeds
                parentFragmentManager.setFragmentResult("result_dismiss", Bundle())
                dismiss()
            }

            // 支付取消或失败
            "CLOSE", "CANCEL", "FAILED" -> {
                setStatusMessage(status)  // 取消或失败回调
                SlsTracker.trackPayFail(paymentBrand, "payment_more_card", status, desc, "payment_status")
                showErrorHint(desc)
            }
        }
    }

    /**
     * onError, onStatus and onCancel all just show the message and restore the button.
     */
    override fun onError(msg: String) {
        showErrorHint(msg)
    }

    override fun onStatus(msg: String) {
        showErrorHint(msg)
    }

    override fun onCancel(msg: String) {
        showErrorHint(msg)
    }


    /**
     * The isInitialized check covers the early return in setUp, where the order data was never
     * assigned.
     */
    private fun showErrorHint(message: String) {
        if (this::orderInfoData.isInitialized) {
            paymentButton.setPayAmount(orderInfoData.amount, orderInfoData.currency)
        }
        errorHintView.text = message
    }

    /**
     * The listener is dropped on dismiss so a dismissed sheet no longer passes order updates on.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        refreshListener = null
    }

    private fun setupCardList() {
        // A null card list from the order becomes an empty list.
        cardInfoList = orderInfoData.cardInfo ?: emptyList()

        cardAdapter = CardAdapter(
            fragment = this,
            context = requireContext(),
            layoutRes = R.layout.item_card,
        )
        cardRecyclerView.adapter = cardAdapter

        /** 绘制当前用户的支付方式列表 */
        cardAdapter?.setItems(cardInfoList)

        /** 点击某个支付方式 */
        cardAdapter?.onItemClickListener = { position, item ->
            onCardSelected(
                position,
                item
            )
        }
    }

    /**
     * Position 2 with brand "VISA" gives the key "card:2:VISA:payment_more_card". Tapping the same
     * row again sends no second tracking event but still sets the index. notifyDataSetChanged then
     * redraws every row.
     */
    private fun onCardSelected(position: Int, card: CardInfo) {
        val key = "card:$position:${card.paymentBrand ?: ""}:payment_more_card"
        if (lastCardKey != key) {
            lastCardKey = key
            SlsTracker.trackPayMethodSelect(
                selectPayType = "card",
                paymentMethod = card.paymentBrand ?: "card",
                source = "payment_more_card"
            )
        }
        selectedIndex = position
        cardAdapter?.notifyDataSetChanged()
    }

    /**
     * On confirm, an unbind request is sent with the token as tradeId, the card token at index,
     * and the index itself. UnbindCardCallback receives that parameter object.
     */
    fun showDeleteDialog(index: Int) {
        val dialog = DialogBuilder(this@PaymentMoreCardFragment.requireContext())
            .apply { layoutResId = R.layout.dialog_del_card }
            .setWidthPercent()
            .apply { cancelOnTouchOutside = true }
            .create()

        dialog.findViewById(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById(R.id.btn_confirm).setOnClickListener {
            val unbindParam = CardUnbindParam(
                token = token,
                merchantUserToken = cardAdapter?.getItem(index)?.token,
                posId = index
            )
            val startTime = System.nanoTime()
            val service = ServiceHolder.sharedService
                ?: throw IllegalStateException("请先调用 PaymentApiServiceProvider.init")
            service.unbindCard(unbindParam)
                .enqueue(UnbindCardCallback(presenter, startTime, unbindParam))

            // The dialog closes right after the request is queued, without waiting for the reply.
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Only the message "SUCCESS" removes the card, and any other message is ignored.
     */
    override fun onErrorCode(msg: String, index: Int) {
        if (msg == "SUCCESS") {
            onUnbindSuccess(index)
        }
    }

    private fun onUnbindSuccess(index: Int) {
        lastCardKey = null
        // The adapter row is removed only when index is inside the list. notifyItemRangeChanged
        // rebinds the rows below, whose positions have shifted. With three cards and index 0, it
        // rebinds positions 0 and 1.
        cardAdapter?.let {
            if (index in 0 until it.items.size) {
                it.items.removeAt(index)
                it.notifyItemRemoved(index)
                it.notifyItemRangeChanged(index, it.items.size - index)
                // The selection stays on the chosen card, or is cleared when that card was removed.
                if (index == selectedIndex) selectedIndex = -1 else if (index < selectedIndex) selectedIndex--
            }
        }

        // The order data is kept in step with the adapter and passed to the refresh listener. When
        // no cards remain, the sheet closes.
        orderInfoData.cardInfo?.removeAt(index)
        refreshListener?.onRefreshOrderData(orderInfoData)
        if (orderInfoData.cardInfo?.size == 0) {
            dismiss()
        }
    }

    companion object {
        private var requestCounter = 0
    }
}
