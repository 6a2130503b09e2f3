/*
 * Answers two Flutter method-channel calls that depend on the device maker read from
 * Build.MANUFACTURER. The first builds a map describing the background-run restrictions expected
 * for that maker. The second tries to open the maker's own startup or battery screen, and falls
 * back to the app's system details page if that fails. Both calls match the lowercased maker
 * string against the same brand literals in the same order, so adding or changing a brand in one
 * list should be matched in the other to keep the advice and the opened screen in line. handle
 * returns true for the two names it owns and false for any other name.
 */
package app.handlers

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.util.Log
import app.vpn.ServiceCallback
import app.vpn2.VpnPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Keeps no state between calls; the callback is used only to reach the application context when a
 * settings screen must be opened.
 */
class ManufacturerHandler(
    private val callback: ServiceCallback
) : MethodHandler {
    
    /**
     * Dispatches on the method string passed in; neither branch reads arguments from call.
     */
    override fun handle(method: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        when (method) {
            "detectManufacturerIssues" -> {
                val manufacturer = Build.MANUFACTURER
                // Kotlin's lowercase() does not depend on the locale, so a maker string reported
                // with capitals still matches the lowercase literals below, whatever the device
                // language.
                val manufacturerLower = manufacturer.lowercase()
                
                // Every reply carries these six keys; the two flags stay false unless a branch
                // sets them, and the empty recommendedAction is always overwritten because every
                // branch below, including else, sets it.
                val issueInfo = mutableMapOf<String, Any>(
                    "manufacturer" to manufacturer,
                    "model" to Build.MODEL,
                    "sdk" to Build.VERSION.SDK_INT,
                    "hasAutostartIssue" to false,
                    "hasBatteryIssue" to false,
                    "recommendedAction" to ""
                )
                
                // The first matching branch wins. Only the first branch uses contains, so its
                // brand word may appear anywhere in the maker string; every other branch needs
                // exact equality, and a maker string with an extra suffix drops to else.
                when {
                    manufacturerLower == "xiaomi" || 
                    manufacturerLower == "poco" || 
                    manufacturerLower.contains("redmi") -> {
                        // This is the only branch that sets both flags to true; it also gets the
                        // only CRITICAL severity.
                        issueInfo["hasAutostartIssue"] = true
                        issueInfo["hasBatteryIssue"] = true
                        issueInfo["manufacturerName"] = "Xiaomi/POCO"
                        issueInfo["recommendedAction"] = "enable_autostart"
                        issueInfo["instructions"] = "Enable autostart for Example App in MIUI Security app, and disable battery optimization"
                        issueInfo["severity"] = "CRITICAL"
                    }
                    // Restricts autostart only, so hasBatteryIssue keeps its false default.
                    manufacturerLower == "oppo" || 
                    manufacturerLower == "realme" -> {
                        issueInfo["hasAutostartIssue"] = true
                        issueInfo["manufacturerName"] = "Oppo/Realme"
                        issueInfo["recommendedAction"] = "enable_autostart"
                        issueInfo["instructions"] = "Enable auto-launch in Phone Manager"
                        issueInfo["severity"] = "HIGH"
                    }
                    manufacturerLower == "oneplus" -> {
                        issueInfo["hasAutostartIssue"] = true
                        issueInfo["manufacturerName"] = "OnePlus"
                        issueInfo["recommendedAction"] = "enable_autostart"
                        issueInfo["instructions"] = "Enable auto-launch in Battery optimization"
                        issueInfo["severity"] = "HIGH"
                    }
                    manufacturerLower == "huawei" || 
                    manufacturerLower == "honor" -> {
                        issueInfo["hasAutostartIssue"] = true
                        issueInfo["manufacturerName"] = "Huawei/Honor"
                        issueInfo["recommendedAction"] = "protected_apps"
                        issueInfo["instructions"] = "Add Example App to Protected Apps in Phone Manager"
                        issueInfo["severity"] = "HIGH"
                    }
                    // The only branch that reports a battery issue without an autostart issue.
                    manufacturerLower == "samsung" -> {
                        issueInfo["hasBatteryIssue"] = true
                        issueInfo["manufacturerName"] = "Samsung"
                        issueInfo["recommendedAction"] = "disable_sleep"
                        issueInfo["instructions"] = "Disable 'Put apps to sleep' for Example App in Device Care"
                        issueInfo["severity"] = "MEDIUM"
                    }
                    else -> {
                        // The else reply carries the raw maker string, no flags, and no
                        // instructions key, so the Dart side must treat instructions as optional.
                        issueInfo["manufacturerName"] = manufacturer
                        issueInfo["recommendedAction"] = "none"
                        issueInfo["severity"] = "LOW"
                    }
                }
                
                Log.i("ManufacturerHandler", "Manufacturer issues detected: $issueInfo")
                result.success(issueInfo)
                return true
            }
            
            "openManufacturerSettings" -> {
                // The callback's target must be a VpnPlugin; any other type makes this cast throw
                // before any reply is sent.
                val context = (this.callback.target as VpnPlugin).applicationContext
                if (context == null) {
                    result.error("NO_CONTEXT", "No context", null)
                    return true
                }
                
                // Records whether a launch returned without throwing. A missing screen shows up
                // only as an exception from startActivity (for example, when the component does
                // not exist on the device).
                var success = false
                val manufacturer = Build.MANUFACTURER
                val manufacturerLower = manufacturer.lowercase()
                
                // The outer try covers the single-intent branches; the first branch catches
                // failures for each of its intents on its own so it can try the next one.
                try {
                    when {
                        manufacturerLower == "xiaomi" || 
                        manufacturerLower == "poco" || 
                        manufacturerLower.contains("redmi") -> {
                            // Two candidate screens are tried in order, and the first one that
                            // starts ends the loop. If both throw, success stays false and the
                            // fallback below runs.
                            val intents = arrayOf(
                                Intent().apply {
                                    component = ComponentName(
                                        "com.miui.securitycenter",
                                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                                    )
                                },
                                Intent().apply {
                                    component = ComponentName(
                                        "com.miui.securitycenter",
                                        "com.miui.securitycenter.permission.startup.StartupNormalAppListActivity"
                                    )
                                }
                            )
                            
                            for (intent in intents) {
                                try {
                                    // NEW_TASK is needed because the launch comes from an
                                    // application context rather than an Activity.
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    context.startActivity(intent)
                                    success = true
                                    break
                                } catch (e: Exception) {
                                    Log.v("ManufacturerHandler", "MIUI intent failed: ${intent.component}, trying next...")
                                }
                            }
                        }
                        manufacturerLower == "oppo" || 
                        manufacturerLower == "realme" -> {
                            val intent = Intent().apply {
                                component = ComponentName(
                                    "com.coloros.safecenter",
                                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                                )
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            context.startActivity(intent)
                            success = true
                        }
                        manufacturerLower == "oneplus" -> {
                            val intent = Intent().apply {
                                component = ComponentName(
                                    "com.oneplus.security",
                                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
                                )
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            context.startActivity(intent)
                            success = true
                        }
                        manufacturerLower == "huawei" || 
                        manufacturerLower == "honor" -> {
                            val intent = Intent().apply {
                                component = ComponentName(
                                    "com.huawei.systemmanager",
                                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                                )
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            context.startActivity(intent)
                            success = true
                        }
                        // Opens the same app details page as the fallback, so it sets success and
                        // the fallback is skipped.
                        manufacturerLower == "samsung" -> {
                            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                // The package: URI points the details page at this app's own
                                // entry.
                                data = android.net.Uri.parse("package:${context.packageName}")
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            context.startActivity(intent)
                            success = true
                        }
                    }
                } catch (e: Exception) {
                    Log.w("ManufacturerHandler", "Failed to open manufacturer settings, trying fallback", e)
                    success = false
                }
                
                // Also reached for unknown makers: no branch above matches them, so success is
                // still false and they go straight to the app details page.
                if (!success) {
                    try {
                        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = android.net.Uri.parse("package:${context.packageName}")
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        context.startActivity(intent)
                        success = true
                        Log.i("ManufacturerHandler", "Opened fallback app settings")
                    } catch (e: Exception) {
                        // If even the details page cannot open, the reply is false rather than an
                        // error.
                        Log.e("ManufacturerHandler", "Failed to open any settings", e)
                    }
                }
                
                // The Dart side receives only a Boolean that says whether some screen opened, not
                // which one.
                result.success(success)
                return true
            }
        }
        return false
    }
}
