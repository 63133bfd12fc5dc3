/*
 * Reformats card number input as the user types, grouping digits in fours with spaces and updating
 * the brand icon through CardUtils. It must be attached as a TextWatcher to the same editText it
 * rewrites.
 */
package payment.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView

/**
 * 卡号格式化TextWatcher
 * 自动格式化卡号（每4位添加空格）并更新卡品牌图标
 */
class CardNumberWatcher(
    val cardIcon: ImageView,
    val editText: EditText
) : TextWatcher {
    
    /**
     * Guards against re-entry, because setText inside afterTextChanged fires this watcher again.
     */
    var updating = false
    
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // 不需要实现
    }
    
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // 不需要实现
    }
    
    override fun afterTextChanged(s: Editable?) {
        if (updating || s == null) return

        val text = s.toString()
        if (text.isEmpty()) {
            // 输入为空时，设置默认图标
            cardIcon.setImageResource(CardUtils.getCardIconRes(""))
            return
        }

        updating = true

        // 移除已有的空格
        val cleanString = text.replace(" ", "")

        // 识别卡片类型并更新图标
        val cardType = CardUtils.detectCardBrand(cleanString)
        cardIcon.setImageResource(CardUtils.getCardIconRes(cardType))

        // 每 4 位插入一个空格，并把光标移到末尾
        val formatted = StringBuilder()
        // A space goes before every fourth index, so "4111111111111111" becomes "4111 1111 1111
        // 1111". The cursor is then placed at the end.
        for (i in cleanString.indices) {
            if (i > 0 && i % 4 == 0) {
                formatted.append(" ")
            }
            formatted.append(cleanString[i])
        }
        editText.setText(formatted.toString())
        editText.setSelection(formatted.length)

        updating = false
    }
}
