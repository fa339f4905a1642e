/*
 * Checks FileLogger through a real push connection. With debug on, PushConnection's connect line
 * goes to today's dated log under the app's external storage directory. In that run a log ten days
 * old is removed and one nine days old is kept. With debug off, nothing is created under external
 * storage at all.
 */
package com.calvodor.android.lps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FileLogger opens its file once a process: surefire runs each test class in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogTest extends PushFixture {

	/**
	 * Builds the log file name for the day daysBack before today; 0 gives today's name in the
	 * "yyyy-MM-dd.log" pattern.
	 */
	private static String logName(int daysBack) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -daysBack);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime()) + ".log";
	}

	@Test
	public void debugWritesTodaysLogAndPrunesOldOnes() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + host.app.getPackageName() + "/com.rongkeservice.sdk/log/nps");
		// mkdirs returning true proves the directory did not exist beforehand.
		assertTrue(dir.mkdirs());
		assertTrue(new File(dir, logName(10)).createNewFile());
		assertTrue(new File(dir, logName(9)).createNewFile());

		LPS.setDebug(true);
		host.start(recorder, LPS.PREFIX_TYPE + "log", "d1", port, "pw");
		host.await(() -> recorder.events.contains("auth true"));
		String log = new String(Files.readAllBytes(new File(dir, logName(0)).toPath()), "UTF-8");
		assertTrue(log, log.contains("(PushConnection): connect--3. success"));
		// The ten-day file is pruned and the nine-day file kept.
		assertFalse(new File(dir, logName(10)).exists());
		assertTrue(new File(dir, logName(9)).exists());
	}

	@Test
	public void nothingIsWrittenWithDebugOff() throws Exception {
		host.start(recorder, LPS.PREFIX_TYPE + "quiet", "d2", port, "pw");
		host.await(() -> recorder.events.contains("auth true"));
		// The check covers the whole "Android" directory, not just the log folder.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Android").exists());
	}
}
