/*
 * Exercises CheckoutViewModel's mobile-money path directly, without UI. Each test posts order R1,
 * asks to pay, and lets the view model poll the status route. The status field, read by that
 * route's handler on a server thread, decides the outcome, and every poll moves Robolectric's
 * clock forward 61 seconds. Dispatchers.Main is replaced before each test and restored after it.
 */
package com.example.massyca

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.massyca.data.TokenStore
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * The mobile-money branches of CheckoutViewModel. Its poll runs on a test dispatcher (virtual
 * delays), and the view model is instrumented so its System.currentTimeMillis reads Robolectric's
 * clock, which the status route moves forward: the 2-minute deadline passes without real minutes.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.massyca.CheckoutViewModel"])
class CheckoutViewModelTest {
    @get:Rule val backend = Backend(token = "t1")
    private val app = ApplicationProvider.getApplicationContext<Application>()
    @Volatile private var status = "PENDING_PAYMENT"

    @Before fun setUp() {
        Dispatchers.setMain(StandardTestDispatcher())
        backend.on("POST /orders", """{"ref":"R1","status":"PENDING_PAYMENT"}""")
        backend.on("POST /orders/R1/pay", """{"amount2":5000,"moneyType":"AIRTEL"}""")
        backend.handle("GET /orders/R1/payment-status") {
            // 61 seconds per poll: after the first poll the clock reads 61 s, still inside two
            // minutes; after the second it reads 122 s, past the deadline.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
            MockResponse().setBody("""{"data":{"orderStatus":"$status","paymentStatus":"X"}}""")
        }
    }

    @After fun tearDown() = Dispatchers.resetMain()

    /**
     * Submits a mobile-money order with fixed form values and recipient phone 077000000; only the
     * payment path matters to these tests.
     */
    private fun CheckoutViewModel.payByMomo() =
        submit("MOBILE_MONEY", "akanda", "Q", "L", null, "077000000", null, null, "MORNING", null, "")

    /**
     * The first payment is rejected, giving Failed. reset clears that result, and retryPayment on
     * R1 then reaches Success once the status is PAID.
     */
    @Test fun rejectedThenRetriedUntilPaid() = runTest {
        val vm = CheckoutViewModel(app)
        status = "PAYMENT_REJECTED"
        // join waits for the whole submit, polling included; the delays between polls run on the
        // virtual test scheduler and take no real time.
        vm.payByMomo().join()
        assertTrue(vm.result.value is CheckoutResult.Failed)
        status = "PAID"
        vm.reset()
        vm.retryPayment("R1", "", "077000000").join()
        assertEquals(CheckoutResult.Success("R1"), vm.result.value)
        // A blank mobile-money number falls back to the recipient's phone.
        assertEquals(listOf("077000000", "077000000"), backend.got("POST /orders/R1/pay").map { it.json().getString("phone") })
    }

    @Test fun stillPendingAtTheDeadline() = runTest {
        val vm = CheckoutViewModel(app)
        vm.payByMomo().join()
        assertEquals(CheckoutResult.Pending("R1"), vm.result.value)
        // Exactly two polls, as the 61 + 61 = 122 s clock passes the two-minute deadline on the
        // second one.
        assertEquals(2, backend.got("GET /orders/R1/payment-status").size)
        // The paying state returns to null once polling gives up.
        assertEquals(null, vm.paying.value)
    }

    /**
     * With no stored token the result is Auth and the server sees no request at all, not even the
     * order post.
     */
    @Test fun noTokenGivesAuthAndSendsNothing() = runTest {
        TokenStore.set(app, null)
        val vm = CheckoutViewModel(app)
        vm.payByMomo().join()
        assertTrue(vm.result.value is CheckoutResult.Auth)
        assertTrue(backend.requests.isEmpty())
    }
}
