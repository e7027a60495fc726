/*
 * Runs the app under Robolectric with native graphics, as far as showing its first screen. launch
 * reads the launcher activity's class from the package manager's launch intent, builds that
 * activity through its lifecycle and then calls TASTestSystem.settle, so services started at
 * creation and work posted to the main looper are finished. The start test then walks the decor
 * view tree to print visible text and draws the same tree into a PNG, both after settling.
 */
package com.sytelix.android.tas;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher does, does the system's part, prints the texts on the
 * screen and writes a picture of it to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TASStart {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        print(activity.getWindow().getDecorView(), "");
        screenshot(activity, new File("target/start.png"));
    }

    /**
     * Starts the activity the manifest names for the launcher and lets its work finish.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The launch intent's component carries only a class name. Class.forName turns it into the
        // class that buildActivity needs, and throws ClassNotFoundException if that class is not
        // on the test classpath.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible, so its window and
        // decor view exist before settling.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        TASTestSystem.settle();
        return activity;
    }

    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A view that was never laid out reports a width or height of 0, and createBitmap rejects
        // zero sizes, so each side is at least 1 pixel; a 0 by 1920 view gives a 1 by 1920 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped with its whole subtree, so visible children of an
        // invisible or gone container print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text are left out of the output.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of nesting adds one space of indent, so the printed lines follow the
                // depth of the tree, and the decor view itself has no indent.
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
