/*
 * Pure checks of three helpers: Config.imageUrl, which turns stored image paths into full URLs;
 * fmtMoney, which groups amounts; and statusTone, which sorts status strings into tones.
 */
package com.example.massyca

import com.example.massyca.ui.components.StatusTone
import com.example.massyca.ui.components.fmtMoney
import com.example.massyca.ui.components.statusTone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric fixes the default locale (en-US), which fmtMoney's grouping depends on.
@RunWith(RobolectricTestRunner::class)
class FormatAndConfigTest {
    @Test
    fun imageUrlKeepsAbsoluteAndJoinsRelativePaths() {
        val base = Config.BASE_URL
        assertNull(Config.imageUrl(null))
        // Blank paths give no URL, just like null.
        assertNull(Config.imageUrl(" "))
        assertEquals("https://cdn.sn/a.png", Config.imageUrl("https://cdn.sn/a.png"))
        assertEquals("$base/img/a.png", Config.imageUrl("/img/a.png"))
        // A missing leading slash is added, so both relative forms join to the same address.
        assertEquals("$base/img/a.png", Config.imageUrl("img/a.png"))
    }

    @Test
    fun moneyGroupsThousandsWithNarrowSpace() {
        // Groups are separated by U+202F (narrow no-break space); amounts under 1000 get no
        // separator.
        assertEquals("1\u202f234\u202f567 FCFA", fmtMoney(1234567))
        assertEquals("950 FCFA", fmtMoney(950))
    }

    @Test
    fun statusToneOnePerBranch() {
        assertEquals(
            listOf(StatusTone.POSITIVE, StatusTone.ACTIVE, StatusTone.ACTIVE, StatusTone.NEGATIVE, StatusTone.NEUTRAL),
            listOf("PAID", "OFFERED", "PREPARING", "EXPIRED", "PENDING").map(::statusTone),
        )
    }
}
