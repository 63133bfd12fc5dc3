/*
 * Bottom sheet that lists the countries from the bundled countries.json asset and returns the
 * tapped one to its parent fragment manager as a "result_country" fragment result, then closes.
 * bindViews must run before setUp, because setupList uses the lateinit RecyclerView that bindViews
 * assigns. When the dialog shows, it is forced fully open at 90% of the screen height.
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
import com.soltelio.payment.data.model.CountryData
import com.soltelio.payment.theme.ThemeManager
import payment.util.DeviceInfoUtils

class CountrySheet : BaseSheetFragment(R.layout.fragment_payment_country), View.OnClickListener {

    private lateinit var ivBack: ImageView
    private lateinit var paymentCardRv: RecyclerView

    private var adapter: CountryAdapter? = null

    /**
     * Waits for the show event because the Material bottom-sheet container is only in the dialog's
     * view tree by then.
     */
    override fun configureDialog(dialog: BottomSheetDialog) {
        dialog.setOnShowListener { expandSheet(dialog, this, it) }
    }

    override fun bindViews(view: View) {
        ivBack = view.findViewById(R.id.ivBack)
        paymentCardRv = view.findViewById(R.id.paymentCardRv)

        ivBack.setOnClickListener(this)

        // Without a registered typeface provider, the views keep the fonts from their layout.
        if (!ThemeManager.hasTypefaceProvider()) return
        ViewStyler.applyTypeface(view, ThemeManager.resolveTypeface())
    }

    override fun setUp() {
        setupList()
    }

    /**
     * Only the back icon is handled, and a click on any other view does nothing.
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
        adapter = CountryAdapter(requireContext(), R.layout.item_country)
        val gson = Gson()
        val json = DeviceInfoUtils.readAssetFile(requireActivity(), "countries.json")
        // The TypeToken subclass keeps the element type that erasure would otherwise lose, so Gson
        // builds CountryData objects instead of maps.
        val type = CountryListType().type
        val countryList = gson.fromJson<List<CountryData>>(json, type)
        adapter?.setItems(countryList)
        paymentCardRv.adapter = adapter

        // The adapter is typed Any, so the clicked item is cast back to CountryData before it is
        // returned.
        adapter?.onItemClickListener = { position, country ->
            selectCountry(this, position, country as CountryData)
        }
    }

    /**
     * The parent has to listen for "result_country" on this same fragment manager and read the
     * parcelable under "country". The sheet is dismissed only after the result is posted.
     */
    private fun selectCountry(listener: CountrySheet, position: Int, country: CountryData) {
        val result = Bundle().apply {
            putParcelable("country", country)
        }
        listener.parentFragmentManager.setFragmentResult("result_country", result)

        listener.dismiss()
    }

    private fun expandSheet(
        dialog: Dialog,
        sheet: CountrySheet,
        di: DialogInterface
    ) {
        val bottomSheet =
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        if (bottomSheet != null) {
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // For example, a screen 2400 px tall gives 2160 px, which becomes both the maximum
            // height and the peek height, so the collapsed and expanded heights match.
            val heightPx = (sheet.resources.displayMetrics.heightPixels * 0.9).toInt()
            behavior.maxHeight = heightPx
            behavior.peekHeight = heightPx
            // MATCH_PARENT lets the container grow up to maxHeight instead of wrapping a short
            // list.
            bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            // Opens the sheet fully at once instead of leaving it at peek height.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
