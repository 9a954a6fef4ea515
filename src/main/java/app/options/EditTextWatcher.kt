package app.options

import android.text.Editable
import android.widget.EditText

/**
 * TextWatcher callbacks that also say which EditText changed (see EditTextWatcherBinder).
 */
interface EditTextWatcher {
    fun beforeTextChanged(editText: EditText?, s: CharSequence?, start: Int, count: Int, after: Int)

    fun onTextChanged(editText: EditText?, s: CharSequence?, start: Int, before: Int, count: Int)

    fun afterTextChanged(editText: EditText?, s: Editable?)
}
