/*
 * Starts the app the way a launcher does. It resolves the package's single launcher activity,
 * builds it and then builds the activity it forwards to. The screen is laid out at 480 by 800, its
 * visible texts and any showing dialog are printed, and an empty tetris.gb at the storage root
 * must appear among the texts. The screen is then drawn into a bitmap and saved as a PNG.
 */
package eu.welvavio.src.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a launcher does, prints the texts of the first screen and writes target/start-screen.png
 * (real pixels with -Drobolectric.graphicsMode=NATIVE, which Robolectric serves on x86_64 Linux, macOS and Windows).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensTheRomChooser() throws Exception {
		// An empty ROM file and an empty folder at the storage root, so the chooser has entries to
		// list.
		new File(Environment.getExternalStorageDirectory(), "tetris.gb").createNewFile();
		new File(Environment.getExternalStorageDirectory(), "games").mkdir();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("eu.welvavio.src.game");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0);
		// The package must declare exactly one launcher activity.
		assertEquals(1, found.size());
		launch.setClassName("eu.welvavio.src.game", found.get(0).activityInfo.name);

		Activity first = Robolectric.buildActivity(
				Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		Intent next = shadowOf(first).getNextStartedActivity();
		// The launcher activity forwards to the next screen and finishes itself.
		assertTrue(first.isFinishing());
		Activity main = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		ShadowLooper.idleMainLooper();

		View root = main.getWindow().getDecorView().getRootView();
		// Measure and layout are set explicitly at 480 by 800, so sizes don't depend on
		// Robolectric's default display.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		System.out.println("Screen of " + main.getClass().getName() + ": " + texts);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// A showing dialog is only printed, not asserted.
		if (notice != null && notice.isShowing()) {
			System.out.println("Dialog: " + shadowOf(notice).getTitle() + " / " + shadowOf(notice).getMessage());
		}
		assertTrue(texts.contains("tetris.gb"));

		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The path is relative to the working directory. FileOutputStream throws
		// FileNotFoundException if the target folder is missing.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/start-screen.png");
	}

	private static void collect(View v, List<String> texts) {
		// An invisible view is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, and texts are added in depth-first order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
