// Stand-in for the app's ad service (its library is not served): built by the home screen, it
// loads and shows no ad.
package ads

import android.content.Context

class AdLoader(context: Context)
