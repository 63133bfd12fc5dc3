/*
 * Base for bottom sheet fragments that cannot be closed by an outside tap, the back key or
 * dragging, and that inflate the single layout passed to the constructor. Subclasses supply
 * bindViews and setUp, which run in that order once the view exists, and may adjust the dialog in
 * configureDialog. The report methods first set the activity status, then complete or fail the
 * payment. When the host is not a PPPaymentActivity they do nothing.
 */
package payment.sheet

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.soltelio.payment.ui.PPPaymentActivity

/**
 * 底部弹窗片段基类。
 * 集中处理：禁止点外部关闭、拦截返回键、禁用拖动。
 * 同时统一提供状态上报方法。
 */
abstract class BaseSheetFragment(
    val layoutRes: Int
) : BottomSheetDialogFragment() {

    final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 在 Dialog 创建阶段集中配置所有行为
        val dialog = BottomSheetDialog(requireContext())
        // 允许子类进一步配置
        configureDialog(dialog)
        // 禁止点击外部关闭
        dialog.setCanceledOnTouchOutside(false)
        // 返回键拦截逻辑
        dialog.setOnKeyListener { dlg, keyCode, event -> isBackKey(dlg, keyCode, event) }
        // 禁用整页拖动关闭手势
        dialog.behavior.isDraggable = false
        return dialog
    }

    open fun configureDialog(dialog: BottomSheetDialog) {
        // 默认空实现；子类可按需配置
    }

    companion object {
        /** 返回键拦截规则：返回键事件一律消费，其余按键不处理。 */
        fun isBackKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
            // Returning true consumes every back key event, so the dialog never reacts to back,
            // while other keys return false and get default handling.
            if (keyCode != KeyEvent.KEYCODE_BACK) return false
            return true
        }
    }

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(layoutRes, container, false)
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 初始化控件与逻辑由子类实现
        bindViews(view)
        setUp()
    }

    /**
     * 绑定控件与点击事件
     */
    abstract fun bindViews(view: View)

    /**
     * 初始化逻辑
     */
    abstract fun setUp()

    fun setStatusMessage(statusMessage: String?) {
        // A null or blank message leaves the activity status untouched, and the completion or
        // failure call in the report methods still runs.
        if (statusMessage.isNullOrBlank()) return
        val activity = activity as? PPPaymentActivity ?: return
        if (statusMessage.isNotBlank()) activity.status = statusMessage
    }

    fun reportStatus(status: String) {
        setStatusMessage(status)
        (activity as? PPPaymentActivity)?.completePayment(status)
    }

    fun reportMessage(message: String, statusMessage: String?) {
        setStatusMessage(statusMessage)
        (activity as? PPPaymentActivity)?.failPayment(message, statusMessage)
    }
}
