/*
 * Bottom sheet that lists the provinces passed in the "province_list" argument and returns the
 * tapped one to the parent fragment manager under "result_province". A missing or empty list
 * closes the sheet before anything is bound. It reuses the country sheet layout and the country
 * row layout. When the dialog shows, it is forced open at 90% of the screen height.
 */
package payment.sheet

import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.theme.ViewStyler
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.soltelio.payment.R
import com.soltelio.payment.data.model.Province
import com.soltelio.payment.theme.ThemeManager

class ProvinceSheet : BaseSheetFragment(R.layout.fragment_payment_country), View.OnClickListener {

    private lateinit var ivBack: ImageView
    private lateinit var paymentCardRv: RecyclerView

    private var adapter: ProvinceAdapter? = null
    /**
     * Assigned only in setUp and only when the argument list has entries; setupList reads it and
     * would throw if it were still unassigned.
     */
    private lateinit var provinceList: ArrayList<Province>

    override fun configureDialog(dialog: BottomSheetDialog) {
        dialog.setOnShowListener { expandSheet(dialog, this, it) }
    }

    /**
     * Must run before setUp, because setupList attaches the adapter to paymentCardRv.
     */
    override fun bindViews(view: View) {
        ivBack = view.findViewById(R.id.ivBack)
        paymentCardRv = view.findViewById(R.id.paymentCardRv)

        ivBack.setOnClickListener(this)

        if (!ThemeManager.hasTypefaceProvider()) return
        ViewStyler.applyTypeface(view, ThemeManager.resolveTypeface())
    }

    /**
     * API 33 and above use the typed getParcelableArrayList, and older versions use the untyped
     * overload.
     */
    override fun setUp() {
        val list: ArrayList<Province>? =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments?.getParcelableArrayList(
                    "province_list",
                    Province::class.java
                )
            }
            else {
                arguments?.getParcelableArrayList<Province>("province_list")
            })?.takeIf { it.isNotEmpty() }

        // Nothing to choose from, so close the sheet
        if (list == null) {
            // dismissAllowingStateLoss does not throw if the fragment state has already been
            // saved, which dismiss would do.
            dismissAllowingStateLoss()
            // Returning here skips setupList, so provinceList is never read while unassigned.
            return
        }
        provinceList = list

        setupList()
    }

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
        adapter = ProvinceAdapter(requireContext(), R.layout.item_country)
        paymentCardRv.adapter = adapter
        adapter?.setItems(provinceList)
        // The adapter is typed Any, so each clicked item is cast back to Province.
        adapter?.onItemClickListener = { position, province ->
            selectProvince(this, position, province as Province)
        }
    }

    /**
     * The parent reads the result on this same fragment manager under request key
     * "result_province" and bundle key "province". The sheet closes after posting.
     */
    private fun selectProvince(listener: ProvinceSheet, position: Int, province: Province) {
        val result = Bundle().apply {
            putParcelable("province", province)
        }
        listener.parentFragmentManager.setFragmentResult("result_province", result)

        listener.dismiss()
    }

    private fun expandSheet(
        dialog: Dialog,
        sheet: ProvinceSheet,
        di: DialogInterface
    ) {
        val bottomSheet =
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        if (bottomSheet != null) {
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // A 2400 px screen gives 2160 px, used for both the maximum height and the peek height
            // so collapsed and expanded match.
            val heightPx = (sheet.resources.displayMetrics.heightPixels * 0.9).toInt()
            behavior.maxHeight = heightPx
            behavior.peekHeight = heightPx
            // MATCH_PARENT lets a short list still fill the sheet up to maxHeight.
            bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            // Shows the sheet fully open straight away.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
