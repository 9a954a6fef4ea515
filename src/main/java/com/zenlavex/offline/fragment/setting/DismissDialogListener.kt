package com.zenlavex.offline.fragment.setting

import android.app.Dialog
import android.view.View

/**
 * Dismisses the given dialog when the view is clicked.
 */
internal class DismissDialogListener(private val dialog: Dialog) : View.OnClickListener {
  public override fun onClick(view: View?): Unit {
    dialog.dismiss()
  }
}
