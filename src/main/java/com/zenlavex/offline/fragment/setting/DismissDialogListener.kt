package com.zenlavex.offline.fragment.setting

import android.app.Dialog
import android.view.View

/**
 * Dismisses the given dialog when the cancel button is clicked. Only dismisses the dialog: no
 * setting is saved or reverted.
 */
internal class DismissDialogListener(private val dialog: Dialog) : View.OnClickListener {
  public override fun onClick(view: View?): Unit {
    dialog.dismiss()
  }
}
