/*
 * Recovers unfinished in-app purchases and reports them to the game server through native methods.
 * A caller registers products with setProduct, then calls execute("getInventry"); once billing
 * setup finishes, the listed product ids are queried, the inventory is kept in myInventory and
 * checkRemainReceipts runs. A receipt already stored in the remain_product_receipt preferences is
 * consumed first; otherwise the first owned purchase from the inventory is saved there and
 * consumed. Each consume callback, or a missing purchase, leads to sendRemainReceipt, which reads
 * the stored receipt and hands it to native code. When nothing remains, or after an error dialog
 * is dismissed, checkUtilRemainReceiptEnd is called.
 */
package com.norvitra.talesoflink.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.a.a.b.BillingHelper;
import com.a.a.b.BillingResult;
import com.a.a.b.ConsumeListener;
import com.a.a.b.Inventory;
import com.a.a.b.InventoryListener;
import com.a.a.b.Purchase;
import com.a.a.b.SetupListener;
import com.norvitra.talesoflink.DebugLog;
import com.norvitra.talesoflink.MainActivity;

import it.partytrack.sdk.PartyTrackSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilPurchaseActivity extends Activity{
	BillingHelper mHelper;
	Inventory myInventory;
	UtilPurchaseActivity m_Instance;
	private static final String TAG = "Purchase";
	private final Boolean ENABLE_DEBUG_LOGGING= false;
	
	final String productCurrency = "JPY";
	
	private static final String PRODUCT_ID ="product_id";
	private static final String ITEM_COUNT ="itemCount";
	private static final String ITEM_PRICE ="price";
	private static final String DESCRIPTION ="description";
	
	private final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnylUueNVLGAbEtnds0ZalDk92FfjX8XXL7/tdLzP0UsLsS5nFq+lcwsrYNDytn1OZjwfrDa9BNTMPQR+aM9oycRokMhGcMQyl6TCKuQxVhv1Hy3vIpwNVHz0nM1D40TZFpT7MbVmrX4lLmxI5zmfXf4CcKhxEaXfpt+uKCnbrKGOUe267UttzbaYXx0tziRmHtofshqQnJSMp8CHERKwJOOGhjlDiUjMt0mth9DHhYs//GJvpp+DAohl5zUCtsMDCnPNauqHHZE5Qs9F+d6Rb0KjJ7+WHpLHQeiR3mJVQB93wACQm2N0XBjHnDpkUhrg6i7323Nwe+HJ5gbg0Oq30QIDAQAB";
	
	/**
	 * Static, so products registered by setProduct are shared by every instance; each entry is a
	 * HashMap of string values keyed by product_id, itemCount, price and description.
	 */
	static ArrayList _productList = new ArrayList();
	private String mPayload = "";
	final int productCount = 1;
	
	private static final String REMAIN_PRODUCT_RECEIPT = "remain_product_receipt";
	private static final String ORDER_ID_JSON_KEY = "order_id";
	private static final String RECEIPT_DATA_JSON_KEY = "receipt_data";
	private static final String SIGNATURE_JSON_KEY = "signature";

	/**
	 * Registers this object with native code as soon as it is constructed, before onCreate runs.
	 */
	public UtilPurchaseActivity() {
		SetUtilPurchaseJavaObject();
	}
	
	/**
	 * Maps an action name to one method, and unknown names return false. An IllegalStateException
	 * from the called method is shown in a dialog while the result stays true. purchaseError is
	 * handled the same way as checkUtilRemainReceiptEnd.
	 */
	public boolean execute(String action, int val) {
		boolean result = true;
		try {
			if ("clearProducts".equals(action)) {
				this.clearProducts();
			} else if ("getInventry".equals(action)) {
				this.getInventry();
			} else if ("checkRemainReceipts".equals(action)) {
				this.checkRemainReceipts();
			} else if ("sendRemainReceipt".equals(action)) {
				this.sendRemainReceipt();
			} else if ("checkUtilRemainReceiptEnd".equals(action)) {
				this.checkUtilRemainReceiptEnd();
			} else if ("deleteReceipt".equals(action)) {
				this.deleteReceipt();
			} else if ("purchaseError".equals(action)) {
				this.checkUtilRemainReceiptEnd();
			} else {
				result = false;
			}
		} catch (IllegalStateException e) {
			showDialog(e.getMessage());
		}
		return result;
	}

	/**
	 * Called when the inventory query started in getInventry completes; only a successful result
	 * with a live helper stores the inventory and moves on to the remain-receipt check.
	 */
	final InventoryListener mGotInventoryListener = new InventoryListener() {
		public void onQueryInventoryFinished(BillingResult result,
				Inventory inventory) {
			if (!hasErrorsAndUpdateInventory(result, inventory)) {
				myInventory = inventory;

				execute("checkRemainReceipts", 0);
			} else {
				showDialog("Inventory get error");
			}
		}
	};
	
	/**
	 * Whatever the consume result is, the stored receipt is sent as long as the helper still
	 * exists.
	 */
	final ConsumeListener mConsumeFinishedListener = new ConsumeListener() {
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			DebugLog.d(TAG, "Consume finished. Purchase: " + purchase
					+ ", result: " + result);
			if (mHelper != null) {
				execute("sendRemainReceipt", 0);
			}
		}
	};
	
	/**
	 * Passed by consumeRemainPurchase; like the listener above, it sends the stored receipt
	 * regardless of the consume result.
	 */
	final ConsumeListener mRemainConsumeFinishedListener = new ConsumeListener() {
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			DebugLog.d(TAG, "Remain Consume finished. Purchase: " + purchase
					+ ", result: " + result);
			if (mHelper != null) {
				execute("sendRemainReceipt", 0);
			}
		}
	};
	
	private native void checkUtilRemainReceiptEnd();

	/**
	 * Looks up the owned purchase in myInventory, so the inventory query must have completed
	 * first. Consuming is started on the UI thread; if the inventory holds no purchase for the id,
	 * the stored receipt is sent at once instead.
	 */
	private void consumeRemainPurchase(String paramString) {
		final Purchase purchase = myInventory.getPurchase(paramString);
		
		if (purchase != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mHelper != null){
						mHelper.consumeAsync(purchase,mRemainConsumeFinishedListener);}
				}
			});
		} else {
			execute("sendRemainReceipt", 0);
			return;
		}
	}

	/**
	 * Packs the product id, the purchase's raw JSON, the order id and the signature under the same
	 * keys used in preferences; any exception yields null.
	 */
	private JSONObject getJsonPurchaseResult(Purchase paramPurchase) {
		JSONObject localObject4;
		
		try {
			String localObject1 = paramPurchase.getOriginalJson();
			String localObject2 = paramPurchase.getOrderId();
			String localObject3 = paramPurchase.getSku();
			
			String signature = paramPurchase.getSignature();

			JSONObject localObject = new JSONObject();
			
			localObject.put(PRODUCT_ID,localObject3);
			localObject.put(RECEIPT_DATA_JSON_KEY,localObject1);
			localObject.put(ORDER_ID_JSON_KEY,localObject2);
			localObject.put(SIGNATURE_JSON_KEY,signature);

			localObject4 = localObject;
		} catch (Exception localException) {
			localObject4 = null;
		}
		return localObject4;
	}

	/**
	 * Rebuilds the same four-field object from preferences; absent keys become empty strings, so a
	 * missing receipt gives an object of empty values rather than null.
	 */
	private JSONObject getPrefReceipt() {
		JSONObject localJSONObject = null;
		try {
			SharedPreferences localSharedPreferences = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, 0);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(RECEIPT_DATA_JSON_KEY,localSharedPreferences.getString(RECEIPT_DATA_JSON_KEY, ""));
			jsonObject.put(PRODUCT_ID,localSharedPreferences.getString(PRODUCT_ID, ""));
			jsonObject.put(ORDER_ID_JSON_KEY,localSharedPreferences.getString(ORDER_ID_JSON_KEY, ""));
			jsonObject.put(SIGNATURE_JSON_KEY,localSharedPreferences.getString(SIGNATURE_JSON_KEY, ""));
			localJSONObject = jsonObject;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return localJSONObject;
	}

	/**
	 * True when the query failed or mHelper is null; the inventory argument is not checked.
	 */
	final Boolean hasErrorsAndUpdateInventory(BillingResult result,Inventory inventory) {
		if(result.isFailure()){
			return true;
		}
		// Are we already disposed?
		if (this.mHelper == null) {
			return true;
		}
		return false;
	}

	private native void SetUtilPurchaseJavaObject();

	/**
	 * Copies the four fields into preferences, overwriting any receipt stored before; commit
	 * writes synchronously, so the receipt is already saved when the consume starts.
	 */
	private void saveReceipt(Purchase purchase) {
		JSONObject json = getJsonPurchaseResult(purchase);
		try {
			SharedPreferences.Editor localSharedPreferencesEditor = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, 0).edit();
			localSharedPreferencesEditor.putString(RECEIPT_DATA_JSON_KEY,json.getString(RECEIPT_DATA_JSON_KEY));
			localSharedPreferencesEditor.putString(PRODUCT_ID,json.getString(PRODUCT_ID));
			localSharedPreferencesEditor.putString(ORDER_ID_JSON_KEY,json.getString(ORDER_ID_JSON_KEY));
			localSharedPreferencesEditor.putString(SIGNATURE_JSON_KEY,json.getString(SIGNATURE_JSON_KEY));
			localSharedPreferencesEditor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The price comes from _productList, not from the stored receipt, so the product must have
	 * been registered with setProduct, otherwise "0" is sent.
	 */
	private void sendRemainReceipt() {
		JSONObject json = getPrefReceipt();
		try {
			String data = json.getString(RECEIPT_DATA_JSON_KEY);
			String orderid = json.getString(ORDER_ID_JSON_KEY);
			String product = json.getString(PRODUCT_ID);
			String price = getPriceByProductId(product);
			String signature = json.getString(SIGNATURE_JSON_KEY);
			
			sendRemainReceiptToGameserver(data, orderid, price, signature);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private native void sendRemainReceiptToGameserver(String data,String orderId, String price, String signature);

	/**
	 * Logs and then shows the message on the UI thread; pressing OK ends the remain-receipt flow
	 * through checkUtilRemainReceiptEnd.
	 */
	private void showDialog(final String message) {
		DebugLog.d(TAG, "showDialog ====" + message);

		this.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						UtilPurchaseActivity.this);
				builder.setMessage(message);
				builder.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								execute("checkUtilRemainReceiptEnd", 0);
							}
						});
				builder.create().show();
			}
		});
	}

	/**
	 * Only the first owned in-app SKU is handled per call: its purchase is saved, then the product
	 * id is read back from preferences and consumed. With no owned SKU the native end callback
	 * runs.
	 */
	public void checkGoogleRemainReceipts() {
		boolean isHaveRemain = false;
		List ownedSkus = myInventory.getAllOwnedSkus("inapp");
		Iterator ownedItem = ownedSkus.iterator();
		if (ownedItem.hasNext()){
			String sku = (String) ownedItem.next();
			Purchase remainPurchase = myInventory.getPurchase(sku);
			saveReceipt(remainPurchase);
			SharedPreferences sharedPref = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, 0);
			String prefProductId = sharedPref.getString(PRODUCT_ID,"");
			consumeRemainPurchase(prefProductId);
			isHaveRemain = true;
		}
		if (isHaveRemain != true) {
			execute("checkUtilRemainReceiptEnd", 0);
		}
	}

	/**
	 * A non-empty receipt_data entry means an earlier receipt was never deleted, so it is consumed
	 * and resent before the store inventory is looked at.
	 */
	public void checkRemainReceipts() {
		boolean isHaveRemain = false;
		SharedPreferences sharedPref = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, 0);
		if (!sharedPref.getString(RECEIPT_DATA_JSON_KEY,"").equals("")) {
			DebugLog.d(TAG + "===================RECEIPT_DATA:", sharedPref.getString(RECEIPT_DATA_JSON_KEY,""));
			DebugLog.d(TAG + "===================ORDER_ID:", sharedPref.getString(ORDER_ID_JSON_KEY,""));
			DebugLog.d(TAG + "===================PRICE:", getPriceByProductId(sharedPref.getString(PRODUCT_ID, "")));
			DebugLog.d(TAG + "===================SIGNATURE:", sharedPref.getString(SIGNATURE_JSON_KEY, ""));
			String prefProductId = sharedPref.getString(PRODUCT_ID,"");
			consumeRemainPurchase(prefProductId);
			isHaveRemain = true;
		}
		if (isHaveRemain != true) {
			checkGoogleRemainReceipts();
		}
	}

	public void clearProducts() {
		_productList.clear();
	}

	/**
	 * Removes all four stored fields, so the next checkRemainReceipts falls through to the
	 * inventory.
	 */
	public void deleteReceipt() {
		SharedPreferences sharedPref = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, 0);
		sharedPref.edit().clear().commit();
	}
	
	public void getInventry() {
		// A new helper replaces any earlier one on each call.
		mHelper = new BillingHelper(this, base64EncodedPublicKey);
		mHelper.setDebugLogging(ENABLE_DEBUG_LOGGING);
		mHelper.startSetup(new SetupListener() {
			public void onIabSetupFinished(BillingResult result) {
				// response 3: billing unavailable
				if (result.getResponse() == 3) {
					execute("purchaseError", 0);
				} else {
					if (mHelper == null)
						showDialog("The billing helper has been disposed");
					// Collects the product ids in registration order for the query; with no
					// registered products the query gets an empty list.
					List products = new ArrayList();
					for (int i=0; i<_productList.size(); i++) {
						HashMap product = (HashMap)_productList.get(i);
						products.add(product.get(PRODUCT_ID));
					}
					mHelper.queryInventoryAsync(true, products,mGotInventoryListener);
				}
			}
		});
	}

	/**
	 * Returns the price of the first entry with this id, as a string. For example, after
	 * setProduct with price 120 this returns "120", and an unknown id returns "0".
	 */
	public String getPriceByProductId(String productId) {
		for (int i=0; i<_productList.size(); i++) {
			HashMap product = (HashMap)_productList.get(i);
			if (((String) product.get(PRODUCT_ID)).equals(productId)) {
				String price = (String) product.get(ITEM_PRICE);
				return price;
			}
		}
		return "0";
	}
	
	/**
	 * Without a helper the result is neither handled here nor passed to the superclass.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (this.mHelper != null){
			if(!this.mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else { DebugLog.d(TAG, "onActivityResult handled by IABUtil."); }	
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.m_Instance = this;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reports the stored receipt's product with its registered price in JPY and quantity 1, only
	 * when MainActivity reports tracking as enabled; the price string is parsed as an int.
	 */
	public void sendPartyTrack() {
		if (MainActivity.getInstance().IsUsePartyTrack()) {
			JSONObject json = getPrefReceipt();
			try {
				String product = json.getString(PRODUCT_ID);
				String price = getPriceByProductId(product);
				String currency = productCurrency;
				
				PartyTrackSdk.trackPurchase(
						product,
		                Integer.parseInt(price),
		                currency,
		                1 //quantity
		        );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Values are stored as strings, so itemCount 5 and price 120 become "5" and "120". Adding the
	 * same id twice keeps both entries, and price lookups use the first one.
	 */
	public void setProduct(String productId, int itemCount, int price,String descri) {
		HashMap product = new HashMap();
		product.put(PRODUCT_ID, productId);
		product.put(ITEM_COUNT, String.valueOf(itemCount));
		product.put(ITEM_PRICE, String.valueOf(price));
		product.put(DESCRIPTION, descri);
		_productList.add(product);
	}

	/**
	 * True only when the purchase's developer payload equals mPayload exactly; a null payload
	 * never matches.
	 */
	boolean verifyDeveloperPayload(Purchase purchase) {
		String payload = purchase.getDeveloperPayload();

		DebugLog.d(TAG, "payload check  mPayload ====" + mPayload);
		DebugLog.d(TAG, "payload check  payload ====" + payload);

		return mPayload.equals(payload);
	}
}
