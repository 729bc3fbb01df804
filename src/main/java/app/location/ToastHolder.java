/*
 * Mutable holder for one Toast reference, so code can share or replace it.
 */
package app.location;

import android.widget.Toast;

public class ToastHolder {

    public Toast toast;
}
