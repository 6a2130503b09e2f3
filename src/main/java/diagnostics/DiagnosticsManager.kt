/*
 * A lazily created singleton made through double-checked locking on a volatile instance. It holds
 * an IO-dispatcher scope whose SupervisorJob keeps one failing child from cancelling the others,
 * an atomic state starting at IDLE, and a LockedState.
 */
package diagnostics

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import lockedstate.LockedState

/** The one diagnostics manager: its scope, its state and its locked buffers. */
class DiagnosticsManager private constructor() {
    enum class State { IDLE }

    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val state = AtomicReference(State.IDLE)
    val lockedState = LockedState()

    companion object {
        @Volatile
        private var instance: DiagnosticsManager? = null

        @JvmStatic
        fun getInstance(): DiagnosticsManager =
            instance ?: synchronized(this) { instance ?: DiagnosticsManager().also { instance = it } }
    }
}
