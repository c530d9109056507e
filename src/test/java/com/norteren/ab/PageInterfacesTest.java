package com.norteren.ab;

import static com.norteren.ab.StartApp.activity;
import static com.norteren.ab.StartApp.billing;
import static com.norteren.ab.StartApp.event;
import static com.norteren.ab.StartApp.page;
import static com.norteren.ab.StartApp.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageInterfacesTest {

	@Test
	public void billing_against_the_play_stand_in() throws Exception {
		start();
		JSBilling jsBilling = page("_JSBilling_");
		jsBilling.requestPurchasedItems("inapp", "early");
		assertEquals("Activity not bound", event("JSBilling.error").getString("message"));

		jsBilling.init();
		event("JSBilling.bound");
		jsBilling.requestPurchasedItems("inapp", "t1");
		JSONObject owned = event("JSBilling.purchasedItems");
		assertEquals("t1", owned.getString("tag"));
		assertEquals(0, owned.getJSONArray("items").length());

		jsBilling.requestPurchase("inapp", "gold", 7);
		assertEquals("Purchasing is unavailable.", event("JSBilling.error").getString("message"));

		billing.recordPurchase("gold", "{\"orderId\":\"o1\"}", "sig1");
		jsBilling.requestPurchasedItems("inapp", "t2");
		JSONArray items = event("JSBilling.purchasedItems").getJSONArray("items");
		assertEquals(1, items.length());
		assertEquals("gold", items.getJSONObject(0).getString("sku"));
		assertEquals("{\"orderId\":\"o1\"}", items.getJSONObject(0).getString("data"));
		assertEquals("sig1", items.getJSONObject(0).getString("signature"));

		billing.addProduct("gold", "{\"productId\":\"gold\",\"price\":\"1.00\"}");
		jsBilling.requestItemInfo("inapp", "[\"gold\",\"silver\"]");
		JSONObject info = event("JSBilling.itemInfo");
		assertEquals(0, info.getInt("RESPONSE_CODE"));
		assertTrue(info.getString("DETAILS_LIST").contains("\"productId\":\"gold\""));
		assertTrue(!info.getString("DETAILS_LIST").contains("silver"));
	}

	@Test
	public void share_a_file_through_the_file_provider() throws Exception {
		start();
		JSFiles files = page("_JSFiles_");
		File note = new File(activity.getFilesDir(), "note.txt");
		files.write(note.getPath(), "shared");
		files.share(note.getPath(), null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.renbetro.app19487/files/note.txt", uri.toString());

		File outside = File.createTempFile("outside", ".txt", new File("/tmp"));
		files.share(outside.getPath(), null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		outside.delete();
	}

	@Test
	public void the_page_reads_the_log() throws Exception {
		start();
		String pid = Integer.toString(android.os.Process.myPid());
		String mine = "12-11 11:11:11.111 " + pid + " " + pid + " I Tag: this process";
		String other = "12-11 11:11:11.111 98765 98765 I Tag: another process";
		assertTrue(!other.contains(pid));
		Files.write(Paths.get(System.getenv("LOGCAT_FILE")), (mine + "\n" + other + "\n").getBytes());
		JSLog log = page("_JSLog_");
		assertEquals(mine + "\n" + other + "\n", log.read(false));
		assertEquals(mine + "\n", log.read(true));
	}
}
