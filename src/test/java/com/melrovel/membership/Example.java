package com.melrovel.membership;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part, and no more: sends each line of the file named by -Drequests to the bridge
 * and prints every message the Unity receiver gets, and any activity started.
 * Run: mvn -q test -Dtest=Example -Drequests=requests.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        Security.addProvider(new AndroidKeyStoreProvider());
        System.out.println("isSupported: " + KAMembership.isSupported());
        int seen = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests", "requests.jsonl")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            KAMembership.request(line);
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("KAMembershipNativeBridge");
            for (; seen < messages.size(); seen++) System.out.println("< " + messages.get(seen).msg);
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started.getAction() + " " + started.getData());
            }
        }
    }
}
