package com.solvano.telecominglibrary.analytics

import android.os.Bundle
import android.os.Looper
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.measurement.AppMeasurement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @Test
    fun explore() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        AppsFlyerLib.getInstance().setDebugLog(true)
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.applicationInfo!!.metaData = (info.applicationInfo!!.metaData ?: Bundle()).apply { putInt("com.google.android.gms.version", 12451000) }
        println("META " + app.packageManager.getApplicationInfo(app.packageName, 128).metaData)
        ShadowLog.setLoggable("FA", android.util.Log.VERBOSE); ShadowLog.setLoggable("FA-SVC", android.util.Log.VERBOSE)
        val events = mutableListOf<String>()
        try {
            com.google.android.gms.measurement.api.AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener(com.google.android.gms.measurement.api.AppMeasurementSdk.OnEventListener { o, n, b, t -> println("FA EVENT $o $n $b"); events += n })
        } catch (e: Throwable) { e.printStackTrace() }
        TelecomingAnalytics.track(object : TelecomingScene { override val scene = "menu" }, "k" to "v")
        TelecomingAnalytics.track(object : TelecomingAction { override val action = "play" })
        repeat(60) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        println("EVENTS $events")
        println("SECOND")
        TelecomingAnalytics.track(object : TelecomingScene { override val scene = "second" })
        com.google.android.gms.measurement.api.AppMeasurementSdk.getInstance(app).logEvent("app", "direct", Bundle())
        repeat(60) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        println("EVENTS2 $events")
        val z = Class.forName("com.google.android.gms.internal.measurement.zzz")
        val inst = z.getDeclaredField("zzb").apply { isAccessible = true }.get(null)
        for (f in z.declaredFields) { f.isAccessible = true; println("ZZZ ${f.name} = " + (if (java.lang.reflect.Modifier.isStatic(f.modifiers)) f.get(null) else f.get(inst))) }
        val w = Class.forName("com.google.android.gms.measurement.internal.zzfw")
        val fw = w.getDeclaredField("zzb").apply { isAccessible = true }.get(null)
        val hb = w.getMethod("zzh").invoke(fw)
        val ft = w.getMethod("zzq").invoke(fw)
        val m = hb.javaClass.getDeclaredMethod("zza", String::class.java, String::class.java, Long::class.javaPrimitiveType, Bundle::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java).apply { isAccessible = true }
        ft.javaClass.getMethod("zza", Runnable::class.java).invoke(ft, Runnable { try { println("ENABLED " + w.getMethod("zzab").invoke(fw)); m.invoke(hb, "app", "probe", System.currentTimeMillis(), Bundle(), false, true, true, null); println("PROBE ok") } catch (e: Throwable) { println("PROBE fail"); e.printStackTrace(System.out) } })
        Thread.sleep(2000)
        println("EVENTS3 $events")
        for (f in w.declaredFields) { if (java.lang.reflect.Modifier.isStatic(f.modifiers)) { f.isAccessible = true; println("ZFW static ${f.name} = " + f.get(null)) } }
        for ((t, st) in Thread.getAllStackTraces()) { println("THREAD ${t.name} ${t.state}"); if (t.name.contains("Measurement") || t.name.contains("pool")) st.take(12).forEach { println("   at $it") } }
        println("FA " + com.google.firebase.analytics.FirebaseAnalytics.getInstance(app))
        for (l in ShadowLog.getLogs()) println("LOG ${l.tag}: ${l.msg}")
    }
}
