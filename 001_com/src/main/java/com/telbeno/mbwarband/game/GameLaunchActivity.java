/*
 * Opens GameActivity when GameStorage reports the game as installed and MainActivity otherwise,
 * then finishes itself within onCreate. When a non-blank module extra is present, it rebuilds a
 * MultiplayerSession from the multiplayer_session_* extras and passes it only to GameActivity. The
 * FROM_TOOL and trusted-mods-only booleans are copied to either target and default to false.
 */
package com.telbeno.mbwarband.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kotlin.text.StringsKt;

import com.telbeno.mbwarband.MainActivity;

// Opens GameActivity or MainActivity and forwards the launch extras.
public final class GameLaunchActivity extends Activity {
    public void onCreate(Bundle bundle) {
        MultiplayerSession multiplayerSession;
        super.onCreate(bundle);
        boolean isInstalled = GameStorage.isGameInstalled(this);
        // When the game is not installed, loadingDone is reset to false before MainActivity opens.
        if (!isInstalled) {
            GameStorage.loadingDone = false;
        }
        Class cls = isInstalled ? GameActivity.class : MainActivity.class;
        // FLAG_ACTIVITY_NEW_TASK is set for both targets.
        Intent launchIntent = new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent parsedIntent = getIntent();
        // A missing intent, a missing module extra or a blank module name each leave the session
        // null.
        if (parsedIntent == null) {
            multiplayerSession = null;
        } else {
            String stringExtra = parsedIntent.getStringExtra("multiplayer_session_module");
            if (stringExtra == null) {
                multiplayerSession = null;
            } else {
                // A whitespace-only module name such as "  " counts as absent.
                if (StringsKt.isBlank(stringExtra)) {
                    stringExtra = null;
                }
                if (stringExtra == null) {
                    multiplayerSession = null;
                } else {
                    // If the extras are absent, version defaults to 0, join to an empty string and
                    // host to false.
                    int intExtra = parsedIntent.getIntExtra("multiplayer_session_version", 0);
                    String joinExtra = parsedIntent.getStringExtra("multiplayer_session_join");
                    if (joinExtra == null) {
                        joinExtra = "";
                    }
                    multiplayerSession = new MultiplayerSession(stringExtra, intExtra, joinExtra, parsedIntent.getBooleanExtra("multiplayer_session_host", false));
                }
            }
        }
        // FLAG_ACTIVITY_CLEAR_TASK is added only when the game is installed and
        // either trusted-mods-only is set or a session was parsed.
        boolean clearTask = isInstalled && (getIntent().getBooleanExtra("multiplayer_trusted_mods_only", false) || multiplayerSession != null);
        if (clearTask) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        launchIntent.putExtra("com.telbeno.mbwarband.FROM_TOOL", getIntent().getBooleanExtra("com.telbeno.mbwarband.FROM_TOOL", false));
        launchIntent.putExtra("multiplayer_trusted_mods_only", getIntent().getBooleanExtra("multiplayer_trusted_mods_only", false));
        // The session is written only for GameActivity, so MainActivity never receives it even
        // when one was parsed.
        if (isInstalled && multiplayerSession != null) {
            multiplayerSession.writeToIntent(launchIntent);
        }
        startActivity(launchIntent);
        // finish() right after startActivity removes this activity from the back stack, so Back
        // does not return to it.
        finish();
    }
}
