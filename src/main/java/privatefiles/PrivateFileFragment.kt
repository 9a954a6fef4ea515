/*
 * Collects a four-digit PIN from four single-character fields. Once all are filled, it stores each
 * digit as its own string preference, leaves this fragment and opens the e-mail confirmation
 * screen with the source value it was given.
 */
package privatefiles

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import app.ui.BaseFragment
import com.google.android.material.button.MaterialButton
import com.zenlavex.offline.R
import com.zenlavex.offline.ui.confirmemail.ConfirmEmailActivity

/**
 * The private-files PIN screen: takes four digits and saves them under "pin1".."pin4", then goes
 * on to the e-mail confirmation with the "privatefilevalue" argument as its source.
 */
class PrivateFileFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_private_file, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pins = listOf(R.id.etPin1, R.id.etPin2, R.id.etPin3, R.id.etPin4).map { view.findViewById<EditText>(it) }

        view.findViewById<MaterialButton>(R.id.btnSavePin).setOnClickListener {
            // A field that is empty or holds more than one character blocks the save, and nothing
            // is stored until all four fields pass.
            if (pins.any { it.text.length != 1 }) {
                Toast.makeText(requireContext(), getString(R.string.files_pin_is_mandatory), Toast.LENGTH_SHORT).show()
            } else {
                // Keys are 1-based: the first field becomes "pin1" and the fourth "pin4".
                pins.forEachIndexed { i, pin -> sharedPref.putString("pin${i + 1}", pin.text.toString()) }
                parentFragmentManager.popBackStack()
                val intent = Intent(requireContext(), ConfirmEmailActivity::class.java)
                // requireArguments throws if the fragment was created without arguments; a missing
                // key puts a null extra.
                intent.putExtra("fromprivate", requireArguments().getString("privatefilevalue"))
                startActivity(intent)
            }
        }
    }
}
