/*
 * Starts the app the way a launcher would, lets three seconds of main-looper time pass, and checks
 * that the SMS sign-in screen is started next and that the push service is running. It then starts
 * that screen and draws its window into target/start.png.
 */
package com.quamerio.ope;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.igexin.sdk.PushManager;
import com.quamerio.ope.main.QuickLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the launcher activity from the manifest, as a phone starts it, against the backend
 * stand-in; the screen it reaches is written to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void startsOnTheSmsSignInWithoutASavedSession() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // The intent comes from the package manager, so the test follows whichever activity the
        // manifest marks as the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        Activity welcome = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // The next screen must be started within 3000 ms of looper time.
        idle(3000);
        Intent next = nextStarted(welcome);
        assertEquals(QuickLoginActivity.class.getName(), next.getComponent().getClassName());
        // The push service must already have been started by the time the first screen hands over.
        assertEquals(true, PushManager.getInstance().isStarted());
        Activity reached = Robolectric.buildActivity(QuickLoginActivity.class, next).setup().get();
        idle(0);
        View root = reached.getWindow().getDecorView();
        // The decor view was laid out by setup, so its size is used for the bitmap; native
        // graphics mode makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
