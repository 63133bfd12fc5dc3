/*
 * A Dialog that keeps its context and layout id and makes every view lookup strict.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public final class PaymentDialog extends Dialog {
    public static int dialogCount;
    public final Context context;
    public final int layoutResId;

    public PaymentDialog(Context context, int layoutResId) {
        super(context);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    /**
     * Throws when the layout has no view with the given id.
     */
    @Override
    public final View findViewById(int id) {
        View view = super.findViewById(id);
        if (view != null) {
            return view;
        }
        // The message, in Chinese, names the missing id; callers can use the returned view without
        // null checks.
        throw new IllegalArgumentException("布局中未找到ID为" + id + " 的控件");
    }
}
