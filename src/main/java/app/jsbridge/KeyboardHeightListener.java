package app.jsbridge;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public final class KeyboardHeightListener implements
   ViewTreeObserver.OnGlobalLayoutListener {

   /**
    * One shared listener, so the same instance can later be removed from the observer.
    */
   public static final KeyboardHeightListener INSTANCE = new KeyboardHeightListener ();

   @Override
   public final void onGlobalLayout () {
      Rect visibleFrame = new Rect ();

      // SharedViewState fields must be set before any layout pass, or this callback throws.
      Activity activity = SharedViewState.activity;
      View decorView = activity.getWindow ().getDecorView ();

      // The visible frame stops above the soft keyboard, so visibleFrame.bottom drops while it is open.
      decorView.getWindowVisibleDisplayFrame (visibleFrame);

      // fit the content view to the bottom of the visible display frame
      // only on a change, since each new layout calls this listener again
      FrameLayout.LayoutParams params = SharedViewState.layoutParams;
      if (params.height != visibleFrame.bottom) {
         params.height = visibleFrame.bottom;
         View content = SharedViewState.view;
         content.requestLayout ();
      }
   }
}
