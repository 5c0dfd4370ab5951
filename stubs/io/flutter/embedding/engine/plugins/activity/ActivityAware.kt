// Stand-in for Flutter's ActivityAware and ActivityPluginBinding (the host engine's activity API).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/** Implemented by the host engine, which hands the activity's permission results to the listeners. */
interface ActivityPluginBinding {
    val activity: Activity
    fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener)
    fun removeRequestPermissionsResultListener(listener: RequestPermissionsResultListener)
}
