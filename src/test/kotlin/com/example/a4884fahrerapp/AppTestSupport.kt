package com.example.a4884fahrerapp

import android.content.Context
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.a4884fahrerapp.data.AuthRepository
import com.example.a4884fahrerapp.data.TokenStore
import com.example.a4884fahrerapp.nav.AppNavHost
import com.example.a4884fahrerapp.nav.GeocodingRepository
import com.example.a4884fahrerapp.ui.AppNav
import kotlinx.coroutines.runBlocking
import stubs.server.StubServer

/** Shared start for the app's tests: the stub servers, WorkManager as the host sets it up, a clean session. */
open class AppTestSupport {
    val ctx: Context = ApplicationProvider.getApplicationContext()
    val tokenStore = TokenStore(ctx)
    lateinit var stub: StubServer

    open fun setUp() {
        stub = StubServer().start()
        // As at process start on a device; without it WorkManager runs no work.
        ctx.applicationInfo.processName = ctx.packageName
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        runBlocking { tokenStore.clear() }
        // The compose test rule runs effects on an unconfined dispatcher, so a screen's coroutine
        // resumes on OkHttp's thread after a call; on a device it resumes on the main thread.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun isMainThread() = true
        })
    }

    open fun tearDown() {
        ArchTaskExecutor.getInstance().setDelegate(null)
        stub.stop()
    }

    /** Logs in at the stub the way the login screen does. */
    fun login(user: String = "mueller", password: String = "taxi2024") = runBlocking {
        check(AuthRepository(tokenStore).login(user, password).first)
    }

    /** The app as MainActivity joins it. */
    fun ComposeContentTestRule.showApp() = setContent {
        val repo = AuthRepository(tokenStore)
        AppNav(repo, tokenStore, AuthViewModelFactory(repo, tokenStore))
    }

    lateinit var nav: NavHostController

    /** The app's navigation host as AppNav builds it, opened on [route]. */
    fun ComposeContentTestRule.open(route: String) {
        setContent {
            nav = rememberNavController()
            val repo = remember { AuthRepository(tokenStore) }
            AppNavHost(nav, remember { GeocodingRepository(ctx) }, ctx.getString(R.string.mapbox_access_token), AuthViewModelFactory(repo, tokenStore))
        }
        go(route)
    }

    fun ComposeContentTestRule.go(route: String) {
        runOnUiThread { nav.navigate(route) }
        waitForIdle()
    }

    /** Runs frames (and with them the effects' dispatcher) until the condition holds. */
    fun ComposeContentTestRule.await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
            waitForIdle()
            Thread.sleep(10)
        }
    }

    fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
        await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
