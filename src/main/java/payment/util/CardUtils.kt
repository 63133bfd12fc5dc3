/*
 * Card helpers that make a 64-character random alphanumeric string, guess a brand from the
 * number's leading digits, pick an icon resource by brand name, and mask a number for display.
 * CardNumberWatcher chains detectCardBrand into getCardIconRes on each edit.
 */
package payment.util

import com.soltelio.payment.R
import java.security.SecureRandom

/**
 * 卡片相关工具类
 * 提供卡品牌识别、图标加载等功能
 */
object CardUtils {
    
    // 字符集：大写字母 + 小写字母 + 数字
    val alphanumericChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')

    // 使用加密安全的随机数生成器
    val random = SecureRandom()

    /**
     * 生成无规律的字母数字随机字符串
     * @return 64 位由字母和数字组成的随机字符串
     */
    fun generateRandomString(): String {
        val length = 64
        val stringBuilder = StringBuilder()

        repeat(length) {
            // Each of the 64 characters is drawn uniformly by SecureRandom from the 62 letters and
            // digits.
            val randomIndex = random.nextInt(alphanumericChars.size)
            stringBuilder.append(alphanumericChars[randomIndex])
        }

        return stringBuilder.toString()
    }

    /**
     * 识别卡品牌
     */
    fun detectCardBrand(cardNumber: String?): String {
        val number = cardNumber ?: return ""
        if (number.isEmpty()) return ""
        // Prefixes are tested in order and the first match wins. "3530…" gives JCB and "6011…"
        // gives Discover, while a lone "6" or an unknown prefix gives an empty string.
        return when {
            number.startsWith("4") -> "VISA"
            number.startsWith("5") -> "Mastercard"
            number.startsWith("35") -> "JCB"
            number.startsWith("34") || number.startsWith("37") -> "American Express"
            number.startsWith("6011") || number.startsWith("65") || (number.startsWith("64") && number.length >= 3) -> "Discover"
            else -> ""
        }
    }
    
    /**
     * 获取卡品牌图标资源ID
     */
    fun getCardIconRes(type: String): Int {
        // Matching is exact and case-sensitive. Any other name, including the empty string, falls
        // back to ic_not_card.
        return when (type) {
            "VISA" -> R.mipmap.ic_card_visa
            "Mastercard", "MASTERCARD" -> R.mipmap.ic_card_mc
            "DinersClub" -> R.mipmap.ic_card_diners
            "JCB" -> R.mipmap.ic_card_jcb
            "American Express" -> R.mipmap.ic_card_ae
            "Unionpay" -> R.mipmap.ic_card_yinlian
            "Discover" -> R.mipmap.ic_card_discover
            else -> R.mipmap.ic_not_card //"" 空字符串或其他情况
        }
    }
    
    /**
     * 掩码卡号（•••• 加后四位）
     */
    fun maskCardNumber(cardNumber: String): String {
        if (cardNumber.isBlank() || cardNumber.length < 4) {
            return cardNumber
        }
        // "4111111111111111" becomes "•••• 1111".
        return "•••• " + cardNumber.takeLast(4)
    }
}
