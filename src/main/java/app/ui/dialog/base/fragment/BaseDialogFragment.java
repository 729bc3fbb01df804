/*
 * Base for dialog fragments that supply a layout id and a view-setup hook. onCreateDialog builds
 * the dialog with no title and no dismissal on outside touch, then sizes its window through
 * applyWindowParams, which subclasses may override. onCreateView inflates the layout, keeps it in
 * contentView and hands it to initViews. dismissClickListener can be set on any view to close the
 * dialog.
 */
package app.ui.dialog.base.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.king.app.dialog.R;

public abstract class BaseDialogFragment extends DialogFragment {
   public View contentView;

   /*** Dialog初始化回调*/
   @NonNull
   @Override
   public Dialog onCreateDialog (@Nullable Bundle savedInstanceState) {
      Dialog dialog = super.onCreateDialog (savedInstanceState);
      dialog.setCanceledOnTouchOutside (false);   //默认点击外部不消失
      // A window feature must be requested before the dialog's content is added, which is why this
      // happens here before the dialog is shown.
      dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);   //默认无标题样式
      // The defaults are no gravity, 85% of the screen width, and no offset, margins or weights.
      // For example, a 1080-pixel-wide display gives a 918-pixel-wide window.
      applyWindowParams (
            getContext (), dialog,
            Gravity.NO_GRAVITY,
            0.85f,                                  //宽度百分比
            0,
            0,            //向XY移动位置
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            R.style.app_dialog_scale_animation
      );
      return dialog;
   }

   @Nullable
   @Override
   public View onCreateView (
         @NonNull LayoutInflater inflater,
         @Nullable ViewGroup container,
         @Nullable Bundle savedInstanceState) {
      // Passing false leaves attaching the view to the fragment framework, and contentView is set
      // before initViews runs.
      contentView = inflater.inflate (getLayoutId (), container, false);
      initViews (contentView);
      return contentView;
   }

   /*** 获取布局文件ID*/
   public abstract int getLayoutId ();

   public abstract void initViews (View contentView);

   /*** 自定义 Dialog 的窗口属性*/
   public void applyWindowParams (
         Context context, Dialog dialog, int gravity, float widthPercent, int offsetX, int offsetY,
         float horizontalMargin, float verticalMargin, float horizontalWeight, float verticalWeight,
         int animStyle) {
      Window window = dialog.getWindow ();

      // The transparent color replaces the window's default background, so only the inflated
      // layout is drawn.
      window.setBackgroundDrawable (new ColorDrawable (0x00000000));

      WindowManager.LayoutParams params = window.getAttributes ();
      params.windowAnimations = animStyle;   //设置窗口动画
      // The cast truncates toward zero, so 0.85 of 1081 pixels gives 918.
      params.width = (int) (context.getResources ().getDisplayMetrics ().widthPixels * widthPercent);
      params.gravity = gravity;
      params.x = offsetX;
      params.y = offsetY;
      params.horizontalMargin = horizontalMargin;
      params.verticalMargin = verticalMargin;
      params.horizontalWeight = horizontalWeight;
      params.verticalWeight = verticalWeight;
      window.setAttributes (params);
   }

   /*** 点击取消*/
   public View.OnClickListener dismissClickListener = new View.OnClickListener () {
      @Override
      public void onClick (View v) {
         BaseDialogFragment.this.dismiss ();
      }
   };

}
