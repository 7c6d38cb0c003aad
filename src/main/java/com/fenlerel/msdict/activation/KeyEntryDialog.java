/*
 * Shows a numeric text dialog for entering a key, with the title, message and empty initial text
 * passed to the base dialog.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.fenlerel.msdict.viewer.R;

public class KeyEntryDialog extends DialogBase {

  public KeyEntryDialog(Context context, int requestCode,
                        TextInputDialog.TextInputListener listener,
                        TextInputDialog.TextInputValidator initor) {
    super(context, requestCode, listener, initor,
          R.string.enter_key,
          R.string.reg_enter_key, "", false);
  }

  @Override
  protected void onStart() {
    super.onStart();
    EditText e = getEditText();
    e.setInputType(InputType.TYPE_CLASS_NUMBER);
    e.setHint(R.string.reg_enter_key_hint);
    // limit the key to 13 characters
    InputFilter[] fs = e.getFilters();
    // The new length filter is added after any filters already set, so input limits from elsewhere
    // keep working.
    InputFilter[] bs = new InputFilter[fs != null ? fs.length + 1 : 1];
    if (fs != null)
      System.arraycopy(fs, 0, bs, 0, fs.length);
    bs[bs.length - 1] = new InputFilter.LengthFilter(13);
    e.setFilters(bs);
  }
}
