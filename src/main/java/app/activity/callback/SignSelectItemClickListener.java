/*
 * On a tap in the sign list, returns the tapped sign's page number and the sign list to the caller
 * through the activity result, then closes the activity.
 */
package app.activity.callback;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.ixlano.www.activity.SignSelectActivity;

import java.util.ArrayList;

final public class SignSelectItemClickListener implements AdapterView.OnItemClickListener {
    public final SignSelectActivity activity;

    public SignSelectItemClickListener(SignSelectActivity aActivity) {
        super();
        activity = aActivity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position,long id) {
        Log.println(Log.INFO, String.valueOf(position), String.valueOf(view.getClass()));
        int pageNo = activity.signs.get(position).getPageNo();

        // The launching intent is reused as the result intent, so any extras it already carried go
        // back to the caller alongside pageno and marks.
        Intent resultIntent = activity.getIntent();
        resultIntent.putExtra("pageno", pageNo);
        // A new ArrayList copies the signs, so the extra is a Serializable list independent of
        // later changes to activity.signs.
        resultIntent.putExtra("marks", new ArrayList(activity.signs));

        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }
}
