/*
 * Checks the launch path through the emulator gate. A plain Robolectric device passes the gate. A
 * flagged model keeps the gate on screen, and a MainActivity built directly sends itself back to
 * it. guardRules then checks EmulatorGuard by overwriting Build fields one at a time through
 * reflection. Each of its checks relies on the fields set before it, because earlier overrides
 * stay in place.
 */
package com.syvero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J1: the launcher's start through the emulator gate, and the guard's rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {

    private static void build(String field, Object value) {
        // Build's fields are static finals; ReflectionHelpers overwrites them in place.
        ReflectionHelpers.setStaticField(Build.class, field, value);
    }

    private static boolean blocked() {
        // Asks the guard directly with the application context, without any activity.
        return EmulatorGuard.INSTANCE.isBlocked(RuntimeEnvironment.getApplication());
    }

    @Test
    public void plainDevicePassesToMainActivity() {
        MainActivity main = AppStart.launch();
        assertNotNull(main);
        assertFalse(main.isFinishing());
    }

    @Test
    public void flaggedDeviceStaysOnTheGateAndMainActivitySendsItBack() {
        // Changing the model name alone is enough to flag the device.
        build("MODEL", "sdk_gphone64_arm64");
        GateActivity gate = Robolectric.buildActivity(GateActivity.class).setup().get();
        // No next activity means the gate stayed on screen instead of handing off.
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());
        TextView message = (TextView) ((ViewGroup) gate.findViewById(android.R.id.content)).getChildAt(0);
        // The message text must match exactly, and it must be centred.
        assertEquals("无法在模拟器或虚拟机中运行", message.getText().toString());
        assertEquals(Gravity.CENTER, message.getGravity());

        // A MainActivity built while the device is flagged must start GateActivity in a fresh,
        // cleared task and finish itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(GateActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, back.getFlags());
        assertTrue(main.isFinishing());
    }

    @Test
    public void guardRules() {
        // The same two ABIs block with x86_64 first and pass with arm64-v8a first, so their order
        // decides the result.
        build("SUPPORTED_ABIS", new String[]{"x86_64", "arm64-v8a"});
        assertTrue(blocked());
        build("SUPPORTED_ABIS", new String[]{"arm64-v8a", "x86_64"});
        assertFalse(blocked());

        // The two fingerprints differ by an sdk_ product segment and a /user/test-keys ending, and
        // only the second one blocks.
        build("FINGERPRINT", "brand/phone/phone:14/release-keys:test-keys");
        assertFalse(blocked());
        build("FINGERPRINT", "brand/sdk_phone/phone:14/user/test-keys");
        assertTrue(blocked());
        // Set back to robolectric so that the fingerprint no longer blocks the checks that follow.
        build("FINGERPRINT", "robolectric");

        // A mumu product suffix alone passes; with manufacturer netease it blocks, and without the
        // suffix it passes again even though the manufacturer is still set.
        build("PRODUCT", "cancro_mumu");
        assertFalse(blocked());
        build("MANUFACTURER", "netease");
        assertTrue(blocked());
        build("PRODUCT", "cancro");
        assertFalse(blocked());
    }
}
