package com.velveria.tdlink.po;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.velveria.tdlink.po.view.TMChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would: the host's services, Bluetooth on, one paired simulated meter,
 * then MainActivity. Prints the data screen and saves it as target/app-start.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.bluetoothOn();
		// false selects a classic, non-BLE meter.
		host.pairMeter(AppHost.METER_ADDRESS, AppHost.METER_NAME, "8255", false);
		MainActivity activity = host.startMain();

		View root = activity.getWindow().getDecorView();
		TMChart chart = (TMChart) root.findViewById(R.id.temperatureChart);
		System.out.println("value: " + ((TextView) root.findViewById(R.id.tv_value)).getText());
		System.out.println("date:  " + ((TextView) root.findViewById(R.id.tv_date)).getText());
		System.out.println("time:  " + ((TextView) root.findViewById(R.id.tv_time)).getText());
		System.out.println("chart points: " + chart.getMeasurePoints().size());

		// The decor view must already be laid out by startMain. A zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// This is a relative path, so the file goes under the working directory. The target folder
		// must already exist or the stream fails to open.
		File png = new File("target/app-start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
