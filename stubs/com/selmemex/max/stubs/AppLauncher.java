/*
 * Opens the launcher activity once under Robolectric with one band in range that holds an activity
 * record and a sleep record, then idles the main looper. It prints the visible non-empty texts and
 * writes a PNG of the decor view.
 */
package com.selmemex.max.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, its host here, as a phone would (not app code): installs the
 * phone's part and one band in range, opens the manifest's launcher activity, prints the texts that
 * its screen shows and writes a picture of it to target/launcher.png.
 * Run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		PhoneHost.install(application);
		BandStandIn band = new BandStandIn("00:11:22:33:44:55");
		band.putActivityRecord(0, "20261215@0800,1,120,30;0900,1,200,10");
		band.putSleepRecord(0, "20261215@23:00-07:00@2300,1,2;0000,1,3");
		band.comeInRange();

		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		PhoneHost.runFor(200);

		View decor = activity.getWindow().getDecorView();
		System.out.println("Screen of " + launcher.getName() + ":");
		printTexts(decor);
		File picture = new File("target/launcher.png");
		writePicture(decor, picture);
		System.out.println("Picture: " + picture.getAbsolutePath());
		PhoneHost.shutDown();
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	private static void writePicture(View view, File file) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
