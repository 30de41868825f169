/*
 * Runs the app under Robolectric. launch builds GateActivity from a launcher intent, and
 * MainActivity is built only if the gate started an activity, so the gate decides whether a
 * MainActivity exists at all. call sends one MethodCall through the engine's messenger. It then
 * advances the main looper until the Reply records an answer or the loop runs out. start reads its
 * inputs from system properties and returns early when there is no MainActivity or no channel.
 */
package com.syvero.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: launches GateActivity as the launcher would and prints what it shows or
 * opens; given -Dchannel, -Dmethod and -Dargs (a JSON object), plays the Dart side once through
 * MainActivity's engine and prints the answer. The tests reuse launch() and call().
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** What the Dart side got back. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Counts every answer, so a test can check that a call was answered exactly once; a later
         * answer overwrites the fields of an earlier one.
         */
        public int answers;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            answers++;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answers++;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answers++;
            notImplemented = true;
        }

        @Override
        public String toString() {
            // After error("missing", "no file", null), toString gives "error missing: no file";
            // notImplemented wins over any other state.
            return notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }

    /** Starts GateActivity from the launcher; gives MainActivity when the gate hands off, else null. */
    public static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup takes the activity through its create, start and resume steps, so any activity the
        // gate starts meanwhile is recorded.
        GateActivity gate = Robolectric.buildActivity(GateActivity.class, launcher).setup().get();
        // The first activity the gate started, or null when it started none.
        Intent next = shadowOf(gate).getNextStartedActivity();
        if (next == null) {
            ViewGroup content = gate.findViewById(android.R.id.content);
            // The gate's message is read from the first child of the content view, and the cast
            // fails unless that child is a TextView.
            System.out.println("GateActivity shows: " + ((TextView) content.getChildAt(0)).getText());
            return null;
        }
        System.out.println("GateActivity finished: " + gate.isFinishing() + "; opened " + next.getComponent().getClassName());
        // MainActivity is built from the gate's own intent, so it sees the extras and flags the
        // gate set.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Sends one call through MainActivity's engine and runs the main looper until it is answered. */
    public static Reply call(MainActivity main, String channel, String method, Map<String, Object> args) throws InterruptedException {
        Reply reply = new Reply();
        main.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, args), reply);
        // Up to 200 rounds of 50 ms of looper time, about 10 s in all, plus 10 ms of real sleep
        // per round. The sleep lets work on other threads, such as PayRunnable, post its answer.
        for (int i = 0; i < 200 && reply.answers == 0; i++) {
            // idleFor moves the paused main looper's clock forward and runs every task due within
            // that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return reply;
    }

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        String channel = System.getProperty("channel");
        // A blocked gate or a missing -Dchannel ends the run after the lines launch printed.
        if (main == null || channel == null) {
            return;
        }
        Map<String, Object> args = new HashMap<>();
        // For -Dargs={"path":"/x"} the map holds path -> /x; values keep their JSON types, so a
        // nested object arrives as a JSONObject.
        JSONObject json = new JSONObject(System.getProperty("args", "{}"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            args.put(key, json.get(key));
        }
        System.out.println(channel + " " + System.getProperty("method") + " " + args + " -> "
                + call(main, channel, System.getProperty("method"), args));
    }
}
