package com.example.dilkicall

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import call.CallMethodHandler
import app.call.IncomingCallNotifier
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    // ── Channels ──────────────────────────────────────────────────────────────
    private var channel: MethodChannel? = null

    // ── Decline-on-cold-start ─────────────────────────────────────────────────
    private var pendingDecline: HashMap<Any?, Any?>? = null

    // ── Boot ──────────────────────────────────────────────────────────────────

    override fun getInitialRoute(): String? {
        if (intent?.getStringExtra("decline") == "1") {
            return super.getInitialRoute()
        }
        return intent?.getStringExtra("route") ?: super.getInitialRoute()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        handleBootDeclineIntent(intent)
        super.onCreate(savedInstanceState)
        IncomingCallNotifier.createChannels(this)
        registerSelfManagedPhoneAccount()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNewIntent(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "dilkicall/incoming_call",
        ).apply { setMethodCallHandler(CallMethodHandler(this@MainActivity, 0)) }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "dilkicall/device_setup",
        ).setMethodCallHandler(CallMethodHandler(this, 1))

        pendingDecline?.let { data ->
            val sessionId = data["sessionId"] as? String
            val route = data["route"] as? String
            IncomingCallNotifier.cancelNotification(this, route, sessionId)
            channel?.invokeMethod("declineIncoming", data)
            pendingDecline = null
        }
    }

    // ── self-managed PhoneAccount ─────────────────────────────────────────────

    private fun registerSelfManagedPhoneAccount() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val tm = getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val handle = selfManagedPhoneAccountHandle()
            val account = PhoneAccount.builder(handle, "Konnect")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build()
            tm.registerPhoneAccount(account)
        } catch (_: Exception) {
            // Registration failures are ignored.
        }
    }

    fun selfManagedPhoneAccountHandle() = PhoneAccountHandle(
        ComponentName(this, KonnectConnectionService::class.java),
        "konnect_self_managed",
    )

    // ── OEM settings intent resolution ────────────────────────────────────────

    @Suppress("DEPRECATION")
    fun openOemPermissionSettings(): Boolean {
        val intents = listOf(
            Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                setClassName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity",
                )
                putExtra("extra_pkgname", packageName)
            },
            Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                setClassName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
                )
                putExtra("extra_pkgname", packageName)
            },
            Intent().apply {
                setClassName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.PermissionManagerActivity",
                )
                putExtra("packageName", packageName)
            },
            Intent().apply {
                setClassName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity",
                )
                putExtra("packagename", packageName)
            },
        )

        return intents.any { intent ->
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                    true
                } else false
            } catch (_: Exception) { false }
        }
    }

    // ── Decline-on-cold-start ─────────────────────────────────────────────────

    private fun handleBootDeclineIntent(intent: Intent?) {
        if (intent?.getStringExtra("decline") == "1") {
            val data = HashMap<Any?, Any?>()
            intent.getStringExtra("sessionId")?.let { data["sessionId"] = it }
            intent.getStringExtra("route")?.let { data["route"] = it }
            pendingDecline = data
            // Will deliver via channel once Flutter connects in configureFlutterEngine
        }
    }

    private fun handleNewIntent(intent: Intent) {
        if (intent.getStringExtra("decline") == "1") {
            val data = HashMap<String, String>()
            intent.getStringExtra("sessionId")?.let { data["sessionId"] = it }
            intent.getStringExtra("route")?.let { data["route"] = it }
            IncomingCallNotifier.cancelNotification(
                this,
                data["route"],
                data["sessionId"],
            )
            channel?.invokeMethod("declineIncoming", data)
            return
        }
        val route = intent.getStringExtra("route") ?: return
        IncomingCallNotifier.cancelNotification(
            this,
            route,
            intent.getStringExtra("sessionId"),
        )
        channel?.invokeMethod("openRoute", route)
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    companion object {
        @JvmStatic
        fun stringifyMap(raw: Any?): Map<Any?, String> {
            val source = raw as? Map<*, *> ?: return emptyMap()
            return source
                .mapValues { (_, value) -> value?.toString().orEmpty() }
                .filterValues { it.isNotEmpty() }
        }
    }
}
