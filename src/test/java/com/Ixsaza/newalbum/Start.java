package com.Ixsaza.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: opens the album screen as the launcher does, prints what it shows and writes target/album.png; with
 * -Dtap=N it first plays row N for two seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Audio604334 screen = Host.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		String tap = System.getProperty("tap");
		if (tap != null) { // as a user taps row N and listens for two seconds
			list.getChildAt(Integer.parseInt(tap) - 1).performClick();
			Host.until(() -> Host.service(AudioService.class).isPlaying());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Host.idle();
		}
		System.out.println(Screens.describe(screen));
		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/album.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/album.png");
	}
}
