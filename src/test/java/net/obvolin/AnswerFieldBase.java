package net.obvolin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import net.obvolin.activities.ActivityHome;

import java.io.File;
import java.lang.reflect.Field;

/** Shared steps of the answer field tests: Home with a stored session, a field link, its views, the queue. */
public abstract class AnswerFieldBase extends AppTest {
    protected ActivityHome home;

    protected void openField(String link, String... permissions) throws Exception {
        storeSession();
        grant(permissions);
        gpsAt(41.0, 29.0);
        home = openHome(null);
        if (link != null) {
            assertTrue(tapLink(home.webView, base + link));
        }
    }

    /** A view of the field fragment shown in Home's question panel. */
    protected View view(int id) {
        return home.question_detail.findViewById(id);
    }

    protected String lastScript() {
        return String.valueOf(shadowOf(home.webView).getLastEvaluatedJavascript());
    }

    /** The files in the offline queue. */
    protected File[] queued() {
        return new File(app.getApplicationInfo().dataDir + "/offline_question_data").listFiles();
    }

    protected static Object member(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
