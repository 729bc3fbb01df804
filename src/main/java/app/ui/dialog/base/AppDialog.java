package app.ui.dialog.base;

/**
 * Declares nothing of its own and behaves exactly as BaseAppDialog.
 */
public class AppDialog extends BaseAppDialog {
}
