// Stand-in: the navigation back-stack types that app.support.CardViewHelper builds. Only its members.
package navigation

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle

class NavDestination(val route: String)

interface NavViewModelStoreOwner

class NavBackStackEntry(
    val context: Context?,
    val destination: NavDestination,
    val arguments: Bundle?,
    val hostLifecycleState: Lifecycle.State,
    val viewModelStoreOwner: NavViewModelStoreOwner?,
    val id: String,
    val savedState: Bundle?
)
