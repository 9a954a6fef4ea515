/*
 * Call bind before watch: watch reads the EditText stored by bind, and each watch call adds one
 * more TextWatcher to it.
 */
package app.options

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Attaches a TextWatcher to one EditText and forwards each callback with that EditText first:
 * `EditTextWatcherBinder().bind(editText).watch(listener)`.
 */
class EditTextWatcherBinder {
    private var editText: EditText? = null

    fun bind(editText: EditText): EditTextWatcherBinder {
        this.editText = editText
        return this
    }

    fun watch(listener: EditTextWatcher) {
        // Copied so each watcher keeps reporting the EditText that was bound when it was added,
        // even if bind is later called with another.
        val target = editText
        // Without an earlier bind, target is null and no watcher is attached.
        target?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                listener.beforeTextChanged(target, s, start, count, after)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                listener.onTextChanged(target, s, start, before, count)
            }

            override fun afterTextChanged(s: Editable?) {
                listener.afterTextChanged(target, s)
            }
        })
    }
}
