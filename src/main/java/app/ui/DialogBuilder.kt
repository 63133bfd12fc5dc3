/*
 * Configures and creates a PaymentDialog. Callers set layoutResId, width and the cancel flags,
 * optionally call setWidthPercent, and then call create. create requires layoutResId, builds the
 * dialog, inflates and themes its content, and applies the width, a transparent background and the
 * cancel behaviour to its window.
 */
package app.ui

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import app.theme.ViewStyler
import com.soltelio.payment.theme.ThemeManager

class DialogBuilder(val context: Context) {

    var layoutResId: Int = -1
    var width: Int = WindowManager.LayoutParams.WRAP_CONTENT
    var cancelOnTouchOutside: Boolean = true
    var cancelable: Boolean = true

    /**
     * Sets width to 70 percent of the screen width in pixels, so 1080 px gives 756. From API 30 it
     * reads the current window bounds; on earlier versions it uses the default display metrics.
     */
    fun setWidthPercent(): DialogBuilder {
        val percent = 0.7f.coerceIn(0f, 1f)
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val screenWidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wm.currentWindowMetrics.bounds.width()
        } else {
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getMetrics(dm)
            dm.widthPixels
        }
        this.width = (screenWidth * percent).toInt()
        return this
    }

    fun create(): PaymentDialog {
        if (layoutResId == -1) {
            throw IllegalArgumentException("必须调用setLayoutResId()设置弹窗布局ID！")
        }
        val dialog = PaymentDialog(context, layoutResId)
        // This must run before setContentView, because Android rejects window feature requests
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val view = LayoutInflater.from(dialog.context).inflate(dialog.layoutResId, null)
        dialog.setContentView(view)

        // 对整个 Dialog 根视图应用主题字体
        if (ThemeManager.hasTypefaceProvider()) {
            ViewStyler.applyTypeface(view, ThemeManager.resolveTypeface())
        }

        val window = dialog.window
        window?.let { w ->
            val layoutParams = w.attributes.apply {
                width = this@DialogBuilder.width
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            w.attributes = layoutParams
            w.setBackgroundDrawableResource(android.R.color.transparent)
        }

        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside)
        dialog.setCancelable(cancelable)
        return dialog
    }
}
