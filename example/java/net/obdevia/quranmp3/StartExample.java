/*
 * Starts every screen that the app's package declares for MAIN/LAUNCHER under Robolectric, one
 * after another. For each screen it prints the texts visible in its window and saves a PNG picture
 * of it. One AppHost is made before the loop and serves every screen. The host is pumped between
 * starts so queued background work can run. After that wait, printTexts and writePicture both walk
 * the same decor view.
 */
package net.obdevia.quranmp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start, as a launcher does it: asks the package manager for the MAIN/LAUNCHER screens,
 * starts each (with the stub server from stubs/ running for the remote content), prints the
 * texts on its screen and writes a picture of it to target/start-NAME.png. Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

	@Test
	public void startLauncherScreens() throws Exception {
		AppHost host = new AppHost(AudioService.class, AudioCacheService.class);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(host.app.getPackageName());
		// setPackage limits the query to this app's own launcher entries. An empty result starts
		// nothing and prints nothing.
		List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
		for (ResolveInfo screen : screens) {
			String name = screen.activityInfo.name;
			Class<? extends Activity> cls;
			try {
				// A declared name that cannot be loaded is reported and skipped, and the remaining
				// screens still run.
				cls = Class.forName(name).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				System.out.println("== " + name + ": class not found");
				continue;
			}
			// The launcher intent is copied with the class set, so the screen receives the same
			// action and category a launcher sends. setup() takes the activity through create,
			// start, resume and visible before get() returns it.
			Activity activity = Robolectric.buildActivity(cls, new Intent(launcher).setClassName(host.app, name))
					.setup().get();
			// Background work (a feed fetched from the stub server) gets a few seconds.
			for (int i = 0; i < 30; i++) {
				host.pump();
				Thread.sleep(100);
			}
			View root = activity.getWindow().getDecorView();
			System.out.println("== " + name);
			printTexts(root);
			// The file name comes from the simple class name: a screen class Main gives
			// target/start-Main.png. FileOutputStream does not create the target folder, so it
			// must already exist.
			writePicture(root, new File("target", "start-" + cls.getSimpleName() + ".png"));
		}
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is left out together with its whole subtree, so the printout
		// matches what is on screen.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so layouts full of blank labels print nothing for them.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void writePicture(View root, File file) throws Exception {
		// The bitmap takes the decor view's laid-out size. With the w360dp-h640dp-xhdpi qualifier
		// and xhdpi's factor of 2, the screen is 720 by 1280 pixels. createBitmap throws if either
		// side is 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + file);
	}
}
