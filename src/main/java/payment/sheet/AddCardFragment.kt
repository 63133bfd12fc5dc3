/*
 * Shows a bottom-sheet form where a new card, an optional billing address, an email and a phone
 * number are entered, and then submits a card payment. setUp reads the token, config and order
 * data from the arguments. It decides from the order flags which sections are visible, and
 * registers listeners for the country, province, phone-code and 3DS results that other sheets send
 * back. The pay button runs the checks in a fixed order and then asks for the card BIN
 * asynchronously. submitPayment needs cardBinData to be assigned first; it encrypts the card
 * details and submits them, and onPaymentResult and showError update the button and the error
 * text.
 */
package payment.sheet

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import api.ServiceHolder
import app.analytics.SlsTracker
import app.profiling.FingerprintSessionBinder
import app.theme.ViewStyler
import com.soltelio.payment.PaymentConfig
import com.soltelio.payment.R
import payment.callback.AddCardPaymentCallback
import payment.callback.AddCardTracker
import payment.callback.CardBinCallback
import payment.callback.PaymentResultCallback
import com.soltelio.payment.data.model.BillingAddress
import com.soltelio.payment.data.model.CardBin
import com.soltelio.payment.data.model.CardBinData
import com.soltelio.payment.data.model.CardInfoWrapper
import com.soltelio.payment.data.model.CipherCardInfo
import com.soltelio.payment.data.model.CipherTextInfo
import com.soltelio.payment.data.model.CountryData
import com.soltelio.payment.data.model.Customer
import com.soltelio.payment.data.model.GetOrderInfoData
import com.soltelio.payment.data.model.PaymentMethod
import com.soltelio.payment.data.model.PaymentParam
import com.soltelio.payment.data.model.PhoneCodeData
import com.soltelio.payment.data.model.Province
import com.soltelio.payment.theme.ThemeManager
import com.soltelio.payment.ui.widget.CommonButton
import payment.util.CardFieldValidator
import payment.util.CardNumberWatcher
import payment.util.CardUtils
import payment.util.DeviceInfoUtils
import payment.util.ExpiryDateWatcher
import payment.util.RegexPatterns
import payment.util.RsaOaepEncryptUtil

/**
 * setUp uses the views assigned in bindViews, so bindViews must run first; touching a lateinit
 * view before that throws UninitializedPropertyAccessException. Every click is routed through the
 * single onClick below, which switches on the view id.
 */
class AddCardFragment : BaseSheetFragment(R.layout.fragment_payment_add_card), View.OnClickListener {
    private lateinit var ivBack: ImageView
    private lateinit var cardTypeRv: RecyclerView
    private lateinit var etCardNumber: EditText
    private lateinit var etCardDate: EditText
    private lateinit var etCardCvv: EditText
    private lateinit var etCardFirstName: EditText
    private lateinit var etCardLastName: EditText
    private lateinit var etCardCountry: TextView
    private lateinit var etCardState: TextView
    private lateinit var etCardCity: EditText
    private lateinit var etCardZipCode: EditText
    private lateinit var etCardAddress: EditText
    private lateinit var emailLayout: LinearLayout
    private lateinit var etEmail: EditText
    private lateinit var phoneLayout: LinearLayout
    private lateinit var phoneContainer: LinearLayout
    private lateinit var btnPhoneCode: TextView
    private lateinit var etPhone: EditText
    internal lateinit var paymentBtn: CommonButton
    private lateinit var tvPaymentHint: TextView
    private lateinit var tvPaymentErrorHint: TextView
    private lateinit var vFilling: View
    private lateinit var cardCvvLayout: ConstraintLayout
    private lateinit var cardAddressLayout: ConstraintLayout
    private lateinit var vCountryFilling: View
    private lateinit var cardStateLayout: ConstraintLayout
    private lateinit var ivCardType: ImageView
    private lateinit var cbSave: CheckBox
    /**
     * Becomes an empty string when the argument is missing; it is passed unchanged to the picker
     * sheets and to every API request.
     */
    internal lateinit var token: String
    internal lateinit var config: PaymentConfig
    internal lateinit var orderInfoData: GetOrderInfoData
    /**
     * Not private and not set anywhere in this class; submitPayment reads brand, bin and type from
     * it, so it must be assigned before submitPayment runs or the read throws.
     */
    lateinit var cardBinData: CardBinData
    /**
     * Stays null until a result_country result arrives; choosing a new country also clears
     * province, so a state from an earlier country is never kept.
     */
    private var country: CountryData? = null
    private var province: Province? = null
    /**
     * Empty until setUp parses the asset, so findPhoneCode finds nothing before then.
     */
    private var phoneCodes: List<PhoneCodeData> = emptyList()
    private var phoneCodeData: PhoneCodeData? = null

    /**
     * The same tracker instance is handed to every API callback that this fragment enqueues.
     */
    private lateinit var presenter: AddCardTracker
    private var cardTypeAdapter: AddCardTypeAdapter? = null
    /**
     * Stays null until submitPayment copies cardBinData.type into it; the tracking calls in
     * onPaymentResult pass whatever value it holds at that moment.
     */
    internal var cardType: String? = null

    /**
     * Walks the whole view tree recursively. Each view that is not an EditText and is not
     * clickable gets a touch listener: on ACTION_DOWN it clears focus and hides the soft keyboard.
     * Views that are clickable or have click listeners are left alone.
     */
    private fun setupTouchToHideKeyboard(view: View) {
        if (view !is EditText && !view.hasOnClickListeners() && !view.isClickable) {
            view.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // Looks for the focused view in order: the dialog's window first, then the
                    // activity's, then the fragment's root view.
                    val currentFocus = dialog?.currentFocus ?: activity?.currentFocus ?: this.view
                    currentFocus?.clearFocus()
                    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager?
                    if (currentFocus?.windowToken != null) {
                        imm?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
                    }
                }
                // Returning false leaves the touch unconsumed, so scrolling and the normal child
                // handling still receive the event.
                false
            }
        }
        // ViewGroups are recursed into even after they get their own listener, so every descendant
        // is covered.
        if (view is ViewGroup) {
            val count = view.childCount
            for (i in 0 until count) {
                setupTouchToHideKeyboard(view.getChildAt(i))
            }
        }
    }

    /**
     * Null or empty input returns null without scanning the list. Codes match ignoring case, and
     * when codes repeat the first match wins.
     */
    private fun findPhoneCode(code: String?): PhoneCodeData? {
        if (code.isNullOrEmpty()) return null
        return phoneCodes.firstOrNull { it.code.equals(code, ignoreCase = true) }
    }

    // Luhn 校验
    private fun isCardNumberValid(cardNumber: String): Boolean {
        // Rejects blank input, input under 11 characters, and input that contains anything besides
        // digits and whitespace, before any arithmetic is done.
        if (cardNumber.isBlank() || cardNumber.length < 11 || Regex("[^0-9\\s]+").containsMatchIn(cardNumber)) {
            return false
        }
        val digits = cardNumber.replace(" ", "")
        var sum = 0
        var doubleDigit = false
        for (i in digits.length - 1 downTo 0) {
            var digit = digits[i].digitToIntOrNull() ?: 0
            if (doubleDigit) {
                digit *= 2
            }
            doubleDigit = !doubleDigit
            // Subtracting 9 from a doubled value above 9 equals adding its two digits: a doubled 8
            // is 16, which becomes 7, the same as 1+6.
            if (digit > 9) {
                digit -= 9
            }
            sum += digit
        }
        return sum % 10 == 0
    }

    /**
     * Inflates a custom layout into a short toast centred on the screen; the view setter is
     * deprecated, which is why the warning is suppressed.
     */
    private fun showCustomToast(context: Context, message: String) {
        val toastView = LayoutInflater.from(context).inflate(R.layout.view_toast, null)
        toastView.findViewById<TextView>(R.id.tv_toast_message).text = message
        val toast = Toast(context)
        @Suppress("DEPRECATION")
        toast.view = toastView
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Only finds views and wires listeners; no order data is read here, so this is independent of
     * the arguments.
     */
    override fun bindViews(view: View) {
        ivBack = view.findViewById(R.id.ivBack)
        cardTypeRv = view.findViewById(R.id.cardTypeRv)
        etCardNumber = view.findViewById(R.id.etCardNumber)
        ivCardType = view.findViewById(R.id.ivCardType)
        etCardDate = view.findViewById(R.id.etCardDate)
        cardCvvLayout = view.findViewById(R.id.cardCvvLayout)
        vFilling = view.findViewById(R.id.vFilling)
        etCardCvv = view.findViewById(R.id.etCardCvv)
        etCardFirstName = view.findViewById(R.id.etCardFirstName)
        etCardLastName = view.findViewById(R.id.etCardLastName)
        cardAddressLayout = view.findViewById(R.id.cardAddressLayout)
        etCardCountry = view.findViewById(R.id.etCardCountry)
        etCardState = view.findViewById(R.id.etCardState)
        etCardCity = view.findViewById(R.id.etCardCity)
        etCardZipCode = view.findViewById(R.id.etCardZipCode)
        cbSave = view.findViewById(R.id.cbSave)
        etCardAddress = view.findViewById(R.id.etCardAddress)
        emailLayout = view.findViewById(R.id.emailLayout)
        etEmail = view.findViewById(R.id.etEmail)
        phoneLayout = view.findViewById(R.id.phoneLayout)
        phoneContainer = view.findViewById(R.id.phoneContainer)
        btnPhoneCode = view.findViewById(R.id.btnPhoneCode)
        etPhone = view.findViewById(R.id.etPhone)
        paymentBtn = view.findViewById(R.id.paymentBtn)
        tvPaymentHint = view.findViewById(R.id.tvPaymentHint)
        vCountryFilling = view.findViewById(R.id.vCountryFilling)
        cardStateLayout = view.findViewById(R.id.cardStateLayout)
        tvPaymentErrorHint = view.findViewById(R.id.tvPaymentErrorHint)

        // 注册点击事件
        ivBack.setOnClickListener(this)
        etCardCountry.setOnClickListener(this)
        etCardState.setOnClickListener(this)
        btnPhoneCode.setOnClickListener(this)
        paymentBtn.setOnClickListener(this)

        // Runs after every view is found, so the keyboard-dismiss listener reaches the whole
        // inflated tree.
        setupTouchToHideKeyboard(view)

        // 应用主题样式
        ViewStyler.applyGreyBorders(requireContext(), listOf(etCardNumber, etCardDate, etCardCvv, etCardFirstName, etCardLastName, etCardCountry, etCardState, etCardCity, etCardZipCode, etCardAddress, etEmail, phoneContainer))
        ViewStyler.applyMutedFill(requireContext(), listOf(btnPhoneCode))

        // The early return means that any code added below it is skipped whenever no typeface
        // provider is set.
        if (!ThemeManager.hasTypefaceProvider()) {
            return
        }
        val typeface = ThemeManager.resolveTypeface()
        ViewStyler.applyTypeface(view, typeface)
    }

    /**
     * Reads the arguments, configures the visible sections from the order flags, and registers
     * result listeners that live as long as the view lifecycle.
     */
    override fun setUp() {
        // A missing token becomes an empty string instead of failing here.
        token = arguments?.getString("arg_token") ?: ""
        // API 33 and later use the type-safe getParcelable overload and older versions use the
        // deprecated one; a missing config falls back to a default PaymentConfig.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("arg_config", PaymentConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable("arg_config")
        } ?: PaymentConfig()
        val orderInfoArg: GetOrderInfoData? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("orderInfoData", GetOrderInfoData::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable("orderInfoData")
        }
        // Without order data the sheet closes and setUp stops here, which leaves orderInfoData
        // uninitialized; showError checks for that case. dismissAllowingStateLoss avoids the
        // exception a plain dismiss throws after state is saved.
        if (orderInfoArg == null) {
            dismissAllowingStateLoss()
            return
        }
        orderInfoData = orderInfoArg
        SlsTracker.trackPayMethodSelect(selectPayType = "card", paymentMethod = "card", source = "payment_add_card")
        presenter = AddCardTracker(this)
        // 初始化卡种RecyclerView
        cardTypeRv.layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.HORIZONTAL,
            false
        )
        cardTypeAdapter = AddCardTypeAdapter(requireContext(), R.layout.item_card_type)
        cardTypeRv.adapter = cardTypeAdapter
        // The card-type list may be null when the order has no cardPayments.
        cardTypeAdapter?.setItems(orderInfoData.cardPayments?.cardTypes)

        // A comparison with true treats null as false, so CVV is shown unless the order explicitly
        // sets ignoreShowCvv to true.
        if (orderInfoData.ignoreShowCvv == true) {
            vFilling.visibility = View.GONE
            cardCvvLayout.visibility = View.GONE
        } else {
            vFilling.visibility = View.VISIBLE
            cardCvvLayout.visibility = View.VISIBLE
        }

        // 地址显示
        if (orderInfoData.defaultShowBillingShipping == true) {
            // The address section is shown only when the flag is exactly true; null hides it.
            cardAddressLayout.visibility = View.VISIBLE
        } else {
            cardAddressLayout.visibility = View.GONE
        }

        // 卡持有人姓名
        if (!orderInfoData.cardHolderFirstName.isNullOrEmpty()) {
            etCardFirstName.setText(orderInfoData.cardHolderFirstName)
        }
        if (!orderInfoData.cardHolderLastName.isNullOrEmpty()) {
            etCardLastName.setText(orderInfoData.cardHolderLastName)
        }

        // 加载区号列表
        val phoneCodeJson = DeviceInfoUtils.readAssetFile(requireActivity(), "phone_codes.json")
        val phoneCodeListType = object : TypeToken<List<PhoneCodeData>>() {}.type
        // The TypeToken keeps the generic element type, so Gson builds PhoneCodeData objects
        // instead of untyped maps.
        phoneCodes = Gson().fromJson(phoneCodeJson, phoneCodeListType)

        // 邮箱显示
        if (orderInfoData.defaultShowEmail == true) {
            emailLayout.visibility = View.VISIBLE
            if (!orderInfoData.email.isNullOrEmpty()) {
                etEmail.setText(orderInfoData.email)
            }
        } else {
            emailLayout.visibility = View.GONE
        }

        // 电话显示
        if (orderInfoData.defaultShowPhone == true) {
            phoneLayout.visibility = View.VISIBLE
            // 查找与当前国家对应的区号
            phoneCodeData = findPhoneCode(orderInfoData.tradeCountry) ?: findPhoneCode(orderInfoData.defCountry) ?: findPhoneCode("US")
            btnPhoneCode.text = phoneCodeData?.phoneCode?.let { "+$it" } ?: ""
        } else {
            phoneLayout.visibility = View.GONE
        }

        // Posting delays the focus request until the view is attached and laid out, so it doesn't
        // run too early.
        etCardNumber.post {
            etCardNumber.requestFocus()
        }
        // The watchers format input as it is typed; submit later strips the spaces before
        // validating.
        etCardNumber.addTextChangedListener(CardNumberWatcher(ivCardType, etCardNumber))
        etCardDate.addTextChangedListener(ExpiryDateWatcher(etCardDate))

        // 监听国家选择结果
        parentFragmentManager.setFragmentResultListener("result_country", viewLifecycleOwner) { _, bundle ->
            country = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("country", CountryData::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable("country")
            }
            etCardCountry.text = country?.name ?: ""
            // 重置选择状态
            province = null
            etCardState.text = ""
            // 根据country中的provinces显示或者隐藏etCardState
            if (!country?.provinces.isNullOrEmpty()) {
                vCountryFilling.visibility = View.VISIBLE
                cardStateLayout.visibility = View.VISIBLE
            } else {
                vCountryFilling.visibility = View.GONE
                cardStateLayout.visibility = View.GONE
            }
        }

        // 监听省份选择结果
        parentFragmentManager.setFragmentResultListener("result_province", viewLifecycleOwner) { _, bundle ->
            province = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("province", Province::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable("province")
            }
            etCardState.text = province?.name ?: ""
        }

        // 监听区号选择结果
        parentFragmentManager.setFragmentResultListener("result_phone_code", viewLifecycleOwner) { _, bundle ->
            val selectedPhoneCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("phone_code", PhoneCodeData::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable("phone_code")
            }
            // A null result is ignored, so the code already selected is kept.
            if (selectedPhoneCode != null) {
                phoneCodeData = selectedPhoneCode
                btnPhoneCode.text = "+${phoneCodeData?.phoneCode}"
            }
        }

        // 有商户用户ID且允许显示时才展示保存卡选项
        val merchantUserId = orderInfoData.merchantUserId
        val showTokenTips = orderInfoData.defaultShowTokenTips == true
        // The save-card checkbox needs both a non-blank merchant user ID and the flag set to true;
        // if hidden, isChecked stays at its layout default.
        if (!merchantUserId.isNullOrBlank() && showTokenTips) {
            cbSave.visibility = View.VISIBLE
        } else {
            cbSave.visibility = View.GONE
        }

        // 选中状态用主题色，未选中用半透明黑色
        CompoundButtonCompat.setButtonTintList(
            cbSave,
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(
                    ThemeManager.resolveBrandColor(),
                    Color.parseColor("#A6000000")
                )
            )
        )

        // 根据 Merchant 字段控制支付提示文本的可见性并使用获取到的内容
        if (!orderInfoData.merchantDesc.isNullOrEmpty()) {
            // The hint is the string resource followed by a space and then the merchant
            // description; an empty description hides the view completely.
            tvPaymentHint.text = "${getString(R.string.payment_hint)} ${orderInfoData.merchantDesc}"
        } else {
            tvPaymentHint.visibility = View.GONE
        }

        // Shows the amount on the button; showError calls the same setter to take the button out
        // of its loading state.
        paymentBtn.setPayAmount(orderInfoData.amount, orderInfoData.currency)

        // true starts a query for the payment result with the token and "en". false, or a missing
        // key (getBoolean defaults to false), only resets the button to show the amount.
        childFragmentManager.setFragmentResultListener("result_3ds", viewLifecycleOwner) { _, bundle ->
            val is3ds = bundle.getBoolean("is_3ds")
            if (is3ds) {
                // 查询支付结果
                val startTime = System.nanoTime()
                // A missing api service throws IllegalStateException on the main thread, which
                // ends the app instead of showing an error.
                val apiService = ServiceHolder.sharedService
                    ?: throw IllegalStateException("\u8bf7\u5148\u8c03\u7528 PaymentApiServiceProvider.init")
                apiService.queryPaymentResult(token, "en").enqueue(PaymentResultCallback(presenter, startTime))
            } else {
                paymentBtn.setPayAmount(orderInfoData.amount, orderInfoData.currency)
            }
        }
    }

    /**
     * A null view or an unknown id matches no branch and does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> {
                dismiss()
            }
            R.id.etCardCountry -> {
                // The country picker receives the token and the config; its choice comes back
                // through the result_country listener registered in setUp.
                CountrySheet().apply {
                    arguments = Bundle().apply {
                        putString("arg_token", token)
                        putParcelable("arg_config", config)
                    }
                }.show(parentFragmentManager, "PaymentSelectCardFragment")
            }
            R.id.etCardState -> {
                val provinceList = country?.provinces
                // Tapping state does nothing when the country has no provinces. The list is copied
                // because putParcelableArrayList takes an ArrayList.
                if (!provinceList.isNullOrEmpty()) {
                    ProvinceSheet().apply {
                        arguments = Bundle().apply {
                            putParcelableArrayList("province_list", ArrayList(provinceList))
                        }
                    }.show(parentFragmentManager, "PaymentSelectProvinceFragment")
                }
            }
            R.id.btnPhoneCode -> {
                PhoneCodeSheet().apply {
                    arguments = Bundle().apply {
                        putString("arg_token", token)
                        putParcelable("arg_config", config)
                    }
                }.show(parentFragmentManager, "PaymentSelectPhoneCodeFragment")
            }
            // Checks run in a fixed order and stop at the first failure with a toast. Only after
            // all of them pass does the button show loading and the BIN request start.
            R.id.paymentBtn -> {
                val context = requireContext()
                // Spaces added by the formatting watcher are removed before validation.
                val cardNumber = etCardNumber.text.toString().trim().replace(" ", "")
                if (cardNumber.isEmpty()) {
                    val errorMsg = context.getString(R.string.invalid_card_number)
                    showCustomToast(context, errorMsg)
                    return
                }
                if (!isCardNumberValid(cardNumber)) {
                    val errorMsg = context.getString(R.string.invalid_card_number)
                    showCustomToast(context, errorMsg)
                    return
                }
                // When the validator reports false, nothing further is checked.
                if (!CardFieldValidator.validateExpiryDate(context, etCardDate)) {
                    return
                }
                // CVV is checked only when its layout is visible, meaning ignoreShowCvv was not
                // true. The brand detected from the number is passed to the validator.
                if (cardCvvLayout.visibility == View.VISIBLE) {
                    val currentNumber = etCardNumber.text.toString().trim().replace(" ", "")
                    val detectedBrand = CardUtils.detectCardBrand(currentNumber)
                    if (!CardFieldValidator.validateCvv(context, etCardCvv, detectedBrand)) {
                        return
                    }
                }
                if (etCardFirstName.text.toString().isEmpty()) {
                    val errorMsg = requireContext().getString(R.string.please_enter_your_first_name)
                    showCustomToast(context, errorMsg)
                    return
                }
                if (etCardLastName.text.toString().isEmpty()) {
                    val errorMsg = requireContext().getString(R.string.please_enter_your_last_name)
                    showCustomToast(context, errorMsg)
                    return
                }
                // The address checks run only when the address section is enabled. A state is
                // required only if the chosen country has provinces; the street address line is
                // never checked here.
                if (orderInfoData.defaultShowBillingShipping == true) {
                    val countryCode = country?.code ?: ""
                    val stateCode = province?.code ?: ""
                    if (countryCode.isBlank()) {
                        val errorMsg = requireContext().getString(R.string.please_select_a_country)
                        showCustomToast(context, errorMsg)
                        return
                    } else if (!country?.provinces.isNullOrEmpty() && stateCode.isBlank()) {
                        val errorMsg = requireContext().getString(R.string.please_select_a_state)
                        showCustomToast(context, errorMsg)
                        return
                    } else if (etCardCity.text.toString().isEmpty()) {
                        val errorMsg = requireContext().getString(R.string.please_select_a_city)
                        showCustomToast(context, errorMsg)
                        return
                    } else if (etCardZipCode.text.toString().isEmpty()) {
                        val errorMsg = requireContext().getString(R.string.please_enter_a_postal_code)
                        showCustomToast(context, errorMsg)
                        return
                    }
                }
                // The email and phone checks follow the visibility that setUp set, so hidden
                // fields never block submission.
                if (emailLayout.visibility == View.VISIBLE) {
                    val email = etEmail.text.toString().trim()
                    if (email.isEmpty()) {
                        val errorMsg = context.getString(R.string.please_enter_email)
                        showCustomToast(context, errorMsg)
                        return
                    } else if (!RegexPatterns.emailRegex.matches(email)) {
                        val errorMsg = context.getString(R.string.invalid_email_format)
                        showCustomToast(context, errorMsg)
                        return
                    }
                }
                if (phoneLayout.visibility == View.VISIBLE) {
                    val phone = etPhone.text.toString().trim()
                    if (phone.isEmpty()) {
                        val errorMsg = context.getString(R.string.please_enter_phone)
                        showCustomToast(context, errorMsg)
                        return
                    } else if (!RegexPatterns.phoneRegex.matches(phone)) {
                        val errorMsg = context.getString(R.string.invalid_phone_number)
                        showCustomToast(context, errorMsg)
                        return
                    }
                }

                // 显示加载并查询卡BIN
                paymentBtn.showLoading()
                val submitCardNumber = etCardNumber.text.toString().trim().replace(" ", "")
                // Sends only the leading digits: with a cardBinLength of 6 and 4111111111111111
                // the bin is "411111". A number shorter than the length is sent whole.
                val cardBinStr = submitCardNumber.take(config.cardBinLength)
                val cardBin = CardBin(cardBin = cardBinStr, token = token)
                val startTime = System.nanoTime()
                val apiService = ServiceHolder.sharedService
                    ?: throw IllegalStateException("\u8bf7\u5148\u8c03\u7528 PaymentApiServiceProvider.init")
                // The result is handled asynchronously by CardBinCallback together with presenter;
                // the button stays in its loading state until something resets it.
                apiService.queryCardBin(cardBin).enqueue(CardBinCallback(presenter, startTime))
            }
        }

    }

    /**
     * Reads cardBinData, so it must already be assigned. A blank cashier key stops the flow with a
     * failure tracked as local_precheck and an error message, and no request is sent.
     */
    fun submitPayment() {
        val orderCashierKey = orderInfoData.cashierEncryptedKey
        if (orderCashierKey.isNullOrBlank()) {
            SlsTracker.trackPayFail(
                paymentMethod = cardBinData.brand,
                source = "payment_add_card",
                status = "missing_encrypted_key",
                message = getString(R.string.payment_data_unavailable),
                stage = "local_precheck"
            )
            showError(getString(R.string.payment_data_unavailable))
            return
        }

        val hasProvinces = !country?.provinces.isNullOrEmpty()

        // 地址信息
        val billingAddress = if (orderInfoData.defaultShowBillingShipping == true) {
            val countryCode = country?.code ?: ""
            // State is sent only when the selected country has provinces; otherwise it is an empty
            // string.
            val stateCode = if (hasProvinces) province?.code ?: "" else ""
            BillingAddress(
                street = etCardAddress.text.toString().trim(),
                postcode = etCardZipCode.text.toString().trim(),
                state = stateCode,
                city = etCardCity.text.toString().trim(),
                country = countryCode,
            )
        } else {
            // When the address section is disabled, a default BillingAddress goes out and the
            // address fields are not read.
            BillingAddress()
        }

        // 密文信息
        val expiryDate = etCardDate.text.toString().trim()
        // Sends an empty CVV when the order hides it, even if the hidden field holds text.
        val cardCvv = if (orderInfoData.ignoreShowCvv == true) "" else etCardCvv.text.toString().trim()
        val cipherCardInfo = CipherCardInfo(
            cardBrand = cardBinData.brand,
            cardNumber = etCardNumber.text.toString().trim().replace(" ", ""),
            cardCvv = cardCvv,
            cardExpireMonth = expiryDate.split("/")[0],
            cardExpireYear = "20" + expiryDate.split("/")[1],
            bin = cardBinData.bin.toString(),
            cardId = ""
        )
        // The wrapper is serialized to JSON with Gson and encrypted with RSA-OAEP using the
        // order's cashier key. The key version is sent next to the ciphertext without encryption.
        val cardInfoWrapper = CardInfoWrapper(cipherCardInfo)
        val cipherTextInfo = CipherTextInfo(
            cashierEncryptedKeyVersion = orderInfoData.cashierEncryptedKeyVersion,
            encryptedPayload = RsaOaepEncryptUtil.encryptWithRsaOaep(
                Gson().toJson(cardInfoWrapper),
                orderCashierKey
            )
        )

        // 客户信息
        val customer = Customer(
            lastName = etCardLastName.text.toString().trim(),
            firstName = etCardFirstName.text.toString().trim(),
            email = if (emailLayout.visibility == View.VISIBLE) etEmail.text.toString().trim() else null,
            phone = if (phoneLayout.visibility == View.VISIBLE) etPhone.text.toString().trim() else orderInfoData.phone,
            phoneCode = if (phoneLayout.visibility == View.VISIBLE) phoneCodeData?.phoneCode else null
        )

        // Kept so that onPaymentResult can tag its tracking events with the card type.
        cardType = cardBinData.type

        SlsTracker.trackPaySubmit(paymentMethod = cardType, source = "payment_add_card")

        // The checkbox state is sent as "Y" or "N".
        val saveToken = if (cbSave.isChecked) "Y" else "N"
        // The parameters are built inside the fingerprint callback, so the request waits until a
        // device fingerprint is supplied. requireContext there throws if the fragment has been
        // detached by then.
        FingerprintSessionBinder.withFingerprintSession(this, config.environment) { sessionId ->
            val params = PaymentParam(
                language = "en",
                billingAddress = billingAddress,
                browserInfo = DeviceInfoUtils.buildBrowserInfo(),
                cipherTextInfo = cipherTextInfo,
                createToken = saveToken,
                customer = customer,
                device = DeviceInfoUtils.buildDevice(requireContext(), sessionId),
                localTransactionTime = DeviceInfoUtils.currentTimestamp(),
                paymentMethod = PaymentMethod(cardBinData.type),
                requestId = CardUtils.generateRandomString(),
                token = token,
                tradeCountry = orderInfoData.tradeCountry
            )
            val startTime = System.nanoTime()
            val apiService = ServiceHolder.sharedService
                ?: throw IllegalStateException("\u8bf7\u5148\u8c03\u7528 PaymentApiServiceProvider.init")
            // The outcome is handled by AddCardPaymentCallback with presenter, and the request
            // time is measured from startTime.
            apiService.submitPayment(params).enqueue(AddCardPaymentCallback(presenter, startTime))
        }
    }

    /**
     * Resets the button only when order data exists, because setUp can return before it is
     * assigned. The error text stays until the next call replaces it.
     */
    fun showError(msg: String) {
        if (::orderInfoData.isInitialized) {
            paymentBtn.setPayAmount(orderInfoData.amount, orderInfoData.currency)
        }
        tvPaymentErrorHint.text = msg
    }

    /**
     * FAILED, CANCEL and CLOSE record a failure and show the message. SUCCESS and PROCESSING are
     * both treated as success. Any other status changes nothing, so the button keeps its current
     * state.
     */
    fun onPaymentResult(status: String, message: String) {
        when (status) {
            "FAILED", "CANCEL", "CLOSE" -> {
                setStatusMessage(status)
                SlsTracker.trackPayFail(paymentMethod = cardType, source = "payment_add_card", status = status, message = message, stage = "payment_status")
                showError(message)
            }
            "SUCCESS", "PROCESSING" -> {
                SlsTracker.trackPaySuccess(paymentMethod = cardType, source = "payment_add_card", status = status, message = message)
                // 显示成功状态并回调
                paymentBtn.showSuccess()
                reportStatus(status)
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    /**
     * Opens fully expanded and skips the collapsed state, so dragging the sheet down dismisses it
     * instead of stopping at peek height.
     */
    override fun configureDialog(dialog: BottomSheetDialog) {
        val behavior = dialog.behavior
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
    }

}
