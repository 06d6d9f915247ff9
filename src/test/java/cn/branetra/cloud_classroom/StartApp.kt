package cn.branetra.cloud_classroom

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: launches MainActivity under Robolectric as Android does and prints what registered. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val engine = startEngine()
        println("plugins: " + engine.plugins.plugins.keys.joinToString { it.simpleName })
        println("channels: " + engine.dartExecutor.handlers.keys.joinToString())
        println("platform views: " + engine.platformViewRegistry.factories.keys.joinToString())
    }
}
