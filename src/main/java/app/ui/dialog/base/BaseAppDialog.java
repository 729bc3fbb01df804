package app.ui.dialog.base;

/**
 * Has no members, only the implicit no-argument constructor.
 */
public class BaseAppDialog {
}
