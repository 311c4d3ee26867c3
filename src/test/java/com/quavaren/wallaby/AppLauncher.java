/*
 * Launches MainActivity with the local server started and the media service bound. It then idles
 * the main looper until the drawer menu gets an adapter, an "alert" fragment appears, or 20 s
 * pass. After 20 more rounds of settling it prints the visible texts of the window, the drawer
 * items and any showing dialog, and renders the window to a PNG. Native graphics mode makes the
 * drawing produce real pixels.
 */
package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.LocalServer;

/**
 * The README's start command (mvn -B test -Dtest=AppLauncher): starts the local server, launches
 * MainActivity through the manifest's application on Robolectric, waits until the config is
 * handled, prints the texts shown and writes target/app-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        LocalServer.ensureStarted();
        MainActivityTest.bindMediaService();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView menu = activity.findViewById(R.id.leftDrawer);
        final long end = System.currentTimeMillis() + 20000;
        // The wait ends on whichever comes first, and a timeout does not fail the test.
        while (menu.getAdapter() == null && activity.getSupportFragmentManager().findFragmentByTag("alert") == null
                && System.currentTimeMillis() < end) {
            // idleFor moves the looper clock 200 ms ahead, and the short sleep lets background
            // threads deliver their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        // Let the logo and the home screen settle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }

        final View window = activity.getWindow().getDecorView();
        System.out.println("== window");
        printTexts(window);
        System.out.println("== drawer menu");
        // The adapter check repeats because the wait may have timed out with no adapter.
        for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
            // Each menu row is cast to TextView, so the adapter's rows must be TextViews.
            System.out.println(((TextView) menu.getAdapter().getView(i, null, menu)).getText());
        }
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only dialogs of DialogFragments that are currently showing are printed.
            final Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
        }

        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
        // side is zero.
        final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        final File png = new File("target/app-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * Walks the tree depth first and skips any view that is not VISIBLE along with its children. A
     * TextView with text is printed, and only ViewGroups are descended into.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
