package com.zenlavex.offline.fragment.setting

import android.app.Dialog
import android.view.View

// dismisses the given dialog when the cancel button is clicked
internal class DismissDialogListener(private val dialog: Dialog) :
    View.OnClickListener {

    /**
     * Only dismisses the dialog. No setting is saved or reverted.
     */
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
