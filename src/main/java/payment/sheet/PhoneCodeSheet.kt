/*
 * Bottom sheet that lists the dialing codes from the bundled phone_codes.json asset. A tap posts
 * the chosen PhoneCodeData to the parent fragment manager under "result_phone_code" and closes the
 * sheet. bindViews has to come before setUp, because setupList attaches the adapter to the
 * lateinit RecyclerView. When the dialog shows, it is opened fully at 90% of the screen height.
 */
package payment.sheet

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.theme.ViewStyler
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.soltelio.payment.R
import com.soltelio.payment.data.model.PhoneCodeData
import com.soltelio.payment.theme.ThemeManager
import payment.util.DeviceInfoUtils

class PhoneCodeSheet : BaseSheetFragment(R.layout.fragment_payment_phone_code), View.OnClickListener {

    private lateinit var ivBack: ImageView
    private lateinit var paymentCardRv: RecyclerView

    private var adapter: PhoneCodeAdapter? = null

    /**
     * The show listener runs once the dialog's bottom-sheet container exists, which expandSheet
     * needs to find.
     */
    override fun configureDialog(dialog: BottomSheetDialog) {
        dialog.setOnShowListener { expandSheet(dialog, this, it) }
    }

    override fun bindViews(view: View) {
        ivBack = view.findViewById(R.id.ivBack)
        paymentCardRv = view.findViewById(R.id.paymentCardRv)

        ivBack.setOnClickListener(this)

        // The custom typeface is applied only when a provider is registered, and the early return
        // leaves the layout fonts unchanged otherwise.
        if (!ThemeManager.hasTypefaceProvider()) return
        ViewStyler.applyTypeface(view, ThemeManager.resolveTypeface())
    }

    override fun setUp() {
        setupList()
    }

    /**
     * Only the back icon reacts, and it closes the sheet without posting a result.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> {
                dismiss()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    private fun setupList() {
        adapter = PhoneCodeAdapter(requireContext(), R.layout.item_phone_code)
        val gson = Gson()
        val json = DeviceInfoUtils.readAssetFile(requireActivity(), "phone_codes.json")
        // The TypeToken subclass carries the element type that erasure would lose, so the parsed
        // entries are PhoneCodeData objects.
        val type = PhoneCodeListType().type
        val phonecodeList = gson.fromJson<List<PhoneCodeData>>(json, type)
        adapter?.setItems(phonecodeList)
        paymentCardRv.adapter = adapter

        // The adapter is typed Any, so the clicked entry is cast back to PhoneCodeData before it
        // is passed on.
        adapter?.onItemClickListener = { position, phoneCode ->
            selectPhoneCode(this, position, phoneCode as PhoneCodeData)
        }
    }

    /**
     * Posts the chosen entry under key "phone_code" with request key "result_phone_code" on the
     * parent fragment manager, then dismisses the sheet, so the listener must be registered there.
     */
    private fun selectPhoneCode(listener: PhoneCodeSheet, position: Int, phoneCode: PhoneCodeData) {
        val result = Bundle().apply {
            putParcelable("phone_code", phoneCode)
        }
        listener.parentFragmentManager.setFragmentResult("result_phone_code", result)

        listener.dismiss()
    }

    private fun expandSheet(
        dialog: Dialog,
        sheet: PhoneCodeSheet,
        di: DialogInterface
    ) {
        val bottomSheet =
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        if (bottomSheet != null) {
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // With a 2000 px screen this gives 1800 px, used for both the maximum height and the
            // peek height so the sheet never rests part-open.
            val heightPx = (sheet.resources.displayMetrics.heightPixels * 0.9).toInt()
            behavior.maxHeight = heightPx
            behavior.peekHeight = heightPx
            // MATCH_PARENT makes the container fill up to maxHeight even when there are only a few
            // entries.
            bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            // Opens the sheet fully at once instead of at peek height.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
