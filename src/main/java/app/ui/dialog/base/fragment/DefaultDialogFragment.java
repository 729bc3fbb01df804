/*
 * A concrete dialog that uses the app_dialog layout and does no extra view setup. Its
 * applyWindowParams override only forwards to the base, so the window defaults set in
 * onCreateDialog still apply.
 */
package app.ui.dialog.base.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.king.app.dialog.R;

public class DefaultDialogFragment extends BaseDialogFragment {

    public static final int     DEFAULT_VALUE = 0;

   @Override
   public int getLayoutId () {
      return R.layout.app_dialog;
   }

   /**
    * This is left empty, so no click listener, not even dismissClickListener, is attached to the
    * inflated views.
    */
   @Override
    public void initViews(View view) {

    }

   @Override
   public void applyWindowParams (Context context, Dialog dialog, int gravity, float widthPercent, int offsetX, int offsetY, float horizontalMargin, float verticalMargin, float horizontalWeight, float verticalWeight, int animStyle) {
      super.applyWindowParams (
            context, dialog, gravity, widthPercent, offsetX, offsetY, horizontalMargin, verticalMargin, horizontalWeight, verticalWeight, animStyle
      );
   }
}
