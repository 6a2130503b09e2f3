/*
 * Handles method-channel calls that set and read a diagnostic-mode flag, report on diagnostics,
 * and reset the DiagnosticsManager singleton. The flag is kept in the private
 * "mori_vpn_diagnostics" preferences under "diagnostic_mode_enabled". apply() writes to disk
 * asynchronously, but a later read in the same process already sees the new value. The report
 * queries always answer null and false. The context is read before the switch, so every call runs
 * the VpnPlugin cast, even those that do not use the context.
 */
package app.handlers

import android.content.Context
import app.vpn.ServiceCallback
import app.vpn2.VpnPlugin
import diagnostics.DiagnosticsManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.concurrent.write
import kotlinx.coroutines.Job

internal class DiagnosticsHandler(private val binding: ServiceCallback) : MethodHandler {

    override fun handle(
        method: String,
        call: MethodCall,
        result: MethodChannel.Result,
    ): Boolean {
        val context = (binding.target as VpnPlugin).applicationContext

        return when (method) {
            "setDiagnosticEnabled" -> {
                if (context == null) {
                    result.error("NO_CTX", "No context", null)
                    return true
                }
                // A missing "enabled" argument turns the mode off.
                val enabled = call.argument<Boolean>("enabled") ?: false
                DiagnosticsManager.getInstance()
                context.getSharedPreferences("mori_vpn_diagnostics", Context.MODE_PRIVATE).edit()
                    .putBoolean("diagnostic_mode_enabled", enabled).apply()
                result.success(null)
                true
            }

            "isDiagnosticEnabled" -> {
                if (context == null) {
                    result.error("NO_CTX", "No context", null)
                    return true
                }
                DiagnosticsManager.getInstance()
                // When the flag was never written, the reply is true.
                result.success(
                    context.getSharedPreferences("mori_vpn_diagnostics", Context.MODE_PRIVATE)
                        .getBoolean("diagnostic_mode_enabled", true)
                )
                true
            }

            "getDiagnosticReport" -> {
                DiagnosticsManager.getInstance()
                result.success(null)
                true
            }

            "hasDiagnosticReport" -> {
                DiagnosticsManager.getInstance()
                result.success(false)
                true
            }

            "resetDiagnostics" -> {
                // Only the children of the scope's Job are cancelled, not the Job itself, so the
                // scope can still launch work later; if the context has no Job, nothing is
                // cancelled.
                val manager = DiagnosticsManager.getInstance()
                // Cancel every coroutine still running in the manager's scope.
                manager.scope.coroutineContext[Job]?.children?.forEach { it.cancel(null) }
                manager.state.set(DiagnosticsManager.State.IDLE)
                val buffer = manager.lockedState
                // Both collections are cleared under one write lock, so a holder of the read lock
                // never sees the queue emptied while the list still holds entries.
                buffer.lock.write {
                    buffer.queue.clear()
                    buffer.list.clear()
                }
                result.success(null)
                true
            }

            else -> false
        }
    }

}
