/*
 * Stand-in for the device that hosts the app: the README's run command
 * (mvn -B test -Dtest=RunApp). It starts ShopServer, opens MainActivity under Robolectric through
 * the app's launcher intent, lets the home screen load its categories and banners, prints what the
 * screen shows and saves it as target/screenshot.png. It is not part of the test run.
 */
package kz.soltavik.app.paybay.stubs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        ShopServer server = new ShopServer(0);
        System.setProperty("paybay.server", server.getUrl());
        System.setProperty("paybay.google", server.getUrl());
        System.out.println("Shop server stand-in at " + server.getUrl());
        Robolectric.setupContentProvider(PicassoProvider.class);

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !loaded(root)) {
            layout(root);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        layout(root);

        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot saved as target/screenshot.png");
        server.stop();
    }

    /** The categories are in the strip and the banners have their pictures. */
    private boolean loaded(View root) {
        RecyclerView tabs = root.findViewById(R.id.tabs);
        RecyclerView banners = root.findViewById(R.id.banner_recycler);
        if (tabs == null || banners == null || tabs.getChildCount() == 0 || banners.getChildCount() == 0) return false;
        for (int i = 0; i < banners.getChildCount(); i++) {
            if (((ImageView) banners.getChildAt(i)).getDrawable() == null) return false;
        }
        return true;
    }

    private void layout(View root) {
        shadowOf(Looper.getMainLooper()).idle();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown texts and pictures, indented by nesting. */
    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + id + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + (id.isEmpty() ? "image" : id) + " [picture]");
        } else if (view instanceof RecyclerView) {
            System.out.println(indent + id + " (" + ((RecyclerView) view).getAdapter().getItemCount() + " rows)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
            }
        }
    }
}
