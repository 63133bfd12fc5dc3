/*
 * Validates the expiry date and CVV typed into card form fields. Each check returns true when the
 * value is valid; otherwise it shows a centred custom toast with the matching error string and
 * returns false. Both validators strip spaces first and never change the field's text, and every
 * failure goes through the private showCenter helper.
 */
package payment.util

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.soltelio.payment.R
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * 卡片字段验证工具类
 * 提供到期日期和CVV验证功能
 */
object CardFieldValidator {
    
    /**
     * 验证到期日期
     */
    fun validateExpiryDate(context: Context, etExpiryDate: EditText): Boolean {
        val expiryDateStr = etExpiryDate.text.toString().trim().replace(" ", "")
        if (expiryDateStr.isEmpty()) {
            val message = context.getString(R.string.please_enter_the_correct_expiration_date)
            showCenter(context, message)
            return false
        }

        // 格式为 MM/YY -> 拆解后在年份前补 "20"
        val parts = expiryDateStr.split("/")
        val mm = parts[0].toIntOrNull()
        // Two-digit years map to 2000–2099, so "12/25" gives mm 12 and yyyy 2025. A four-digit
        // year such as "2025" becomes 202025 and fails the range check.
        val yyyy = parts.getOrNull(1)?.let { ("20" + it).toIntOrNull() } // 简化策略，默认 20xx

        // 基本范围校验
        if (mm == null || yyyy == null || mm !in 1..12 || yyyy !in 1900..2100) {
            val message = context.getString(R.string.please_enter_the_correct_expiration_date)
            showCenter(context, message)
            return false
        }

        return try {
            val lastDay = LocalDate.of(yyyy, mm, 1)
                .with(TemporalAdjusters.lastDayOfMonth())
            // The card counts as expired from midnight at the end of its expiry month's last
            // day, in the device time zone.
            val expiryMillis = lastDay.plusDays(1).atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()

            val now = System.currentTimeMillis()
            if (expiryMillis <= now) {
                val message = context.getString(R.string.please_enter_the_correct_expiration_date)
                showCenter(context, message)
                false
            } else {
                true
            }
        } catch (e: Exception) {
            val message = context.getString(R.string.please_enter_the_correct_expiration_date)
            showCenter(context, message)
            false
        }
    }


    /**
     * 验证CVV
     */
    fun validateCvv(context: Context, etCvv: EditText, cardType: String): Boolean {
        val cvv = etCvv.text.toString().trim().replace(" ", "")
        if (cvv.isEmpty() || cvv.length < 3) {
            val message = context.getString(R.string.please_enter_the_correct_cvv_format)
            showCenter(context, message)
            return false
        }

        // The comparison ignores case but uses the whole string. Only "AMERICAN EXPRESS" allows 3
        // or 4 digits; every other type needs exactly 3.
        val validLengths = when (cardType.uppercase(Locale.ROOT)) {
            "AMERICAN EXPRESS" -> listOf(3, 4)
            else -> listOf(3)
        }

        if (cvv.length !in validLengths) {
            val message = context.getString(R.string.please_enter_the_correct_cvv_format)
            showCenter(context, message)
            return false
        }
        return true
    }

    /**
     * 在屏幕中央显示自定义样式的短时 Toast
     */
    private fun showCenter(context: Context, message: String) {
        val view = LayoutInflater.from(context).inflate(R.layout.view_toast, null)
        view.findViewById<TextView>(R.id.tv_toast_message).text = message
        val toast = Toast(context)
        @Suppress("DEPRECATION")
        toast.view = view
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
