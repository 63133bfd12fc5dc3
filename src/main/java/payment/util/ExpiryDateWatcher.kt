/*
 * Formats expiry input as MM/YY while the user types. beforeTextChanged records the old length,
 * and afterTextChanged rebuilds the text only when it grew, so deletions are left alone. The
 * updating flag stops the watcher from reacting to its own setText.
 */
package payment.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * 到期日期格式化TextWatcher
 * 自动格式化月/年格式 (MM/YY)
 */
class ExpiryDateWatcher(
    val editText: EditText
) : TextWatcher {

    var updating = false
    var previousLength = 0

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        previousLength = s?.length ?: 0
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // 不需要实现
    }

    override fun afterTextChanged(s: Editable?) {
        if (updating || s == null) return

        val rawInput = s.toString()

        // 如果为空或正在删除，不进行自动补全
        if (rawInput.isEmpty() || rawInput.length < previousLength){
            return
        }

        updating = true

        // 移除斜杠
        val cleanString = rawInput.replace("/", "")
        val formatted = StringBuilder()

        if (cleanString.isNotEmpty()) {
            val firstChar = cleanString[0]

            // 处理特殊情况：如果第一个字符是 2-9，自动补全为 0X/
            if (firstChar in '2'..'9' && cleanString.length == 1) {
                formatted.append("0").append(firstChar).append("/")
            }
            // 处理特殊情况：如果第一个字符是 0 或 1，只输入了一位时不自动补零
            else if ((firstChar == '0' || firstChar == '1') && cleanString.length == 1) {
                formatted.append(firstChar)
            }
            // 处理多位数字的情况
            else if (cleanString.length >= 2) {
                // 检查前两位数字的有效性
                val firstTwoDigits = cleanString.substring(0, 2).toIntOrNull() ?: 0

                // A month above 12 keeps only its second digit as the start of the year, so "13"
                // becomes "01/3".
                if (firstTwoDigits > 12) {
                    // 前两位大于 12，修正为 01/X
                    formatted.append("01/").append(cleanString[1])
                    // 剩余的数字（如果有）
                    for (i in 2 until cleanString.length) {
                        formatted.append(cleanString[i])
                    }
                } else {
                    // 正常格式化 XX/YY
                    formatted.append(cleanString[0]).append(cleanString[1]).append("/")
                    for (i in 2 until cleanString.length) {
                        formatted.append(cleanString[i])
                    }
                }
            }
        }

        // 限制总长度
        if (formatted.length > 5) {
            // Caps the result at MM/YY, so "12/256" is cut to "12/25".
            formatted.setLength(5)
        }

        // 只在内容真正变化时才更新，避免频繁 setText
        if (formatted.toString() != rawInput) {
            editText.setText(formatted.toString())
            editText.setSelection(formatted.length)
        }

        updating = false
    }
}
