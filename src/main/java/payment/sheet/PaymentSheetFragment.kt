/*
 * The order sheet that PPPaymentActivity shows first. setUp reads the token and config from the
 * arguments, shows the loading view and asks getOrderInfo; OrderInfoCallback hands the order
 * to onOrderInfoLoaded, which renders it: the amount on the pay button, the merchant hint, the saved
 * cards (PaymentSheetSavedCardsState decides the header and how many show), the accepted card
 * brands, the alternative methods and, when the order lists one, the Google Pay button. One saved
 * card or one alternative method is selected at a time. Pay sends the selected saved card (or
 * opens the CVV sheet when the order asks for it), runs the Klarna session of a Klarna method, or
 * sends another method and opens the web page its answer carries. The payment.callback classes
 * report back through the members below; the close control finishes the activity with no result.
 */
package payment.sheet

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import api.ServiceHolder
import app.analytics.SlsTracker
import app.environment.KlarnaPaymentCallbackHandler
import app.environment.KlarnaPendingContext
import app.environment.KlarnaReturnUrlHandler
import app.environment.KlarnaState
import app.environmentmap.GooglePayPayment
import app.profiling.FingerprintSessionBinder
import app.theme.ViewStyler
import app.ui.DialogBuilder
import com.google.android.gms.wallet.button.PayButton
import com.google.gson.Gson
import com.soltelio.payment.PaymentConfig
import com.soltelio.payment.R
import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.ApmPayment
import com.soltelio.payment.data.model.BillingAddress
import com.soltelio.payment.data.model.CardInfo
import com.soltelio.payment.data.model.CardInfoWrapper
import com.soltelio.payment.data.model.CardUnbindParam
import com.soltelio.payment.data.model.CipherCardInfo
import com.soltelio.payment.data.model.CipherTextInfo
import com.soltelio.payment.data.model.Customer
import com.soltelio.payment.data.model.GetOrderInfoData
import com.soltelio.payment.data.model.GooglePayInfo
import com.soltelio.payment.data.model.KlarnaPaymentMethod
import com.soltelio.payment.data.model.KlarnaPaymentParam
import com.soltelio.payment.data.model.KlarnaSessionRequest
import com.soltelio.payment.data.model.PayResponseData
import com.soltelio.payment.data.model.PaymentMethod
import com.soltelio.payment.data.model.PaymentParam
import com.soltelio.payment.theme.ThemeManager
import com.soltelio.payment.ui.PPPaymentActivity
import com.soltelio.payment.ui.widget.CommonButton
import kotlinx.coroutines.CoroutineScope
import payment.callback.OrderInfoCallback
import payment.callback.KlarnaPaymentCallback
import payment.callback.KlarnaSessionCallback
import payment.callback.SheetPaymentCallback
import payment.callback.PaymentPresenter
import payment.callback.QueryPaymentResultCallback
import payment.callback.SheetUnbindCardCallback
import payment.util.CardUtils
import payment.util.DeviceInfoUtils
import payment.util.RsaOaepEncryptUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sheet.PaymentCardCvvFragment

/**
 * setUp puts adapters on RecyclerViews that bindViews looks up, so bindViews has to run first. The
 * fragment is itself the click listener for the four controls wired in bindViews.
 */
class PaymentSheetFragment : BaseSheetFragment(R.layout.fragment_payment_sheet), View.OnClickListener {
    lateinit var token: String
    lateinit var config: PaymentConfig
    lateinit var presenter: PaymentPresenter
    /**
     * Assigned only in onOrderInfoLoaded. Any read before that throws
     * UninitializedPropertyAccessException, so onClick and restorePayButton test
     * ::orderInfoData.isInitialized first.
     */
    lateinit var orderInfoData: GetOrderInfoData

    /**
     * These views are public so the payment.callback classes can reach them through
     * presenter.view. OrderInfoCallback hides paymentSheetLoading, and SheetPaymentCallback
     * redraws paymentBtn when the 3DS sheet cannot be shown.
     */
    lateinit var paymentBtn: CommonButton
    lateinit var tvPaymentErrorHint: TextView
    lateinit var paymentSheetLoading: View
    lateinit var klarnaContainer: ViewGroup
    private lateinit var tvPaymentHint: TextView
    private lateinit var tvSavedCards: TextView
    private lateinit var tvViewMore: TextView
    private lateinit var paymentCardRv: RecyclerView
    private lateinit var cardTypeRv: RecyclerView
    private lateinit var paymentMethodRv: RecyclerView
    private lateinit var googlePayButton: PayButton

    /**
     * Null until setUp creates it. SheetUnbindCardCallback removes a deleted card from its items
     * directly and then calls renderPaymentSheet.
     */
    var cardAdapter: CardListAdapter? = null
    private var cardTypeAdapter: CardTypeAdapter? = null
    private var methodAdapter: PaymentMethodAdapter? = null
    private var googlePayPayment: GooglePayPayment? = null

    /** At most one of the two is set; -1 means nothing is selected in that list. */
    var selectedCardIndex = -1
    /**
     * Both index the adapters' current rows, not the order's full lists. Card rows are cut to the
     * visible count, and method rows leave out Google Pay.
     */
    var selectedApmIndex = -1
    /**
     * Sent as the source of every event tracked here, and as the source of the 3DS sheet that
     * SheetPaymentCallback opens.
     */
    val currentPageKey = "payment_sheet_main"
    /** The brand or method of the payment last sent, for tracking and the 3DS sheet. */
    var currentBrand: String? = null

    /**
     * While active, it is also stored as KlarnaReturnUrlHandler.pendingContext, and clearKlarna
     * and onDestroyView unbind it there. resetKlarnaSession keeps the object but empties its ids.
     */
    var klarnaSession: KlarnaPendingContext? = null
    /**
     * Cleared by clearKlarna, by resetKlarnaSession, and by resetPaymentState when clearAuthorized
     * is true; nothing in this class sets it to true.
     */
    var klarnaAuthorized = false
    var klarnaFallbackUsed = false
    /**
     * Set to true by resetKlarnaSession. clearKlarna is the only place here that sets it and
     * klarnaFallbackUsed back to false.
     */
    var klarnaFallbackPending = false
    /**
     * True from startKlarnaSession until clearKlarna or resetKlarnaSession clears it.
     */
    var klarnaSessionCreating = false
    /**
     * Detached and dropped together in clearKlarna and in resetKlarnaSession.
     */
    internal var klarnaCallbackHandler: KlarnaPaymentCallbackHandler? = null

    override fun bindViews(view: View) {
        paymentBtn = view.findViewById(R.id.paymentBtn)
        tvPaymentErrorHint = view.findViewById(R.id.tvPaymentErrorHint)
        paymentSheetLoading = view.findViewById(R.id.paymentSheetLoading)
        klarnaContainer = view.findViewById(R.id.klarnaContainer)
        tvPaymentHint = view.findViewById(R.id.tvPaymentHint)
        tvSavedCards = view.findViewById(R.id.tvSavedCards)
        tvViewMore = view.findViewById(R.id.tvViewMore)
        paymentCardRv = view.findViewById(R.id.paymentCardRv)
        cardTypeRv = view.findViewById(R.id.cardTypeRv)
        paymentMethodRv = view.findViewById(R.id.paymentMethodRv)
        googlePayButton = view.findViewById(R.id.googlePayButton)

        // findViewById returns null for an ID the layout lacks, and setOnClickListener would then
        // throw a NullPointerException. All four IDs must therefore exist in
        // fragment_payment_sheet.
        for (id in listOf(R.id.ivClose, R.id.tvViewMore, R.id.tvAddCard, R.id.paymentBtn)) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
        // The typeface is applied only when ThemeManager reports a provider; otherwise the
        // layout's own fonts stay.
        if (ThemeManager.hasTypefaceProvider()) {
            ViewStyler.applyTypeface(view, ThemeManager.resolveTypeface())
        }
    }

    override fun setUp() {
        // A missing token becomes an empty string instead of failing here, and getOrderInfo is
        // still sent with it.
        token = arguments?.getString("arg_token") ?: ""
        // API 33 and later use the typed getParcelable, and older versions use the deprecated
        // overload. In either case a missing config falls back to a default PaymentConfig.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("arg_config", PaymentConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable("arg_config")
        } ?: PaymentConfig()
        // Created before any request is enqueued, because each callback below is constructed with
        // it.
        presenter = PaymentPresenter(this)
        // The launcher has to be registered before the fragment is started.
        googlePayPayment = GooglePayPayment(this, config.environment).apply { registerLauncher() }

        // Card rows report taps to onCardSelected and method rows to onApmSelected. A method row
        // whose item is not an ApmPayment throws ClassCastException at the cast.
        cardAdapter = CardListAdapter(this, requireContext(), R.layout.item_card).apply {
            onItemClickListener = { position, card -> onCardSelected(position, card) }
        }
        paymentCardRv.adapter = cardAdapter
        cardTypeAdapter = CardTypeAdapter(requireContext(), R.layout.item_card_type)
        cardTypeRv.adapter = cardTypeAdapter
        methodAdapter = PaymentMethodAdapter(this, requireContext(), R.layout.item_payment_method).apply {
            onItemClickListener = { position, method -> onApmSelected(position, method as ApmPayment) }
        }
        paymentMethodRv.adapter = methodAdapter

        // Stays visible until OrderInfoCallback hides it, which it does on success, on each failed
        // check and on network failure.
        paymentSheetLoading.visibility = View.VISIBLE
        // The start time is read when the call is enqueued, so the costTime the callback tracks
        // covers the whole round trip.
        @Suppress("UNCHECKED_CAST")
        (service().getOrderInfo(token) as Call<Any>)
            .enqueue(OrderInfoCallback(presenter, System.nanoTime()))

        // true: the 3DS page finished, so the final status is queried; false: the user left it.
        parentFragmentManager.setFragmentResultListener("result_3ds", viewLifecycleOwner) { _, bundle ->
            if (bundle.getBoolean("is_3ds")) {
                // These listeners are tied to viewLifecycleOwner, so they are removed with the
                // view. A finished 3DS page asks for the final status through
                // QueryPaymentResultCallback.
                queryPaymentResult()
            } else {
                // If the user left the 3DS page, only the amount label is restored; no query is
                // sent and no error is shown.
                paymentBtn.setPayAmount(orderInfoData.amount, orderInfoData.currency)
            }
        }
        // The web page reached a result URL, or the user closed it.
        parentFragmentManager.setFragmentResultListener("result_apm_h5", viewLifecycleOwner) { _, bundle ->
            if (bundle.getBoolean("apmH5CompletedByResultUrl")) {
                queryPaymentResult()
            } else {
                // The user closed the page. The Klarna authorization is kept, but didSubmitPayment
                // is cleared and the pay button is enabled again.
                resetPaymentState(clearAuthorized = false, resetBusy = true)
            }
        }
        // A sheet opened from here has completed the payment.
        parentFragmentManager.setFragmentResultListener("result_dismiss", viewLifecycleOwner) { _, _ ->
            dismissAllowingStateLoss()
        }
    }

    /**
     * Unbinds this fragment's session, which may be null, from KlarnaReturnUrlHandler before the
     * view is torn down.
     */
    override fun onDestroyView() {
        KlarnaReturnUrlHandler.unbind(klarnaSession)
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        // The card sheets are opened with the order, so until it is loaded their controls do nothing.
        if ((v?.id == R.id.tvViewMore || v?.id == R.id.tvAddCard) && !::orderInfoData.isInitialized) return
        when (v?.id) {
            // Finishes the host activity directly; no result intent is set here.
            R.id.ivClose -> activity?.finish()
            // The more-cards sheet gets the same token, config and order, plus a refresh listener
            // that refers back to this fragment.
            R.id.tvViewMore -> PaymentMoreCardFragment().apply {
                arguments = sheetArguments()
                refreshListener = OrderRefreshListener(this@PaymentSheetFragment)
            }.show(parentFragmentManager, "PaymentMoreCardFragment")
            R.id.tvAddCard -> AddCardFragment().apply {
                arguments = sheetArguments()
            }.show(parentFragmentManager, "AddCardFragment")
            R.id.paymentBtn -> pay()
        }
    }

    /**
     * Entry point for OrderInfoCallback. The order is stored first because renderPaymentSheet and
     * every later payment read it from the field.
     */
    fun onOrderInfoLoaded(data: GetOrderInfoData) {
        orderInfoData = data
        renderPaymentSheet()
    }

    /**
     * SheetUnbindCardCallback runs this again after a card is removed. Each run replaces the
     * adapters' items instead of appending to them.
     */
    fun renderPaymentSheet() {
        val data = orderInfoData
        paymentBtn.setPayAmount(data.amount, data.currency)
        // A null or empty merchantDesc hides the hint; otherwise the hint is the payment_hint
        // string, a space and the description.
        if (data.merchantDesc.isNullOrEmpty()) {
            tvPaymentHint.visibility = View.GONE
        } else {
            tvPaymentHint.text = getString(R.string.payment_hint) + " " + data.merchantDesc
        }
        val cards = data.cardInfo.orEmpty()
        // The inline header and the view-more header never show together, because the two count
        // ranges in savedCardsState do not overlap.
        val state = savedCardsState(cards.size)
        tvSavedCards.visibility = if (state.showInlineHeader) View.VISIBLE else View.GONE
        tvViewMore.visibility = if (state.showViewMoreHeader) View.VISIBLE else View.GONE
        // The selection follows the chosen card's token; it is cleared when that card is gone.
        val selectedToken = cardAdapter?.getItem(selectedCardIndex)?.token
        // The selected token is read from the old rows before setItems replaces them. Example: the
        // chosen card was row 1 with token B. If B is now row 0, the index becomes 0; if B is gone
        // or past the visible count, it becomes -1.
        val visibleCards = cards.take(state.visibleCardCount)
        selectedCardIndex = if (selectedToken == null) -1 else visibleCards.indexOfFirst { it.token == selectedToken }
        cardAdapter?.setItems(visibleCards)
        // cardTypes is passed as it is, possibly null, when the order has no card payments.
        cardTypeAdapter?.setItems(data.cardPayments?.cardTypes)
        // Google Pay has a button of its own rather than a row.
        val methods = data.apmPayments.orEmpty()
        // Google Pay rows are dropped here, so selectedApmIndex counts only the remaining methods.
        // The first GooglePay entry drives the separate button instead.
        methodAdapter?.setItems(methods.filter { it.payMethod != "GooglePay" })
        val googlePay = methods.firstOrNull { it.payMethod == "GooglePay" }
        if (googlePay == null) {
            googlePayButton.visibility = View.GONE
        } else {
            // A token from the Google Pay button goes to payWithGooglePay together with this
            // entry, and setup errors go to showError.
            googlePayPayment?.setup(googlePayButton, data, { payWithGooglePay(googlePay, it) }, ::showError)
        }
    }

    private fun onCardSelected(position: Int, card: CardInfo) {
        // Klarna state is cleared only when a method was selected before, since a card tap never
        // starts a session.
        if (selectedApmIndex != -1) clearKlarna()
        selectedCardIndex = position
        selectedApmIndex = -1
        SlsTracker.trackPayMethodSelect("card", card.paymentBrand, currentPageKey)
        redrawSelection()
        // With selectedApmIndex now -1, restorePayButton shows the order amount instead of the
        // Klarna label.
        updatePayButton(true)
    }

    private fun onApmSelected(position: Int, method: ApmPayment) {
        // Tapping the selected method again returns early, so an open Klarna session is not torn
        // down and created again.
        if (position == selectedApmIndex) return
        // Any previous session is dropped, even when the old method was not Klarna.
        clearKlarna()
        selectedApmIndex = position
        selectedCardIndex = -1
        SlsTracker.trackPayMethodSelect("apm", method.payMethod, currentPageKey)
        redrawSelection()
        // Klarna disables the pay button while the session is created; any other method enables it
        // at once.
        if (method.payMethod == "Klarna") startKlarnaSession(method) else updatePayButton(true)
    }

    private fun redrawSelection() {
        cardAdapter?.notifyDataSetChanged()
        methodAdapter?.notifyDataSetChanged()
    }

    private fun pay() {
        // Clears the last error before the new attempt.
        tvPaymentErrorHint.text = ""
        // The card is checked first. The selection handlers set the other index to -1, so normally
        // only one is found; with neither, a toast asks for a method.
        val card = cardAdapter?.getItem(selectedCardIndex)
        val method = methodAdapter?.getItem(selectedApmIndex) as ApmPayment?
        when {
            card != null -> payWithCard(card)
            method?.payMethod == "Klarna" -> payWithKlarna(method)
            method != null -> payWithApm(method)
            else -> Toast.makeText(requireContext(), "Please choose a payment method", Toast.LENGTH_LONG).show()
        }
    }

    /** The CVV rule of PaymentMoreCardFragment.onClick decides between the CVV sheet and paying here. */
    private fun payWithCard(card: CardInfo) {
        // && binds tighter than ||. Example: a CardOnFile card with cofCheckCvv "Always" opens the
        // CVV sheet, and so does any other card when ignoreShowCvv is false. When ignoreShowCvv is
        // null or true, such a card is paid here without a CVV.
        val isCoF = card.bizType == "CardOnFile"
        if (isCoF && orderInfoData.cofCheckCvv == "Always" || !isCoF && orderInfoData.ignoreShowCvv == false) {
            PaymentCardCvvFragment().apply {
                arguments = sheetArguments().apply { putParcelable("card_info", card) }
            }.show(parentFragmentManager, "PaymentCardCvvFragment")
            return
        }
        // Loading starts before the key check. On the missing-key path, showError restores the
        // label through restorePayButton.
        paymentBtn.showLoading()
        currentBrand = card.paymentBrand
        val key = orderInfoData.cashierEncryptedKey
        // Without the cashier key nothing is sent: the failure is tracked as a local precheck and
        // shown.
        if (key.isNullOrBlank()) {
            SlsTracker.trackPayFail(currentBrand, currentPageKey, "missing_encrypted_key", getString(R.string.payment_data_unavailable), "local_precheck")
            showError(getString(R.string.payment_data_unavailable))
            return
        }
        // The card fields are serialized to JSON inside CardInfoWrapper and encrypted with
        // RSA-OAEP under the order's key. The key version is sent beside the ciphertext.
        val cardJson = Gson().toJson(CardInfoWrapper(CipherCardInfo(
            cardToken = card.token,
            cardBrand = card.paymentBrand,
            cardNumber = card.number,
            cardExpireMonth = card.expireMonth,
            cardExpireYear = card.expireYear
        )))
        val cipherTextInfo = CipherTextInfo(orderInfoData.cashierEncryptedKeyVersion, RsaOaepEncryptUtil.encryptWithRsaOaep(cardJson, key))
        SlsTracker.trackPaySubmit(currentBrand, currentPageKey)
        // The request is built inside the block, which receives the fingerprint session id that
        // paymentParam puts into the device data.
        FingerprintSessionBinder.withFingerprintSession(this, config.environment) { sessionId ->
            val address = card.billingAddress
            // The holder names come from the saved card but the phone comes from the order. The
            // billing address keeps only city, postcode and state.
            val param = paymentParam(PaymentMethod(card.paymentBrand), sessionId).copy(
                billingAddress = BillingAddress(city = address?.city, postcode = address?.postcode, state = address?.state),
                cipherTextInfo = cipherTextInfo,
                customer = Customer(firstName = card.holderFirstName, lastName = card.holderLastName, phone = orderInfoData.phone)
            )
            @Suppress("UNCHECKED_CAST")
            (service().submitPayment(param) as Call<Any>).enqueue(SheetPaymentCallback(presenter, System.nanoTime()))
        }
    }

    /**
     * Google Pay involves no CVV or encryption here. The wallet token goes in GooglePayInfo, and
     * the device data carries no fingerprint session.
     */
    private fun payWithGooglePay(method: ApmPayment, googleToken: String) {
        currentBrand = method.payMethod
        paymentBtn.showLoading()
        SlsTracker.trackPaySubmit(currentBrand, currentPageKey)
        val param = paymentParam(PaymentMethod(method.type, googlePay = GooglePayInfo(googleEncryptToken = googleToken)), null)
        @Suppress("UNCHECKED_CAST")
        (service().submitPayment(param) as Call<Any>).enqueue(SheetPaymentCallback(presenter, System.nanoTime()))
    }

    /** Another alternative method: its answer carries the web page to open, or a final status. */
    private fun payWithApm(method: ApmPayment) {
        // Unlike card payments, this uses an inline callback, so no trackPaymentEvent is sent for
        // its failures.
        currentBrand = method.payMethod
        paymentBtn.showLoading()
        SlsTracker.trackPaySubmit(currentBrand, currentPageKey)
        service().submitPayment(paymentParam(PaymentMethod(method.type), null))
            .enqueue(object : Callback<ApiResponse<PayResponseData>> {
                override fun onResponse(call: Call<ApiResponse<PayResponseData>>, response: Response<ApiResponse<PayResponseData>>) {
                    // data is null when there is no body, when the code is not 200, or when the
                    // body has no data. Each case shows the body's msg, or else the HTTP message.
                    val data = response.body()?.takeIf { it.code == 200 }?.data
                    if (data == null) {
                        showError(response.body()?.msg ?: response.message())
                    } else if (!openRedirectPage(data, data.description.orEmpty(), null)) {
                        onPaymentStatus(this@PaymentSheetFragment, data.status.orEmpty(), data.description.orEmpty())
                    }
                }

                override fun onFailure(call: Call<ApiResponse<PayResponseData>>, t: Throwable) {
                    showError(t.message.toString())
                }
            })
    }

    private fun startKlarnaSession(method: ApmPayment) {
        // Each session gets a fresh random requestId, which payWithKlarna replaces again at
        // submission. An unbuilt return URL becomes an empty string.
        val session = KlarnaPendingContext(
            requestId = CardUtils.generateRandomString(),
            paymentToken = token,
            accessToken = orderInfoData.accessToken.orEmpty(),
            channelCode = method.channelCode.orEmpty(),
            appReturnUrl = KlarnaReturnUrlHandler.buildReturnUrl(config.paymentCallbackUrlScheme).orEmpty()
        )
        klarnaSession = session
        // The handler's shared pending context and callback are set together under its lock. Other
        // code that takes the same lock sees both or neither.
        synchronized(KlarnaReturnUrlHandler.lock) {
            KlarnaReturnUrlHandler.pendingContext = session
            KlarnaReturnUrlHandler.callback = { trackEventDefault("klarna_return_to_app") }
        }
        // The button stays disabled while the session is created; resetKlarnaSession and
        // clearKlarna clear the flag.
        klarnaSessionCreating = true
        updatePayButton(false)
        trackEventDefault("klarna_session_create_start")
        // The request object only gathers the fields, which are then passed to getKlarnaSession
        // one by one.
        val request = KlarnaSessionRequest(token, session.channelCode, orderInfoData.tradeCountry.orEmpty(), session.appReturnUrl)
        @Suppress("UNCHECKED_CAST")
        (service().getKlarnaSession(request.token, request.channelCode, request.tradeCountry, request.appReturnUrl) as Call<Any>)
            .enqueue(KlarnaSessionCallback(presenter, System.nanoTime()))
    }

    private fun payWithKlarna(method: ApmPayment) {
        // With no session, because none was started or clearKlarna dropped it, the tap does
        // nothing and no loading is shown.
        val session = klarnaSession ?: return
        // didSubmitPayment stays true until resetPaymentState runs with resetBusy.
        session.didSubmitPayment = true
        session.requestId = CardUtils.generateRandomString()
        currentBrand = "Klarna"
        paymentBtn.showLoading()
        SlsTracker.trackPaySubmit(currentBrand, currentPageKey)
        val body = KlarnaPaymentParam(
            language = "en",
            channelCode = session.channelCode,
            device = DeviceInfoUtils.buildDevice(requireContext(), null),
            localTransactionTime = DeviceInfoUtils.currentTimestamp(),
            paymentMethod = KlarnaPaymentMethod(
                type = method.type ?: "Klarna",
                cashierApmChannelCode = session.channelCode,
                klarnaSessionId = session.sessionId,
                klarnaClientToken = session.clientToken
            ),
            requestId = session.requestId,
            token = token,
            tradeCountry = orderInfoData.tradeCountry.orEmpty()
        ).toBody()
        // The param is turned into a body by toBody and sent through submitPaymentMap, not
        // submitPayment.
        @Suppress("UNCHECKED_CAST")
        (service().submitPaymentMap(body) as Call<Any?>).enqueue(KlarnaPaymentCallback(presenter, System.nanoTime()))
    }

    /** Drops the Klarna session when another method is chosen. */
    private fun clearKlarna() {
        // Unbinding comes before klarnaSession is set to null, so the handler is given the old
        // session.
        KlarnaReturnUrlHandler.unbind(klarnaSession)
        klarnaCallbackHandler?.detachView()
        klarnaCallbackHandler = null
        klarnaSession = null
        klarnaSessionCreating = false
        klarnaFallbackPending = false
        klarnaFallbackUsed = false
        klarnaAuthorized = false
        // The container is only hidden; the old payment view stays in it until
        // prepareKlarnaContainer removes it.
        klarnaContainer.visibility = View.GONE
    }

    /** Empties the container for a new Klarna payment view and shows it. */
    fun prepareKlarnaContainer() {
        klarnaContainer.removeAllViews()
        klarnaContainer.visibility = View.VISIBLE
    }

    /**
     * The session could not be used: its ids are cleared, so paying falls back to the web page
     * (KlarnaPaymentCallback), and the pay button is enabled for that.
     */
    fun resetKlarnaSession() {
        // Unlike clearKlarna, this keeps the session object, so payWithKlarna can still submit
        // with it after its ids are emptied.
        klarnaSessionCreating = false
        klarnaFallbackPending = true
        klarnaAuthorized = false
        klarnaCallbackHandler?.detachView()
        klarnaCallbackHandler = null
        klarnaContainer.visibility = View.GONE
        klarnaSession?.apply {
            sessionId = ""
            clientToken = ""
            state = KlarnaState.FAILED
        }
        updatePayButton(true)
    }

    fun onKlarnaSessionFailed(message: String) {
        trackEventDefault("klarna_session_create_fail", message)
        resetKlarnaSession()
    }

    /**
     * Example: a failure while the state is INITIALIZED keeps klarnaAuthorized, and any other
     * state clears it. Either way the button is enabled again and the generic Klarna error is
     * shown.
     */
    fun onKlarnaAuthorizationFailed(session: KlarnaPendingContext, state: KlarnaState, eventName: String) {
        session.state = state
        trackEventDefault(eventName)
        resetPaymentState(clearAuthorized = state != KlarnaState.INITIALIZED, resetBusy = true)
        showError(getString(R.string.klarna_payment_failed))
    }

    fun onKlarnaPaymentFailed(message: String) {
        klarnaSession?.state = KlarnaState.FAILED
        trackEventDefault("klarna_payment_submit_fail", message)
        resetPaymentState(clearAuthorized = false, resetBusy = true)
        // A blank message falls back to the klarna_payment_failed string.
        showError(message.ifBlank { getString(R.string.klarna_payment_failed) })
    }

    fun onKlarnaSubmitFailed(message: String) {
        klarnaSession?.state = KlarnaState.FAILED
        trackEventDefault("klarna_native_continue_fail", message)
        // The submit path also forgets the authorization, whereas onKlarnaPaymentFailed keeps it.
        resetPaymentState(clearAuthorized = true, resetBusy = true)
        showError(message.ifBlank { getString(R.string.klarna_payment_failed) })
    }

    /** clearAuthorized forgets the Klarna authorization; resetBusy lets the user pay again. */
    fun resetPaymentState(clearAuthorized: Boolean, resetBusy: Boolean) {
        // With both flags false, nothing changes.
        if (clearAuthorized) klarnaAuthorized = false
        if (resetBusy) {
            klarnaSession?.didSubmitPayment = false
            // updatePayButton also redraws the label, either the Klarna text or the amount.
            updatePayButton(true)
        }
    }

    /** Opens the answer's web page in ApmH5Fragment; false when it carries none or cannot show. */
    fun openRedirectPage(data: PayResponseData, message: String, fallbackReason: String?): Boolean {
        // redirectUrl is preferred over transferPageUrl, and null or blank entries are skipped.
        val url = listOf(data.redirectUrl, data.transferPageUrl).firstOrNull { !it.isNullOrBlank() }
        // DialogFragment.show commits a transaction, which throws once state is saved. So nothing
        // is shown then, and false lets the caller handle the status instead.
        if (url == null || parentFragmentManager.isStateSaved) return false
        // Only callers that give a fallback reason track an event, with the reason as its name and
        // the message as its text.
        fallbackReason?.let { trackEventDefault(it, message) }
        ApmH5Fragment().apply {
            arguments = Bundle().apply { putString("apmH5Url", url) }
        }.show(parentFragmentManager, "ApmH5Fragment")
        return true
    }

    /** Redraws the label for the selected method and enables or disables the pay button. */
    fun updatePayButton(enabled: Boolean) {
        restorePayButton()
        paymentBtn.isEnabled = enabled
    }

    fun showError(message: String) {
        restorePayButton()
        tvPaymentErrorHint.text = message
    }

    private fun restorePayButton() {
        // Before the order loads there is no amount to show, so the label is left untouched.
        if (!::orderInfoData.isInitialized) return
        if ((methodAdapter?.getItem(selectedApmIndex) as ApmPayment?)?.payMethod == "Klarna") {
            // The Klarna label is fixed English text, not a string resource.
            paymentBtn.setKlarnaPayment("Pay with Klarna")
        } else {
            paymentBtn.setPayAmount(orderInfoData.amount, orderInfoData.currency)
        }
    }

    fun trackEvent(name: String) {
        // Only the source goes with this event, not the payment method.
        SlsTracker.trackEvent(name, mapOf("source" to currentPageKey))
    }

    fun trackEventDefault(name: String, message: String? = null) {
        // The linked map keeps the order paymentMethod, source, message. A null currentBrand
        // becomes an empty string, and a null or blank message is left out.
        SlsTracker.trackEvent(name, linkedMapOf<String, Any?>("paymentMethod" to currentBrand.orEmpty(), "source" to currentPageKey).apply {
            if (!message.isNullOrBlank()) put("message", message)
        })
    }

    /** On confirm the card goes out in unbindCard; SheetUnbindCardCallback removes it on SUCCESS. */
    fun showDeleteCardDialog(position: Int) {
        val dialog = DialogBuilder(requireContext())
            .apply { layoutResId = R.layout.dialog_del_card }
            .setWidthPercent()
            .create()
        dialog.findViewById(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById(R.id.btn_confirm).setOnClickListener {
            // The position is captured when the dialog is shown. The callback later uses it as
            // posId to remove the same row.
            val param = CardUnbindParam(token, cardAdapter?.getItem(position)?.token, position)
            // The selection is cleared before the request, so it cannot point at a row whose index
            // shifts when the card is removed.
            selectedCardIndex = -1
            @Suppress("UNCHECKED_CAST")
            (service().unbindCard(param) as Call<Any>).enqueue(SheetUnbindCardCallback(presenter, System.nanoTime(), param))
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun queryPaymentResult() {
        // The result is queried with language "en", the same language every request in this class
        // sets.
        @Suppress("UNCHECKED_CAST")
        (service().queryPaymentResult(token, "en") as Call<Any>)
            .enqueue(QueryPaymentResultCallback(presenter, System.nanoTime()))
    }

    /**
     * Uses the same keys that setUp reads, plus the order. It reads orderInfoData, so it may only
     * be called after the order has loaded.
     */
    private fun sheetArguments() = Bundle().apply {
        putString("arg_token", token)
        putParcelable("arg_config", config)
        putParcelable("orderInfoData", orderInfoData)
    }

    /**
     * Every call draws a new random requestId. tradeCountry is passed as the order has it,
     * possibly null.
     */
    private fun paymentParam(method: PaymentMethod, sessionId: String?) = PaymentParam(
        language = "en",
        browserInfo = DeviceInfoUtils.buildBrowserInfo(),
        device = DeviceInfoUtils.buildDevice(requireContext(), sessionId),
        localTransactionTime = DeviceInfoUtils.currentTimestamp(),
        paymentMethod = method,
        requestId = CardUtils.generateRandomString(),
        token = token,
        tradeCountry = orderInfoData.tradeCountry
    )

    /**
     * Throws if no service is set on ServiceHolder. CheckoutExample sets sharedService before
     * PPPaymentActivity is built.
     */
    private fun service() = ServiceHolder.sharedService
        ?: throw IllegalStateException("请先调用 PaymentApiServiceProvider.init")

    companion object {
        /** Saved cards shown on the sheet itself; the rest are behind "view more". */
        private const val MAX_INLINE_CARDS = 2

        // Examples: 0 cards gives no header and none shown. 2 cards give the inline header and
        // both shown. 5 cards give the view-more header and 2 shown.
        fun savedCardsState(cardCount: Int) = PaymentSheetSavedCardsState(
            cardCount in 1..MAX_INLINE_CARDS,
            cardCount > MAX_INLINE_CARDS,
            minOf(cardCount, MAX_INLINE_CARDS)
        )

        /** SUCCESS and PROCESSING complete the payment; CLOSE, CANCEL and FAILED show the message. */
        fun onPaymentStatus(sheet: PaymentSheetFragment, status: String, description: String) {
            // Any other status, including an empty one, matches neither branch and does nothing
            // here.
            when (status) {
                "SUCCESS", "PROCESSING" -> {
                    SlsTracker.trackPaySuccess(sheet.currentBrand, sheet.currentPageKey, status, description)
                    sheet.paymentBtn.showSuccess()
                    sheet.reportStatus(status)
                }
                "CLOSE", "CANCEL", "FAILED" -> {
                    // The status message is set before showError writes the description into the
                    // error hint.
                    sheet.setStatusMessage(status)
                    SlsTracker.trackPayFail(sheet.currentBrand, sheet.currentPageKey, status, description, "payment_status")
                    sheet.showError(description)
                }
            }
        }

        // Static form for callers that hold only a reference to the sheet.
        fun trackEventDefault(sheet: PaymentSheetFragment, name: String, message: String? = null) {
            sheet.trackEventDefault(name, message)
        }

        /** The block PPPaymentActivity launches after a completed payment. */
        fun finishAfterShortDelay(activity: PPPaymentActivity): suspend CoroutineScope.() -> Unit = {
            delayedFinish(activity)
        }
    }
}
