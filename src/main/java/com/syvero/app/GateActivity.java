/*
 * Launch gate that asks EmulatorGuard whether the device looks emulated, then either forwards to
 * MainActivity or stays open showing a centred message that the app cannot run in an emulator or
 * virtual machine.
 */
package com.syvero.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public final class GateActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EmulatorGuard.INSTANCE.isBlocked(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing the gate keeps it out of the back stack, so Back from MainActivity does
            // not return here.
            finish();
            return;
        }
        TextView view = new TextView(this);
        view.setText("无法在模拟器或虚拟机中运行");
        view.setGravity(Gravity.CENTER);
        view.setTextSize(18f);
        view.setTextColor(Color.parseColor("#222222"));
        view.setPadding(48, 48, 48, 48);
        setContentView(view);
    }
}
