/*
 * Inflates every layout of the app under Robolectric with the app theme applied, then reads back
 * one string, one colour and one raw resource. Layouts that have a generated binding go through
 * that binding's inflate method. The three activity layouts inflated here by id have no binding
 * used in this test, so a broken attribute or view class in any layout fails this single test.
 */
package com.evromex.app

import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import com.evromex.app.databinding.ActivityLiveBinding
import com.evromex.app.databinding.ActivityStreamSetupBinding
import com.evromex.app.databinding.FragmentHomeBinding
import com.evromex.app.databinding.FragmentOverlaysBinding
import com.evromex.app.databinding.FragmentSettingsBinding
import com.evromex.app.databinding.ItemBroadcastBinding
import com.evromex.app.databinding.ItemLiveChatMessageBinding
import com.evromex.app.databinding.ViewCameraOverlayBinding
import com.evromex.app.databinding.ViewDragTrashBinding
import com.evromex.app.databinding.ViewFloatingBubbleBinding
import com.evromex.app.databinding.ViewFloatingChatOverlayBinding
import com.evromex.app.databinding.ViewQuickSettingsOverlayBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun everyLayoutInflatesThroughItsBindingWithTheAppTheme() {
        // Wrapping the application in Theme_EvroMex makes the theme attributes the layouts
        // reference resolve against the app theme instead of the application's default one.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_EvroMex)
        val inflater = LayoutInflater.from(context)
        // Each binding sits in a lambda, so the inflations run one at a time inside forEach, and a
        // non-null root shows the whole view tree was built.
        listOf(
            { ActivityLiveBinding.inflate(inflater) }, { ActivityStreamSetupBinding.inflate(inflater) },
            { FragmentHomeBinding.inflate(inflater) }, { FragmentOverlaysBinding.inflate(inflater) },
            { FragmentSettingsBinding.inflate(inflater) }, { ItemBroadcastBinding.inflate(inflater) },
            { ItemLiveChatMessageBinding.inflate(inflater) }, { ViewCameraOverlayBinding.inflate(inflater) },
            { ViewDragTrashBinding.inflate(inflater) }, { ViewFloatingBubbleBinding.inflate(inflater) },
            { ViewFloatingChatOverlayBinding.inflate(inflater) }, { ViewQuickSettingsOverlayBinding.inflate(inflater) },
        ).forEach { assertNotNull(it().root) }
        for (layout in listOf(R.layout.activity_splash, R.layout.activity_login, R.layout.activity_main)) {
            // With a null parent, the root view is built without layout params from a container.
            assertNotNull(inflater.inflate(layout, null))
        }
        assertEquals("LIVE", context.getString(R.string.live))
        assertEquals("", context.getString(R.string.oauth_client_id))
        // The hex literal is beyond Int range, so Kotlin types it as Long, and toInt() is needed
        // to compare it with the Int that getColor returns.
        assertEquals(0xFFE53935.toInt(), context.getColor(R.color.live_red))
        assertEquals("splash_intro", context.resources.getResourceEntryName(R.raw.splash_intro))
    }
}
