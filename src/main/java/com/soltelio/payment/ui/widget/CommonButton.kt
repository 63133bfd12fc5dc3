/*
 * A custom button made of an inflated layout with a background container, a label and a progress
 * bar. The styled attributes choose a MAIN, SUB or CANCEL look once, at construction. Callers then
 * switch a MAIN button between states: setPayAmount gives brand styling and setKlarnaPayment gives
 * black styling. Each records paymentMethod, which setEnabled, showLoading and resolveTextColor
 * read afterwards to keep colours, alpha and background consistent. showSuccess replaces the look
 * with a tick on a success background.
 */
package com.soltelio.payment.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.soltelio.payment.R
import com.soltelio.payment.theme.ThemeManager
import app.ui.ButtonType
import app.ui.ButtonPaymentMethod

/**
 * 버튼 컴포넌트 - Kotlin 버전
 * 다양한 타입과 상태를 지원하는 통합 버튼
 */
class CommonButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // UI 컴포넌트
    private lateinit var llButton: ConstraintLayout
    private lateinit var tvDsmBtn: TextView
    private lateinit var progressBar: ProgressBar

    // 버튼 속성
    var btnType: ButtonType? = null

    // 현재 적용된 결제 수단 (SDK 내부 상태 — 외부 오버라이드 불필요)
    private var paymentMethod: ButtonPaymentMethod = ButtonPaymentMethod.DEFAULT
    /**
     * The setter writes straight into the label, so it must not run before init has looked up
     * tvDsmBtn.
     */
    var btnText: String? = ""
        set(value) {
            tvDsmBtn.text = value
            field = value
        }

    /**
     * Inflation must come first, because applyAttributes looks up the lateinit child views inside
     * the inflated layout.
     */
    init {
        // 레이아웃 인플레이션
        LayoutInflater.from(context).inflate(R.layout.view_button, this, true)

        // 속성 파싱
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.DsmButton, defStyleAttr, 0
        )

        // The TypedArray is only read inside applyAttributes and is recycled right after, so it
        // must not be kept.
        applyAttributes(typedArray)
        typedArray.recycle()
    }

    /**
     * 버튼 활성화 상태 변경
     *
     * @param enabled 활성화 여부
     */
    override fun setEnabled(enabled: Boolean) {
        // super.setEnabled runs first because resolveTextColor reads isEnabled, which must already
        // hold the new value.
        super.setEnabled(enabled)
        tvDsmBtn.isEnabled = enabled
        llButton.isEnabled = enabled

        // 텍스트 색상 + 투명도 업데이트
        when (btnType) {
            ButtonType.MAIN -> {
                tvDsmBtn.setTextColor(resolveTextColor())
                // Only a disabled Klarna button is dimmed to 0.6 alpha. This matches
                // setKlarnaPayment, so calling the two in either order gives the same result.
                alpha = if (paymentMethod == ButtonPaymentMethod.KLARNA && !enabled) 0.6f else 1f
            }
            // SUB swaps between fixed normal and disabled colours. CANCEL and unset types keep
            // their current colours.
            ButtonType.SUB -> {
                val colorId = if (enabled) R.color.btn_sub_normal_text
                else R.color.btn_sub_disable_text
                tvDsmBtn.setTextColor(ContextCompat.getColor(context, colorId))
            }
            else -> {}
        }
    }

    /**
     * [기본 결제] "PAY {amount} {currency}" + 브랜드 배경
     *
     * @param amount 결제 금액 문자열 (예: "23.31")
     * @param currency 통화 코드 (예: "EUR", "KRW")
     */
    fun setPayAmount(amount: String?, currency: String?) {
        // Resets to the default method, so later setEnabled and showLoading calls use brand
        // styling. For example, "23.31" and "EUR" give "PAY 23.31 EUR". A null argument is printed
        // as the text null.
        paymentMethod = ButtonPaymentMethod.DEFAULT
        alpha = 1f
        tvDsmBtn.text = "PAY $amount $currency"
        tvDsmBtn.setTextColor(resolveTextColor())
        progressBar.visibility = GONE
        llButton.background = createBrandBackground()
        tvDsmBtn.setCompoundDrawablesWithIntrinsicBounds(
            tvDsmBtn.resources.getDrawable(R.mipmap.ic_secure),
            null, null, null
        )
    }

    /**
     * [Klarna 결제] 텍스트 + 검정 배경
     */
    fun setKlarnaPayment(title: String) {
        paymentMethod = ButtonPaymentMethod.KLARNA
        // Reads the current enabled state, so a button disabled earlier is dimmed straight away.
        alpha = if (isEnabled) 1f else 0.6f
        tvDsmBtn.text = title
        tvDsmBtn.setTextColor(Color.WHITE)
        progressBar.visibility = GONE
        llButton.background = createDarkBackground()
        tvDsmBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
    }

    /**
     * 로딩 상태 표시
     *
     * [기본 결제] 상태별 텍스트 색상 + 브랜드 컬러 배경
     * [Klarna]   흰색 텍스트 + 검정 배경
     */
    fun showLoading() {
        // Keeps the current paymentMethod, so the background still matches the mode chosen
        // earlier.
        tvDsmBtn.text = "Processing..."
        progressBar.visibility = VISIBLE
        val textColor = resolveTextColor()
        tvDsmBtn.setTextColor(textColor)
        // Tints the spinner with the same colour as the label. That colour is white in Klarna mode
        // and otherwise depends on isEnabled.
        progressBar.indeterminateTintList = ColorStateList.valueOf(textColor)

        // This when expression must cover every ButtonPaymentMethod value, so a new value would
        // need its own background here.
        llButton.background = when (paymentMethod) {
            ButtonPaymentMethod.DEFAULT -> createBrandBackground()
            ButtonPaymentMethod.KLARNA -> createDarkBackground()
        }

        tvDsmBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
    }

    /**
     * 결제 성공 표시
     */
    fun showSuccess() {
        // Alpha is reset to 1 because a disabled Klarna button may have been dimmed. paymentMethod
        // is left as it was.
        alpha = 1f
        tvDsmBtn.text = ""
        progressBar.visibility = GONE
        llButton.setBackgroundResource(R.drawable.button_success_bg)
        tvDsmBtn.setCompoundDrawablesWithIntrinsicBounds(
            tvDsmBtn.resources.getDrawable(R.mipmap.ic_tick),
            null, null, null
        )
    }

    private fun applyAttributes(array: TypedArray) {
        // Must run after inflation. These assignments initialise the lateinit views that every
        // other method uses.
        llButton = findViewById(R.id.llButton)
        tvDsmBtn = findViewById(R.id.tvDsmBtn)
        progressBar = findViewById(R.id.progressBar)

        // 버튼 타입
        btnType = when (array.getInt(R.styleable.DsmButton_btnType, BTN_TYPE_MAIN)) {
            // The attribute defaults to BTN_TYPE_MAIN, and any value that is not 2 or 3 also maps
            // to MAIN.
            BTN_TYPE_SUB -> ButtonType.SUB
            BTN_TYPE_CANCEL -> ButtonType.CANCEL
            else -> ButtonType.MAIN
        }

        // 아이콘
        val iconStart = array.getResourceId(R.styleable.DsmButton_iconStart, -1)
        // -1 marks an icon attribute that was not set, and such an icon is left out.
        val iconEnd = array.getResourceId(R.styleable.DsmButton_iconEnd, -1)

        // The label text is null when btnText is not given in XML.
        val text = array.getString(R.styleable.DsmButton_btnText)

        when (btnType) {
            // MAIN here reads ThemeManager directly instead of resolveTextColor. paymentMethod is
            // still DEFAULT at this point, so the two give the same colour while the view is
            // enabled.
            ButtonType.MAIN -> {
                llButton.background = createBrandBackground()
                val textColor = ThemeManager.resolveButtonTextColor()
                tvDsmBtn.text = text
                tvDsmBtn.setTextColor(textColor)
            }
            ButtonType.SUB -> {
                llButton.setBackgroundResource(R.drawable.button_sub_bg)
                val textColor = ContextCompat.getColor(context, R.color.btn_sub_normal_text)
                tvDsmBtn.text = text
                tvDsmBtn.setTextColor(textColor)
            }
            ButtonType.CANCEL -> {
                llButton.setBackgroundResource(R.drawable.button_cancel_bg)
                val textColor = ContextCompat.getColor(context, R.color.btn_cancel_text)
                tvDsmBtn.text = text
                tvDsmBtn.setTextColor(textColor)
            }
            else -> {
                llButton.background = createBrandBackground()
                val textColor = ThemeManager.resolveButtonTextColor()
                tvDsmBtn.text = text
                tvDsmBtn.setTextColor(textColor)
            }
        }

        // 아이콘 설정
        tvDsmBtn.setCompoundDrawablesWithIntrinsicBounds(
            if (iconStart != -1) tvDsmBtn.resources.getDrawable(iconStart) else null,
            null,
            if (iconEnd != -1) tvDsmBtn.resources.getDrawable(iconEnd) else null,
            null
        )

        // 터치 리스너 (버튼 press/release 이벤트에 따라 텍스트 색상 변경)
        setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    when (btnType) {
                        // MAIN sets the same resolved colour on press and on release. Its pressed
                        // look comes from the half-alpha brand background instead.
                        ButtonType.MAIN -> tvDsmBtn.setTextColor(resolveTextColor())
                        ButtonType.SUB -> tvDsmBtn.setTextColor(ContextCompat.getColor(context, R.color.btn_sub_press_text))
                        else -> {}
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    when (btnType) {
                        ButtonType.MAIN -> tvDsmBtn.setTextColor(resolveTextColor())
                        ButtonType.SUB -> tvDsmBtn.setTextColor(ContextCompat.getColor(context, R.color.btn_sub_normal_text))
                        else -> {}
                    }
                }
            }
            // Returning false leaves the event unconsumed, so normal press and click handling
            // still runs.
            false
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** 현재 상태(enabled + paymentMethod)에 맞는 텍스트 색상 반환 */
    private fun resolveTextColor(): Int = when {
        // Klarna 는 항상 흰색 (비활성 상태에서도)
        paymentMethod == ButtonPaymentMethod.KLARNA -> Color.WHITE

        // 일반 enabled: 브랜드 기반 텍스트 색상
        isEnabled -> ThemeManager.resolveButtonTextColor()

        // 일반 disabled: 비활성 텍스트 색상
        else -> ContextCompat.getColor(context, R.color.btn_main_disable_text)
    }

    /** 브랜드 컬러 기반 배경 생성 (기본 결제용) with normal/pressed/disabled states */
    private fun createBrandBackground(): StateListDrawable {
        // The corner radius is 24 dp converted to pixels. For example, at density 2.0 it is 48 px.
        val cornerRadiusPx = 24f * context.resources.displayMetrics.density
        val brandColor = ThemeManager.resolveBrandColor()
        // Halves only the alpha and keeps the RGB. For example, an opaque 255 alpha becomes 127,
        // because toInt truncates 127.5.
        val brandPressed = Color.argb(
            (Color.alpha(brandColor) * 0.5f).toInt(),
            Color.red(brandColor),
            Color.green(brandColor),
            Color.blue(brandColor)
        )
        // 브랜드 색상 기반. disable_background 색상만 100% 고정.
        val disableColor = ContextCompat.getColor(context, R.color.btn_main_disable_bg)

        // StateListDrawable uses the first state set that matches, so disabled is listed before
        // pressed. The empty set matches everything and must come last.
        return StateListDrawable().apply {
            // Disabled 상태
            addState(intArrayOf(-android.R.attr.state_enabled), GradientDrawable().apply {
                cornerRadius = cornerRadiusPx
                setColor(disableColor)
            })
            // Pressed 상태: 브랜드 색상 50% 투명도
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                cornerRadius = cornerRadiusPx
                setColor(brandPressed)
            })
            // Normal 상태: 브랜드 색상
            addState(intArrayOf(), GradientDrawable().apply {
                cornerRadius = cornerRadiusPx
                setColor(brandColor)
            })
        }
    }

    /** Klarna 결제용 검정 배경 with normal/pressed/disabled states */
    private fun createDarkBackground(): StateListDrawable {
        // Same 24 dp radius as the brand background, so the button shape does not change between
        // modes.
        val cornerRadiusPx = 24f * context.resources.displayMetrics.density

        // The order matches the brand background. Disabled and normal are both black, so a
        // disabled Klarna button is told apart only by the 0.6 alpha set elsewhere.
        return StateListDrawable().apply {
            // Disabled 상태: 검정
            addState(intArrayOf(-android.R.attr.state_enabled), GradientDrawable().apply {
                cornerRadius = cornerRadiusPx
                setColor(Color.BLACK)
            })
            // Pressed 상태: 약한 검정 (80% 불투명)
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                cornerRadius = cornerRadiusPx
                setColor(Color.argb(204, 0, 0, 0))  // 80% 검정
            })
            // Normal 상태: 검정
            addState(intArrayOf(), GradientDrawable().apply {
                cornerRadius = cornerRadiusPx
                setColor(Color.BLACK)
            })
        }
    }

    companion object {
        /**
         * These are the integer values read from the btnType styled attribute in applyAttributes.
         */
        private const val BTN_TYPE_MAIN = 1
        private const val BTN_TYPE_SUB = 2
        private const val BTN_TYPE_CANCEL = 3
    }
}
