package eu.dorvato.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.dorvato.app.DorvaToApp;
import eu.dorvato.app.R;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.ThemeHelper;

/**
 * Helper pro zobrazení PIN klávesnice pro Parental Control
 * 4místný numerický PIN s výchozí hodnotou 1234
 */
public class PinKeypadDialog {



  /**
   * Zobrazí PIN klávesnici a ověří PIN
   * 
   * @param context Kontext aktivity
   * @param title Název nastavení k odemčení
   * @param subtitle Text pod nadpisem
   * @param onSuccess Callback při úspěšném odemčení
   * @return Dialog instance
   */
  public static Dialog show(Context context, String title, String subtitle, Runnable onSuccess) {
    // A null expectedPin makes validation use the PIN from DorvaToApp, or the default.
    return show(context, title, subtitle, null, onSuccess, null);
  }
  
  /**
   * Zobrazí PIN klávesnici a ověří PIN s možností cancel callback
   * 
   * @param context Kontext aktivity
   * @param title Název nastavení k odemčení
   * @param subtitle Text pod nadpisem
   * @param onSuccess Callback při úspěšném odemčení
   * @param onCancel Callback při zrušení dialogu
   * @return Dialog instance
   */
  public static Dialog show(Context context, String title, String subtitle, Runnable onSuccess, Runnable onCancel) {
    // Like the four-argument overload, with onCancel run when the user backs out.
    return show(context, title, subtitle, null, onSuccess, onCancel);
  }
  
  /**
   * Zobrazí PIN klávesnici a ověří PIN s možností cancel callback a explicitním expectedPin
   * 
   * @param context Kontext aktivity
   * @param title Název nastavení k odemčení
   * @param subtitle Text pod nadpisem
   * @param expectedPin Očekávaný PIN (pokud null, použije se PIN z DorvaToApp)
   * @param onSuccess Callback při úspěšném odemčení
   * @param onCancel Callback při zrušení dialogu
   * @return Dialog instance
   */
  public static Dialog show(Context context, String title, String subtitle, String expectedPin, Runnable onSuccess, Runnable onCancel) {
    // Without a context no dialog is built, and neither onSuccess nor onCancel will ever run.
    if (context == null) return null;
    
    Dialog dialog = new DialogHelper.SafeTvDialog(context, ThemeHelper.getDialogThemeStyleRes(context));
    dialog.setContentView(R.layout.dialog_pin_keypad);
    
    // Nastavení vlastního dialogu
    DialogHelper.setupCustomDialog(dialog);
    
    // Najdi views
    TextView titleView = dialog.findViewById(R.id.tv_pin_title);
    TextView subtitleView = dialog.findViewById(R.id.tv_pin_subtitle);
    TextView tvError = dialog.findViewById(R.id.tv_pin_error);
    
    // A null or empty title or subtitle leaves the layout's own text in place.
    if (title != null && !title.isEmpty() && titleView != null) {
      titleView.setText(title);
    }
    
    if (subtitle != null && !subtitle.isEmpty() && subtitleView != null) {
      subtitleView.setText(subtitle);
    }
    
    // Najdi PIN indikátory (4 části)
    TextView[] dots = {
      dialog.findViewById(R.id.pin_dot_1),
      dialog.findViewById(R.id.pin_dot_2),
      dialog.findViewById(R.id.pin_dot_3),
      dialog.findViewById(R.id.pin_dot_4)
    };
    
    // Aktuální PIN
    final StringBuilder pinBuffer = new StringBuilder();
    
    // Aktualizuj zobrazení PIN indikátorů
    final int accentColor = ThemeHelper.getAccentColor(context);
    // ARGB white with alpha 0x66 (102 of 255, about 40 %) for unfilled dots.
    final int mutedColor = Color.parseColor("#66FFFFFF");
    
    final Runnable updateDots = new Runnable() {
      @Override
      public void run() {
        // Dots before the buffer length are filled and the rest are empty. With 2 digits typed,
        // dots 1 and 2 are filled.
        for (int i = 0; i < dots.length; i++) {
          if (dots[i] != null) {
            if (i < pinBuffer.length()) {
              dots[i].setText("●"); // plný kruh
              dots[i].setTextColor(accentColor);
            } else {
              dots[i].setText("○"); // prázdný kruh
              dots[i].setTextColor(mutedColor);
            }
          }
        }
      }
    };
    
    // Validuj PIN
    final Runnable validatePin = new Runnable() {
      @Override
      public void run() {
        // Získej PIN kód z DorvaToApp nastavení (nebo expectedPin parametr, nebo default 1234)
        String actualPin = "1234"; // default
        
        // Pokud je expectedPin předán, použij ho
        if (expectedPin != null && !expectedPin.trim().isEmpty()) {
          actualPin = expectedPin.trim();
        } else {
          // Jinak zkus načíst z DorvaToApp
          DorvaToApp app = DorvaToApp.getInstance();
          if (app != null && app.getPinCode() != null && !app.getPinCode().trim().isEmpty()) {
            actualPin = app.getPinCode().trim();
          }
        }
        
        // Only a four-digit actualPin can ever match, because add() never lets the buffer grow
        // past four digits.
        if (actualPin.equals(pinBuffer.toString())) {
          // PIN správný - zavři dialog a spusť callback
          dialog.dismiss();
          if (onSuccess != null) {
            onSuccess.run();
          }
        } else {
          // PIN nesprávný - zobraz chybu a resetuj
          if (tvError != null) {
            // The error stays visible until the next digit or delete hides it.
            tvError.setText(R.string.parental_pin_incorrect);
            tvError.setVisibility(View.VISIBLE);
          }
          
          // Resetuj PIN
          pinBuffer.setLength(0);
          updateDots.run();
        }
      }
    };
    
    // Handler pro klávesnici
    class KeypadHandler {


      void add(char digit) {
        // Digits pressed after the fourth are ignored until a wrong PIN clears the buffer or
        // delete() removes one.
        if (pinBuffer.length() < 4) {
          pinBuffer.append(digit);
          if (tvError != null) {
            // INVISIBLE rather than GONE keeps the error line's space, so the keypad does not
            // shift when it hides.
            tvError.setVisibility(View.INVISIBLE);
          }
          updateDots.run();
          
          // Automaticky validuj při 4 číslicích
          if (pinBuffer.length() == 4) {
            // Validace po krátké prodlevě
            dots[3].postDelayed(new Runnable() {
              @Override
              public void run() {
                if (dialog.isShowing()) {
                  validatePin.run();
                }
              }
            }, 120);
          }
        }
      }
      
      /**
       * Delete on an empty buffer does nothing.
       */
      void delete() {
        if (pinBuffer.length() > 0) {
          pinBuffer.deleteCharAt(pinBuffer.length() - 1);
          if (tvError != null) {
            tvError.setVisibility(View.INVISIBLE);
          }
          updateDots.run();
        }
      }
    }
    
    final KeypadHandler keypadHandler = new KeypadHandler();
    
    // Číselné klávesy
    final int[] numButtonIds = {
      R.id.btn_num_0, R.id.btn_num_1, R.id.btn_num_2, R.id.btn_num_3, R.id.btn_num_4,
      R.id.btn_num_5, R.id.btn_num_6, R.id.btn_num_7, R.id.btn_num_8, R.id.btn_num_9
    };
    
    for (int i = 0; i < numButtonIds.length; i++) {
      // The index becomes the digit, so numButtonIds must stay ordered btn_num_0 to btn_num_9. For
      // example, i = 5 gives '5'.
      final char digit = (char) ('0' + i);
      Button btn = dialog.findViewById(numButtonIds[i]);
      if (btn != null) {
        ThemeHelper.applyThemeToButton(btn, false); // false = secondary button
        btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            keypadHandler.add(digit);
          }
        });
      }
    }
    
    // Backspace
    Button btnBackspace = dialog.findViewById(R.id.btn_num_backspace);
    if (btnBackspace != null) {
      ThemeHelper.applyThemeToButton(btnBackspace, false); // false = secondary button
      btnBackspace.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        keypadHandler.delete();
        }
      });
    }
    
    // OK
    Button btnOk = dialog.findViewById(R.id.btn_num_ok);
    if (btnOk != null) {
      ThemeHelper.applyThemeToButton(btnOk, true); // true = primary button
      btnOk.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // OK validates whatever has been typed. Fewer than four digits counts as a wrong PIN,
          // which shows the error and clears the buffer.
          validatePin.run();
        }
      });
    }
    
    // Zrušit
    Button btnCancel = dialog.findViewById(R.id.btn_num_cancel);
    if (btnCancel != null) {
      ThemeHelper.applyThemeToButton(btnCancel, false); // false = secondary button
      btnCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          // Zavolej onCancel callback
          if (onCancel != null) {
            onCancel.run();
          }
        }
      });
    }
    
    // Přidej cancel listener pro případ, že uživatel zavře dialog jinak (Back key, kliknutí mimo dialog)
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Zavolej onCancel callback
        if (onCancel != null) {
          onCancel.run();
        }
      }
    });
    
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is handled. ACTION_UP and other actions fall through to return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // KEYCODE_0..KEYCODE_9 are consecutive, so the offset is the digit, e.g. KEYCODE_7 -
            // KEYCODE_0 = 7 gives '7'.
            char digit = (char) ('0' + (keyCode - KeyEvent.KEYCODE_0));
            keypadHandler.add(digit);
            return true;
          }
          if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            // The numpad codes are also consecutive, so they map the same way: KEYCODE_NUMPAD_3
            // gives '3'.
            char digit = (char) ('0' + (keyCode - KeyEvent.KEYCODE_NUMPAD_0));
            keypadHandler.add(digit);
            return true;
          }
          if (keyCode == KeyEvent.KEYCODE_DEL) {
            keypadHandler.delete();
            return true;
          }
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here, so onCancel runs exactly once on this path. dismiss() does
            // not fire the OnCancelListener below.
            dialog.dismiss();
            // Zavolej onCancel callback
            if (onCancel != null) {
              onCancel.run();
            }
            return true;
          }
        }
        return false;
      }
    });
    
    dialog.show();
    
    // Nastav fokus na první tlačítko
    Button btn1 = dialog.findViewById(R.id.btn_num_1);
    if (btn1 != null) {
      // Focus is requested in a post after show(), once the button is attached to the shown
      // window. Key presses then start on digit 1.
      btn1.post(new Runnable() {
        @Override
        public void run() {
        btn1.requestFocus();
        }
      });
    }
    
    return dialog;
  }
  
  /**
   * Zobrazí PIN klávesnici pro nastavení nového PIN kódu
   * 
   * @param context Kontext aktivity
   * @param title Název (např. "Set PIN")
   * @param subtitle Text pod nadpisem (např. "Enter new 4-digit PIN")
   * @param callback Callback s novým PIN kódem při úspěšném potvrzení
   * @return Dialog instance
   */
  public static Dialog showSetPin(Context context, String title, String subtitle, final PinSetCallback callback) {
    if (context == null) return null;
    
    Dialog dialog = new DialogHelper.SafeTvDialog(context, ThemeHelper.getDialogThemeStyleRes(context));
    dialog.setContentView(R.layout.dialog_pin_keypad);
    
    // Nastavení vlastního dialogu
    DialogHelper.setupCustomDialog(dialog);
    
    // Najdi views
    TextView titleView = dialog.findViewById(R.id.tv_pin_title);
    TextView subtitleView = dialog.findViewById(R.id.tv_pin_subtitle);
    TextView tvError = dialog.findViewById(R.id.tv_pin_error);
    
    if (title != null && !title.isEmpty() && titleView != null) {
      titleView.setText(title);
    }
    
    if (subtitle != null && !subtitle.isEmpty() && subtitleView != null) {
      subtitleView.setText(subtitle);
    }
    
    // Najdi PIN indikátory (4 části)
    TextView[] dots = {
      dialog.findViewById(R.id.pin_dot_1),
      dialog.findViewById(R.id.pin_dot_2),
      dialog.findViewById(R.id.pin_dot_3),
      dialog.findViewById(R.id.pin_dot_4)
    };
    
    // Aktuální PIN
    final StringBuilder pinBuffer = new StringBuilder();
    
    // Aktualizuj zobrazení PIN indikátorů
    final int accentColor = ThemeHelper.getAccentColor(context);
    final int mutedColor = Color.parseColor("#66FFFFFF");
    
    final Runnable updateDots = new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < dots.length; i++) {
          if (dots[i] != null) {
            if (i < pinBuffer.length()) {
              dots[i].setText("●"); // plný kruh
              dots[i].setTextColor(accentColor);
            } else {
              dots[i].setText("○"); // prázdný kruh
              dots[i].setTextColor(mutedColor);
            }
          }
        }
      }
    };
    
    // Potvrdit nový PIN (automaticky při 4 číslicích)
    final Runnable completePin = new Runnable() {
      @Override
      public void run() {
        String finalPin = pinBuffer.toString();
        // The new PIN is reported only at exactly four digits. It is taken as typed, with no
        // second entry to confirm it.
        if (finalPin.length() == 4) {
          dialog.dismiss();
          if (callback != null) {
            // The callback gets the raw digit string, e.g. "0420". Keeping it as a string
            // preserves leading zeros.
            callback.onPinSet(finalPin);
          }
        }
      }
    };
    
    // Handler pro klávesnici (automatické spuštění při 4 číslicích)
    class KeypadHandlerForSet {

      void add(char digit) {
        if (pinBuffer.length() < 4) {
          pinBuffer.append(digit);
          if (tvError != null) {
            tvError.setVisibility(View.INVISIBLE);
          }
          updateDots.run();
          
          // Automaticky potvrď při 4 číslicích
          if (pinBuffer.length() == 4) {
            // Potvrzení po krátké prodlevě
            dots[3].postDelayed(new Runnable() {
              @Override
              public void run() {
                if (dialog.isShowing()) {
                  completePin.run();
                }
              }
            }, 120);
          }
        }
      }
      
      void delete() {
        if (pinBuffer.length() > 0) {
          pinBuffer.deleteCharAt(pinBuffer.length() - 1);
          if (tvError != null) {
            tvError.setVisibility(View.INVISIBLE);
          }
          updateDots.run();
        }
      }
    }
    
    final KeypadHandlerForSet keypadHandler = new KeypadHandlerForSet();
    
    // Číselné klávesy
    final int[] numButtonIds = {
      R.id.btn_num_0, R.id.btn_num_1, R.id.btn_num_2, R.id.btn_num_3, R.id.btn_num_4,
      R.id.btn_num_5, R.id.btn_num_6, R.id.btn_num_7, R.id.btn_num_8, R.id.btn_num_9
    };
    
    for (int i = 0; i < numButtonIds.length; i++) {
      final char digit = (char) ('0' + i);
      Button btn = dialog.findViewById(numButtonIds[i]);
      if (btn != null) {
        ThemeHelper.applyThemeToButton(btn, false); // false = secondary button
        btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            keypadHandler.add(digit);
          }
        });
      }
    }
    
    // Backspace
    Button btnBackspace = dialog.findViewById(R.id.btn_num_backspace);
    if (btnBackspace != null) {
      ThemeHelper.applyThemeToButton(btnBackspace, false); // false = secondary button
      btnBackspace.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        keypadHandler.delete();
        }
      });
    }
    
    // OK (ruční potvrzení vedle automatického spuštění)
    Button btnOk = dialog.findViewById(R.id.btn_num_ok);
    if (btnOk != null) {
      ThemeHelper.applyThemeToButton(btnOk, true); // true = primary button
      btnOk.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Spusť jen pokud má 4 číslice
          if (pinBuffer.length() == 4) {
            completePin.run();
          } else if (tvError != null) {
            tvError.setText(context.getString(R.string.msg_enter_4_digits));
            tvError.setVisibility(View.VISIBLE);
          }
        }
      });
    }
    
    // Zrušit
    Button btnCancel = dialog.findViewById(R.id.btn_num_cancel);
    if (btnCancel != null) {
      ThemeHelper.applyThemeToButton(btnCancel, false); // false = secondary button
      btnCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Cancelling while setting a PIN just closes the dialog. PinSetCallback is not called,
          // so the caller hears nothing.
          dialog.dismiss();
        }
      });
    }
    
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            char digit = (char) ('0' + (keyCode - KeyEvent.KEYCODE_0));
            keypadHandler.add(digit);
            return true;
          }
          if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            char digit = (char) ('0' + (keyCode - KeyEvent.KEYCODE_NUMPAD_0));
            keypadHandler.add(digit);
            return true;
          }
          if (keyCode == KeyEvent.KEYCODE_DEL) {
            keypadHandler.delete();
            return true;
          }
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the dialog the same way as Cancel, without a callback.
            dialog.dismiss();
            return true;
          }
        }
        return false;
      }
    });
    
    dialog.show();
    
    // Nastav fokus na první tlačítko
    Button btn1 = dialog.findViewById(R.id.btn_num_1);
    if (btn1 != null) {
      btn1.post(new Runnable() {
        @Override
        public void run() {
        btn1.requestFocus();
        }
      });
    }
    
    return dialog;
  }

  /**
   * Callback s nově nastaveným PIN kódem
   */
  public interface PinSetCallback {
    void onPinSet(String pin);
  }

  /**
   * Callback interface pro PIN dialog
   */
  public interface PinCallback {
    void onCancel();

    void onSuccess();
  }
}
