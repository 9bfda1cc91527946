package com.meltanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.meltanor.activity.tab.MainActivity;
import com.meltanor.activity.tab.UserGuideFragment;
import com.meltanor.backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn test -Dtest=AppStart), not a test: Robolectric is the app's host here. It starts
 * the stubs/backend server, launches the launcher (the guide), goes on to MainActivity as a user does, and writes
 * screenshots under target/. Its name keeps surefire from picking it up in a plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp", shadows = { RealTabShadows.RealTabActivity.class, RealTabShadows.RealTabHost.class,
		RealTabShadows.RealTabSpec.class, RealTabShadows.ControllerLocalActivityManager.class })
public class AppStart {
	@Test
	public void start() throws Exception {
		// Everything below runs against the local backend. The finally block stops it even when a
		// step fails, so the server doesn't outlive the run.
		BackendServer.start();
		try {
			UserGuideFragment guide = Robolectric.buildActivity(UserGuideFragment.class).setup().get();
			ViewPager vp = (ViewPager) guide.findViewById(R.id.vp);
			// Waits for the pager to get its adapter before any screenshot is taken.
			Wait.until(() -> vp.getAdapter() != null);
			Wait.idle(1500);
			System.out.println("START guide: images " + UserGuideFragment.sImg0 + " , " + UserGuideFragment.sImg1
					+ " -> " + screenshot(guide, "start-guide"));
			vp.setCurrentItem(1);
			Wait.idle(500);
			System.out.println("START guide page 2 -> " + screenshot(guide, "start-guide2"));
			guide.findViewById(R.id.btnStart).performClick();
			// Robolectric records started activities instead of launching them, so MainActivity is
			// built from the recorded intent.
			Intent next = shadowOf(guide).getNextStartedActivity();
			System.out.println("START guide opens " + next.getComponent().getClassName());

			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			Wait.idle(3000);
			TabHost tabHost = main.getTabHost();
			TabWidget tabs = tabHost.getTabWidget();
			StringBuilder titles = new StringBuilder();
			for (int i = 0; i < tabs.getTabCount(); i++)
				titles.append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tvTitle)).getText()).append(' ');
			System.out.println("START main tabs: " + titles + "; current tab " + tabHost.getCurrentTab() + " = "
					+ main.getLocalActivityManager().getCurrentActivity().getClass().getName());
			System.out.println("START main -> " + screenshot(main, "start-main"));
			MainActivity.pullMenuDrawerEnable(true);
			Wait.idle(1000);
			System.out.println("START side menu -> " + screenshot(main, "start-menu"));
		} finally {
			BackendServer.stop();
		}
	}

	/** Draws the activity's window, as laid out on the 480x800 screen, into target/NAME.png. */
	private static File screenshot(Activity activity, String name) throws Exception {
		Wait.idle(200);
		View v = activity.getWindow().getDecorView();
		// The bitmap is sized from the decor view, which the 480x800 qualifier lays out. NATIVE
		// graphics mode is what makes draw produce real pixels.
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		// The target directory must already exist, because FileOutputStream does not create it.
		File out = new File("target", name + ".png");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		return out;
	}
}
