// Stand-in for the Expo modules runtime, which can't be had here: the app context that the host
// hands to a module, holding the app's Android context, or null when there is none.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
