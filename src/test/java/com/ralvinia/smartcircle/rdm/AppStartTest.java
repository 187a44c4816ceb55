package com.ralvinia.smartcircle.rdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import org.robolectric.RuntimeEnvironment;

import com.ralvinia.smartcircle.rdm.ui.SettingsHideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app starts from its manifest: TheApp is created, the MAIN/LAUNCHER activity and then
 * MainActivity come up with their layouts bound. Doubles as the README's start command: each
 * screen is written as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void appStartsFromItsManifest() throws Exception {
        TheApp app = (TheApp) RuntimeEnvironment.getApplication();
        assertEquals(app, TheApp.Companion.getApp());
        TestSupport.startApp();
        TestSupport.makeDeviceOwner();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        assertTrue(((TextView) start.findViewById(R.id.versionTextView)).getText().length() > 0);
        screenshot(start, "1-start");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(DataBindingUtil.getBinding(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)));
        assertEquals(new ComponentName(app, MainService.class), shadowOf(app).getNextStartedService().getComponent());
        screenshot(main, "2-main");

        for (String name : new String[]{"Camera", "Gallery"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example." + name.toLowerCase();
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        screenshot(Robolectric.buildActivity(SettingsHideActivity.class).setup().get(), "3-settings-hide");
        screenshot(Robolectric.buildActivity(ListAppsActivity.class).setup().get(), "4-list-apps");
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
