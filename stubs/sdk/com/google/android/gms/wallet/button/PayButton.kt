/*
 * Stand-in for the Google Pay wallet library, which no package registry serves. PayButton is a
 * real, clickable FrameLayout with a visible label; initialize keeps the ButtonOptions and sets
 * the label from the allowed payment methods' types (for example "Google Pay: CARD").
 */
package com.google.android.gms.wallet.button

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONArray

class PayButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val label = TextView(context).apply {
        text = LABEL
        gravity = Gravity.CENTER
    }

    /** Null until initialize is called. */
    private var options: ButtonOptions? = null

    init {
        isClickable = true
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun initialize(options: ButtonOptions) {
        this.options = options
        val types = options.allowedPaymentMethods
            ?.let { JSONArray(it) }
            ?.let { methods -> (0 until methods.length()).mapNotNull { methods.optJSONObject(it)?.optString("type") } }
            ?.filter { it.isNotBlank() }
            .orEmpty()
        label.text = if (types.isEmpty()) LABEL else "$LABEL: " + types.joinToString(", ")
    }

    private companion object {
        const val LABEL = "Google Pay"
    }
}
