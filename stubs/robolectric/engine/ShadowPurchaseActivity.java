/*
 * Engine stand-in for PurchaseActivity's natives: records each call in Engine.
 */
package engine;

import com.norvitra.talesoflink.purchase.PurchaseActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Replaces these natives under Robolectric, so store results, inventory rows and receipts only
 * land in Engine's call list; no receipt reaches a game server and nothing answers back.
 */
@Implements(PurchaseActivity.class)
public class ShadowPurchaseActivity extends ShadowActivity {
	@Implementation
	protected void SetPurchaseGatewayJavaObject() {
		Engine.told("SetPurchaseGatewayJavaObject");
	}

	@Implementation
	protected void purchaseError() {
		Engine.told("purchaseError");
	}

	@Implementation
	protected void purchaseOwnedError() {
		Engine.told("purchaseOwnedError");
	}

	@Implementation
	protected void purchaseCancel() {
		Engine.told("purchaseCancel");
	}

	@Implementation
	protected void getInventryEnd() {
		Engine.told("getInventryEnd");
	}

	@Implementation
	protected void checkReceiptEnd() {
		Engine.told("checkReceiptEnd");
	}

	@Implementation
	protected void initializeInventryData() {
		Engine.told("initializeInventryData");
	}

	@Implementation
	protected void addInventryData(String productId, int index, int itemCount, int price, String description, boolean isEnd) {
		Engine.told("addInventryData", productId, index, itemCount, price, description, isEnd);
	}

	@Implementation
	protected void sendReceiptToGameserver(String receiptData, String orderId, String price, String signature) {
		Engine.told("sendReceiptToGameserver", receiptData, orderId, price, signature);
	}

	@Implementation
	protected void sendRemainReceiptToGameserver(String receiptData, String orderId, String price, String signature) {
		Engine.told("sendRemainReceiptToGameserver", receiptData, orderId, price, signature);
	}
}
