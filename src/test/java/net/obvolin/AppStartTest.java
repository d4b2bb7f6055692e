package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import net.obvolin.activities.ActivityLogin;
import net.obvolin.activities.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensLoginAfterSplash() {
        assertEquals(PlusSourceApplication.class, RuntimeEnvironment.getApplication().getClass());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("net.obvolin");
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.btnLogin));
        assertNotNull(login.findViewById(R.id.txtEmail));
    }
}
