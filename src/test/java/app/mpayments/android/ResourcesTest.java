/*
 * Tests that the loader stores texts from the server and prefers them over its bundled texts, that
 * its images scale with screen density, and a few small utilities.
 */
package app.mpayments.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;

import com.zentarel.android.util.CountryCodes;
import com.zentarel.android.util.MiscUtils;
import com.zentarel.android.util.NetworkOperatorInfo;
import com.zentarel.android.util.NinePatchChunk;
import com.zentarel.android.util.ResourceLoader;
import com.zentarel.android.util.TypefaceCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest extends FlowTestSupport {

	@Test
	public void storedServerTextsWinOverTheBundledOnes() throws Exception {
		server.addText("de", "pay", "Bezahlen");
		server.addText("fr", "pay", "Payer");
		SharedPreferences stored = host.getSharedPreferences(ResourceLoader.UPDATED_RESOURCES_PREFS, 0);
		PurchaseManager.startPurchase(new PurchaseRequest("KEY"), host);
		Activity first = billing();
		// Operator 262 maps to "de", so the first screen fetches the German texts and stores them
		// with their timestamp.
		waitFor(() -> stored.contains("resources-de") && stored.contains("resources-timestamp-de"));
		// Empties the cached texts so the next screen loads the stored ones.
		switchLoaderLocale();
		PurchaseManager.startPurchase(new PurchaseRequest("KEY"), host);
		waitForScreen(billing(), "Bezahlen");

		// The explicit locale "fr" fetches French texts even though the operator's country is de.
		PurchaseManager.checkPendingTransaction(host, "fr");
		billing();
		waitFor(() -> stored.contains("resources-fr"));
		new ResourceUpdateTask((BillingActivity) first, "it", stored, "resources-it", "resources-timestamp-it").run();
		// The server has no Italian texts, so the task stores neither the texts nor a timestamp.
		assertFalse(stored.contains("resources-it") || stored.contains("resources-timestamp-it"));
	}

	@Test
	public void imagesOfTheScreensLoadForEachDensity() {
		String[] images = {"dialog_bg", "full_btn", "full_btn_pressed", "left_btn", "left_btn_pressed", "right_btn",
				"right_btn_pressed", "dropdown", "dropdown_pressed", "progress_anim1", "progress_anim2",
				"progress_anim3", "progress_anim4"};
		for (String image : images) {
			RuntimeEnvironment.setQualifiers("mdpi");
			int mdpiWidth = ((BitmapDrawable) ResourceLoader.getDrawable(host, image, false)).getBitmap().getWidth();
			RuntimeEnvironment.setQualifiers("xhdpi");
			int xhdpiWidth = ((BitmapDrawable) ResourceLoader.getDrawable(host, image, false)).getBitmap().getWidth();
			// xhdpi has twice the density of mdpi, so each bitmap is twice as wide.
			assertEquals(image, mdpiWidth * 2, xhdpiWidth);
		}
		assertNull(ResourceLoader.getDrawable(host, "none"));
	}

	@Test
	public void utilCalls() {
		NetworkOperatorInfo.init(host);
		// After init reads MCC 262, whose calling code is 49, the national number gets "49" in
		// place of its leading 0, and the "+" form loses its "+".
		assertEquals("491511234567", MiscUtils.normalizePhone("01511234567"));
		assertEquals("491511234567", MiscUtils.normalizePhone("+491511234567"));
		assertEquals("gb 44", CountryCodes.getCountryIso(234) + " " + CountryCodes.getCallingCode(234));
		assertNull(CountryCodes.countryForMcc(0));
		assertNull(TypefaceCache.getTypeface(host, "fonts/none.ttf"));
		ByteBuffer chunk = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
		// Four count bytes and the two offsets fill 12 bytes, followed by left 1, right 2, top 3,
		// bottom 4. Rect prints left, top - right, bottom, hence "Rect(1, 3 - 2, 4)".
		chunk.put(new byte[] {1, 0, 0, 0}).putInt(32).putInt(32).putInt(1).putInt(2).putInt(3).putInt(4);
		assertEquals("Rect(1, 3 - 2, 4)", NinePatchChunk.parse(chunk.array()).padding.toString());
	}
}
