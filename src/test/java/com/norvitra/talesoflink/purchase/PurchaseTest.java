/*
 * Drives PurchaseActivity and UtilPurchaseActivity through execute(action, index), setProduct and,
 * once, a listener field called directly. It checks the engine calls recorded in Engine, the
 * receipt stored in the "remain_product_receipt" preferences and the purchases in
 * PartyTrackSdk.tracked. BillingHelper posts every answer to the main looper, so each action is
 * followed by idle() before anything is checked. BillingHelper's owned purchases and
 * PartyTrackSdk.tracked are static, so @Before resets them for each test.
 */
package com.norvitra.talesoflink.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.a.a.b.BillingHelper;
import com.a.a.b.BillingResult;
import com.norvitra.talesoflink.RunningApp;

import engine.Engine;

import it.partytrack.sdk.PartyTrackSdk;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Both purchase activities of the group, driven as the engine drives them, on the unpaid billing
 * stand-in.
 */
public class PurchaseTest extends RunningApp {
	private PurchaseActivity purchase;

	@Before
	public void setProducts() {
		BillingHelper.reset();
		PartyTrackSdk.tracked.clear();
		purchase = child("TOS_PurchaseActivity");
		// Run first so that each test starts with no stored receipt and only the two products set
		// below. The arguments are id, count, price and description, and the products take indices
		// 0 and 1 in that order.
		purchase.execute("deleteReceipt", 0);
		purchase.execute("clearProducts", 0);
		purchase.setProduct("gem_a", 1, 120, "one gem");
		purchase.setProduct("gem_b", 5, 480, "five gems");
	}

	private void inventory() {
		purchase.execute("getInventry", 0);
		idle();
	}

	@Test
	public void getInventryListsEachProductThenEnds() {
		inventory();
		assertEquals("initializeInventryData addInventryData addInventryData getInventryEnd", names());
		List<Object[]> added = Engine.args("addInventryData");
		// The second entry, the last, is the only one whose end flag is true.
		assertEquals(Arrays.asList("gem_a", 0, 1, 120, "one gem", false), Arrays.asList(added.get(0)));
		assertEquals(Arrays.asList("gem_b", 1, 5, 480, "five gems", true), Arrays.asList(added.get(1)));
	}

	@Test
	public void aCompletedPurchaseIsSavedConsumedSentAndTracked() throws Exception {
		inventory();
		// Clearing drops the inventory calls, so the checks below see only the purchase's calls.
		Engine.clear();
		// A null payload makes the completed purchase carry the payload that the activity passed,
		// so the purchase is accepted.
		BillingHelper.completeNextPurchase(null);
		purchase.execute("buy", 1);
		idle();
		Object[] sent = Engine.args("sendReceiptToGameserver").get(0);
		JSONObject receipt = new JSONObject((String) sent[0]);
		assertEquals("gem_b", receipt.getString("productId"));
		// The arguments after the json are the order id, the price as text and the signature,
		// which is empty because nothing is signed.
		assertEquals(Arrays.asList(receipt.getString("orderId"), "480", ""), Arrays.asList(sent).subList(1, 4));
		assertEquals(sent[0], receipts().getString("receipt_data", ""));
		assertEquals(Arrays.asList("gem_b,480,JPY,1"), PartyTrackSdk.tracked);
		// Consumed: the store lets the product be bought again, and the user cancels this time.
		Engine.clear();
		// Had the purchase stayed owned, the flow would answer already owned and
		// purchaseOwnedError would be recorded, as in the next test.
		purchase.execute("buy", 1);
		idle();
		assertEquals("purchaseCancel", names());
	}

	@Test
	public void aPurchaseThatDoesNotCompleteSendsNothing() {
		// gem_a is owned and gem_b is not. The first buy of gem_b is cancelled. The second
		// completes with a payload other than the app's and is still reported as purchaseCancel.
		// Buying gem_a then meets the owned purchase.
		BillingHelper.holdOwnedPurchase("gem_a", "");
		inventory();
		Engine.clear();
		purchase.execute("buy", 1);
		idle();
		BillingHelper.completeNextPurchase("another payload");
		purchase.execute("buy", 1);
		idle();
		purchase.execute("buy", 0);
		idle();
		assertEquals("purchaseCancel purchaseCancel purchaseOwnedError", names());
		assertEquals("", receipts().getString("receipt_data", ""));
		assertEquals(0, PartyTrackSdk.tracked.size());
	}

	@Test
	public void checkReceiptSendsAnOwnedThenTheStoredReceipt() throws Exception {
		// The owned purchase is sent at its listed price "120" even though its payload is
		// "earlier". The second checkReceipt sends the very same arguments again.
		BillingHelper.holdOwnedPurchase("gem_a", "earlier");
		inventory();
		Engine.clear();
		purchase.execute("checkReceipt", 0);
		idle();
		Object[] owned = Engine.args("sendRemainReceiptToGameserver").get(0);
		assertEquals("gem_a", new JSONObject((String) owned[0]).getString("productId"));
		assertEquals("120", owned[2]);
		assertEquals(owned[0], receipts().getString("receipt_data", ""));
		purchase.execute("checkReceipt", 0);
		idle();
		assertEquals(Arrays.asList(owned), Arrays.asList(Engine.args("sendRemainReceiptToGameserver").get(1)));
	}

	@Test
	public void checkReceiptWithNothingLeftEndsAndDeleteReceiptClears() {
		BillingHelper.holdOwnedPurchase("gem_a", "");
		inventory();
		// Only a consume removes an owned purchase here, so checkReceipt ending in checkReceiptEnd
		// after a fresh inventory shows that this first call consumed it.
		purchase.execute("checkReceipt", 0);
		idle();
		purchase.execute("deleteReceipt", 0);
		assertFalse(receipts().contains("receipt_data"));
		inventory();
		Engine.clear();
		purchase.execute("checkReceipt", 0);
		idle();
		assertEquals("checkReceiptEnd", names());
	}

	@Test
	public void anAlertsOkTellsPurchaseErrorAndUnknownActionsAreRefused() {
		// No inventory has been queried in this test before the buy, and the buy ends in an alert.
		// Only the alert's neutral button reports purchaseError.
		purchase.execute("buy", 0);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("purchaseError", names());
		// An action that execute does not know gives false.
		assertFalse(purchase.execute("refund", 0));
	}

	@Test
	public void utilRecoversAnOwnedThenTheStoredReceipt() {
		UtilPurchaseActivity util = child("TOS_UtilPurchaseActivity");
		util.execute("clearProducts", 0);
		util.setProduct("gem_b", 5, 480, "five gems");
		BillingHelper.holdOwnedPurchase("gem_b", "");
		util.execute("getInventry", 0);
		idle();
		// The utility activity sends a remain receipt straight from its inventory query. It stores
		// the receipt in the same named preferences that receipts() reads through purchase.
		Object[] owned = Engine.args("sendRemainReceiptToGameserver").get(0);
		assertEquals(Arrays.asList(receipts().getString("receipt_data", ""), "480", ""),
				Arrays.asList(owned[0], owned[2], owned[3]));
		util.execute("checkRemainReceipts", 0);
		idle();
		assertEquals(Arrays.asList(owned), Arrays.asList(Engine.args("sendRemainReceiptToGameserver").get(1)));
	}

	@Test
	public void utilEndsWhenNothingIsLeftOrAfterADialog() {
		UtilPurchaseActivity util = child("TOS_UtilPurchaseActivity");
		util.execute("getInventry", 0);
		idle();
		assertEquals("checkUtilRemainReceiptEnd", names());
		Engine.clear();
		// Response 6 is a failure for BillingResult, and the inventory is null. The dialog that
		// follows still ends with checkUtilRemainReceiptEnd.
		util.mGotInventoryListener.onQueryInventoryFinished(new BillingResult(6, "Error"), null);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("checkUtilRemainReceiptEnd", names());
	}

	private SharedPreferences receipts() {
		// Mode 0 is MODE_PRIVATE. Preferences are found by name for the whole app, so both
		// activities share this file.
		return purchase.getSharedPreferences("remain_product_receipt", 0);
	}
}
