package com.vellenia.vge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import com.lanvenix.mvc.Storage;

import localserver.AudioProvisioningApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Deep links into audio and video meetings, for registered and unregistered users. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobsTest extends RegisterSteps {

    /** The seeded video account as the register model keeps it. */
    static void videoAccount() {
        Storage s = storage();
        s.setBoolean("User.isVidRegistered", true);
        s.setString("VGE.vidUserName", "Alice Example");
        s.setString("VGE.vidVrmEmail", EMAIL);
        s.setString("VGE.vidVrmPassword", PASSWORD);
        s.setString("VGE.vidVmrUrl", "alice@localhost");
        s.setString("VGE.vidHostPin", "1234");
        s.setString("VGE.vidLayoutSetting", "1:7");
    }

    /** Starts the screens the app opens, from the given one, up to the call screen; its intent, or null if none opens. */
    static Intent followToCall(Intent next) {
        for (; next != null; next = AppHost.nextStarted(3000)) {
            if (ConferenceActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
            AppHost.start(next);
        }
        return null;
    }

    /** The browser hands the link to the app (with its own id, as browsers do). */
    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(RuntimeEnvironment.getApplication(), DeepLinkActivity.class)
                .putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.chrome");
    }

    @Test
    public void videoLinkJoinsThatMeeting() {
        videoAccount();
        Intent call = followToCall(link("http://meet.example/join?id=7&na=Design%20review&di=open@localhost"));
        assertEquals("Design review", call.getStringExtra("confName"));
        assertEquals("open@localhost", call.getStringExtra("videoConferenceURI"));
        assertFalse(call.getBooleanExtra("leader", true));

        // The user's own room: joined as host with the account's PIN.
        call = followToCall(link("http://meet.example/join?id=7&na=Mine&di=alice@localhost"));
        assertTrue(call.getBooleanExtra("leader", false));
        assertEquals("1234", call.getStringExtra("videoConferenceHostPin"));
        assertFalse(storage().getBoolean("isDeepLink"));

        // The meeting's name as the link's first parameter.
        call = followToCall(link("http://meet.example/join?na=Standup&di=open@localhost"));
        assertEquals("Standup", call.getStringExtra("confName"));

        // A link handed over as extras: a "di" that is not all digits is a video meeting.
        call = followToCall(new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), DeepLinkActivity.class)
                .putExtra("na", "Team").putExtra("di", "team@localhost"));
        assertEquals("Team", call.getStringExtra("confName"));
        assertEquals("team@localhost", call.getStringExtra("videoConferenceURI"));

        // A link without a meeting address opens no call, and is not kept.
        assertNull(followToCall(link("http://meet.example/join?id=7&na=Team&cb=true")));
        assertFalse(storage().getBoolean("isDeepLink"));
    }

    @Test
    public void audioLinkJoinsThatMeeting() {
        Intent profileTab = new Intent(RuntimeEnvironment.getApplication(), MainTab.class).putExtra("tab", 3);
        // A profile saved after the audio removal check of this start stays (see RegisterJobsTest); audio login from it.
        saveProfile(tab(profileTab));
        AppHost.start(started());
        saveProfile(tab(profileTab));
        started();
        click(tab(profileTab), R.id.registerNoVGEaddVGEButton);
        Activity login = AppHost.start(started());
        type(login, R.id.registerOwnerNumber, AudioProvisioningApi.SEED_OWNER_NUMBER);
        type(login, R.id.registerLeaderPIN, AudioProvisioningApi.SEED_PIN);
        click(login, R.id.registerLeaderLoginButton);
        started();
        assertTrue(AppHost.waitFor(() -> !storage().getString("VGE.audDialInNumber").isEmpty(), 5000));
        Intent call = followToCall(link("http://audio-link.example/join?act=join&na=Weekly&di=442079460200&co=1234567&cb=true"));
        assertEquals("Weekly", call.getStringExtra("confName"));
        assertEquals("1234567", call.getStringExtra("meetingCode"));
        assertTrue(call.getBooleanExtra("callback", false));
        // The account's dial-in number is dialled.
        String dialIn = storage().getString("VGE.audDialInNumber");
        assertFalse(dialIn.isEmpty());
        assertEquals(dialIn, call.getStringExtra("number"));
    }

    @Test
    public void unregisteredUserGetsTheFrontPageAndNoCall() {
        AppHost.start(link("http://meet.example/join?id=7&na=Design%20review&di=open@localhost"));
        AppHost.start(started());
        Intent front = started();
        assertEquals(0, front.getIntExtra("tab", -1));
        assertNull(followToCall(front));
        assertFalse(storage().getBoolean("isDeepLink"));
    }
}
