/*
 * Tells whether a key code means "confirm": D-pad center, Enter, numpad Enter, or the gamepad A or
 * Select button.
 */
package eu.dorvato.app.ui.util;

import android.view.KeyEvent;

public class KeyUtils {
  public static boolean isConfirmKey(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
        || keyCode == KeyEvent.KEYCODE_ENTER
        || keyCode == KeyEvent.KEYCODE_BUTTON_A
        || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT
        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
  }
}
