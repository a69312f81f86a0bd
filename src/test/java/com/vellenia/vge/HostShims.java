package com.vellenia.vge;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host shims (robolectric.properties): Robolectric fakes TabHost/TabActivity and never starts a tab's
 * activity; these let the framework's own TabHost, TabActivity and LocalActivityManager run as on a device.
 */
public final class HostShims {

    private HostShims() {
    }

    /** No SDK sandbox on this host: a tab's activity is an ordinary one. */
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class SandboxAuthority {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** An activity sees the parent that attach gave it (a tab's activity sees its TabActivity). */
    @Implements(Activity.class)
    public static class ChildActivity extends ShadowActivity {
        @RealObject
        private Activity self;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            if (parent != null) {
                return parent;
            }
            try {
                Field field = Activity.class.getDeclaredField("mParent");
                field.setAccessible(true);
                return (Activity) field.get(self);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The framework's ActivityGroup. */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ChildActivity {
    }

    /** The framework's TabActivity. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    /** The framework's TabHost. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** The framework's TabSpec. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
