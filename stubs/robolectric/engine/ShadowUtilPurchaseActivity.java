/*
 * Engine stand-in for UtilPurchaseActivity's natives: records each call in Engine.
 */
package engine;

import com.norvitra.talesoflink.purchase.UtilPurchaseActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Replaces these natives under Robolectric; remaining receipts are only recorded, never sent
 * anywhere.
 */
@Implements(UtilPurchaseActivity.class)
public class ShadowUtilPurchaseActivity extends ShadowActivity {
	@Implementation
	protected void SetUtilPurchaseJavaObject() {
		Engine.told("SetUtilPurchaseJavaObject");
	}

	@Implementation
	protected void checkUtilRemainReceiptEnd() {
		Engine.told("checkUtilRemainReceiptEnd");
	}

	@Implementation
	protected void sendRemainReceiptToGameserver(String data, String orderId, String price, String signature) {
		Engine.told("sendRemainReceiptToGameserver", data, orderId, price, signature);
	}
}
