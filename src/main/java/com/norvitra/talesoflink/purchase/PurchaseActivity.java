/*
 * Bridges native game code and in-app billing: native code drives it through execute with action
 * names, and results go back through native methods. setProduct fills a static product list.
 * getInventry sets up the billing helper and queries those ids, after which pushInventryData hands
 * each product with details to native code and signals the end. buy starts a purchase flow with a
 * random payload; on success the receipt is saved to SharedPreferences, the purchase consumed and
 * the stored receipt sent to the game server. checkReceipts recovers a receipt left in preferences
 * or an unconsumed owned item, consuming it and sending through the same single-slot stored
 * receipt.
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
import com.a.a.b.PurchaseListener;
import com.a.a.b.SetupListener;
import com.norvitra.talesoflink.DebugLog;
import com.norvitra.talesoflink.MainActivity;

import it.partytrack.sdk.PartyTrackSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity{

    // デバッグログフラグ
    private final Boolean ENABLE_DEBUG_LOGGING = false;

    /**
     * Passed to BillingHelper each time getInventry creates one.
     */
    private final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnylUueNVLGAbEtnds0ZalDk92FfjX8XXL7/tdLzP0UsLsS5nFq+lcwsrYNDytn1OZjwfrDa9BNTMPQR+aM9oycRokMhGcMQyl6TCKuQxVhv1Hy3vIpwNVHz0nM1D40TZFpT7MbVmrX4lLmxI5zmfXf4CcKhxEaXfpt+uKCnbrKGOUe267UttzbaYXx0tziRmHtofshqQnJSMp8CHERKwJOOGhjlDiUjMt0mth9DHhYs//GJvpp+DAohl5zUCtsMDCnPNauqHHZE5Qs9F+d6Rb0KjJ7+WHpLHQeiR3mJVQB93wACQm2N0XBjHnDpkUhrg6i7323Nwe+HJ5gbg0Oq30QIDAQAB";

    private boolean isBuyEnd = false;
    private String mPayload                                  = "";
    final int productCount = 1;
    final String productCurrency = "JPY";

    private static final String TAG 					= "Purchase";
	
    /**
     * Request code given to launchPurchaseFlow; onActivityResult hands the matching result back to
     * the helper.
     */
    static final int RC_REQUEST = 10001;
    // The helper object
    BillingHelper mHelper;
    /**
     * The same key names are used in product maps, in the receipt JSON and in the receipt
     * preferences.
     */
    private static final String PRODUCT_ID = "product_id";
    private static final String ITEM_COUNT = "itemCount";
    private static final String ITEM_PRICE = "price";
    private static final String DESCRIPTION = "description";
    
    /**
     * Static, so it is shared by all instances; each entry is a HashMap holding all four values as
     * strings, and its position is the index used by "buy" and passed to addInventryData.
     */
    static ArrayList _productList = new ArrayList();
    
    private static final String RECEIPT_DATA_JSON_KEY = "receipt_data";
    private static final String ORDER_ID_JSON_KEY = "order_id";
    /**
     * Name of the preferences file that holds at most one receipt at a time.
     */
    private static final String REMAIN_PRODUCT_RECEIPT = "remain_product_receipt";
    private static final String SIGNATURE_JSON_KEY = "signature";
    PurchaseActivity m_Instance;

    private native void SetPurchaseGatewayJavaObject();
    
    static public boolean isEmpty(String str) {
	  return str == null || str.length() == 0;
	}
	
	public PurchaseActivity()
	{
		// The native side receives this object at construction, before onCreate; the native
		// library must already be loaded, or the call throws UnsatisfiedLinkError.
		SetPurchaseGatewayJavaObject();

	}
    public void clearProducts() {

    	_productList.clear();
    }
    
    /**
     * Numbers are stored as strings, e.g. price 120 becomes "120", and are parsed back in
     * pushInventryData and sendPartyTrack.
     */
    public void setProduct(String productId,int itemCount,int price , String description)
    {
    	HashMap product = new HashMap();
    	product.put(PRODUCT_ID, productId);
    	product.put(ITEM_COUNT, String.valueOf(itemCount));
    	product.put(ITEM_PRICE, String.valueOf(price));
    	product.put(DESCRIPTION, description);
    	_productList.add(product);
    }
    /**
     * Returns false only for an unknown action name; otherwise true, including when an
     * IllegalStateException was caught and shown as an alert.
     */
    public boolean execute(String action,int data) {
    	
		try {
			if("clearProducts".equals(action)) {
				clearProducts();
			}else if("getInventry".equals(action)){
				getInventry();
			}else if("getInventryEnd".equals(action)){
		    	DebugLog.d(TAG,"execute === getInventoryEnd=====================================");

				getInventryEnd();
			}else if("checkReceipt".equals(action)){
				checkReceipts();
			}else if("sendRemainReceipt".equals(action)){
				sendRemainReceipt();
			}else if("checkReceiptEnd".equals(action)){
				checkReceiptEnd();
			}else if("deleteReceipt".equals(action)){
				deleteReceipt();
			}else if("buy".equals(action)){
				// For "buy", data must be a valid index into _productList; the product id is read
				// here and the purchase flow is started on the UI thread.
				final String productId = (String)((HashMap)(_productList.get(data))).get(PRODUCT_ID);
				
				runOnUiThread(new Runnable() {
					  public void run() {
						    
					    	buy(productId);
					  }
				});

			}else if("purchaseCancel".equals(action)){
				purchaseCancel();
			}else if("alreadyOwnd".equals(action)){
				purchaseOwnedError();
			}else if("purchaseError".equals(action)){

				purchaseError();
			}else{
				return false;
		    }
		} catch (IllegalStateException e) { alert(e.getMessage()); } 
	    return true;
    }
    //Playストアに問い合わせ
    public void getInventry()
    {

    	// Every call creates a new helper and replaces any earlier mHelper.
    	mHelper = new BillingHelper(this, base64EncodedPublicKey);
        // enable debug logging (for a production application, you should set this to false).
        mHelper.setDebugLogging(ENABLE_DEBUG_LOGGING);

        // IABUtil の上で in-app billing をセットアップする。非同期の処理なので終わったら onIabSetupFinished が呼ばれる
        mHelper.startSetup(new SetupListener() {
                public void onIabSetupFinished(BillingResult result) {
                	// A setup response of 3 goes to the native purchaseError callback instead of
                	// querying.
                	if(result.getResponse() == 3){
                		//構築時にエラーになってる。
                		execute("purchaseError", 0);
                	}else{
                    	if (mHelper == null) alert("The billing helper has been disposed");

        	            //プロダクトリスト生成
        	            final List products = new ArrayList();
        	            // Product ids are collected in list order and all are queried in one
        	            // asynchronous call.
        	            Iterator itr = _productList.iterator();
        	            while(itr.hasNext()){
        	            	HashMap product = (HashMap)itr.next();
        	            	products.add(product.get(PRODUCT_ID));
        	            }
                        mHelper.queryInventoryAsync(true, products, mGotInventoryListener);
                	}
  
                }
                
            });
       
      
    }
    private native void purchaseError();
    private native void purchaseOwnedError();
    private native void purchaseCancel();
    //残っている購入を消費する
    private void consumeRemainPurchase(final String remainPurchase){
    	DebugLog.d(TAG + "===================preference:", "remain consume purchase");
    	Purchase purchase= myInventory.getPurchase(remainPurchase);
    	final Purchase finalPurchase= purchase;
    	
    	if(purchase != null){
	  		   runOnUiThread(new Runnable(){
	  			public void run(){
	  				// Checked inside the runnable because it runs later on the UI thread.
	  				if(mHelper != null){
	  					mHelper.consumeAsync(finalPurchase, mRemainConsumeFinishedListener);
	  				}

	  					
	  			}
	  		   });
    	}else{
    		execute("sendRemainReceipt",0);
    	}
    			
    }
    
    //商品情報の受け渡し終了の通知
    private native void getInventryEnd();
    //レシート確認終了の通知
    private native void checkReceiptEnd();
    
	//バイリング・ヘルパーが管理している商品のリストを問い合わせる為のリスナー
    InventoryListener mGotInventoryListener = new InventoryListener() {
        // On success the inventory is kept for later receipt checks, the native product data is
        // reset and then refilled.
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // エラー判定
            if (hasErrorsAndUpdateInventory(result, inventory)) {
            	// エラー処理をする
            	alert("Inventory get error");
            	return;
            }
            myInventory = inventory;
            initializeInventryData();

            pushInventryData(inventory);
            
        }
    };
    
    /**
	 * 在庫問い合わせ結果がエラーかどうかを判定する
	 * 
	 * @param result
	 * @param inventory
	 */
	final Boolean hasErrorsAndUpdateInventory(final BillingResult result, final Inventory inventory) {
		// Returns true for a failed result or a missing helper, showing an alert in each case; the
		// caller, not this method, stores the inventory.
		if (result.isFailure()) {
			// エラーダイアログ
			alert("Failed to query inventory: " + result);
			return true;
		}

		if (mHelper == null) {
			alert("The billing helper has been disposed");
			return true;
		}

		return false;
	}

    final native void initializeInventryData();
    //購入可能な商品をネイティブ側に渡す
        final void pushInventryData(final Inventory inventory) {

        	String productId;
        	int itemCount;
        	int price;
        	String description;
        	
        	// Index i is the position in _productList, so native indices match "buy" indices even
        	// when products without details are skipped; isEnd is true only for the last list
        	// entry, and getInventryEnd below marks completion in any case.
        	for(int i = 0 ; i < _productList.size() ; i++)
        	{
        		HashMap product = (HashMap)_productList.get(i);
        		productId = (String)product.get(PRODUCT_ID);
        		
        		// A parse failure for one product is logged and the loop goes on with the next.
        		try	{
        		if(inventory.hasDetails(productId))
	           	 {
		            	price = Integer.parseInt((String)product.get(ITEM_PRICE));
					itemCount = Integer.parseInt((String)product.get(ITEM_COUNT));
					description = (String)product.get(DESCRIPTION);
		            			            	
			       	addInventryData(productId,i,itemCount ,price,description,i == _productList.size() -1);
	            	}
        		}catch(Exception e){
        			DebugLog.d(TAG,"PushInventoryData Error has occered    ====== ===== ");
        		}
            	    	
        	}
        	//取得終了を通知
        	execute("getInventryEnd",0);
        	
        }
        
        private native void addInventryData(String productId,int index,int itemCount ,int price , String description , boolean isEnd);
       
        //文字列中の数字を連結して数値にする
	    private int toMatchInt(final String str) {
	            Pattern p = Pattern.compile("([0-9]*)");
	            Matcher matches = p.matcher(str);
	            String ret = "";
	            while (matches.find()) {
	                    ret = ret + matches.group().toString();
	            }
	            return !isEmpty(ret) ? Integer.parseInt(ret) : 0;
	    }
	    
	    private native void fetchProductsFromGameserver();
	    
	    Inventory myInventory;
			
	    // 端末に保存されたレシートが残っているかを確認する
	    public void checkReceipts(){
	    	boolean isCheckedRemainReceipt = false;

	    	final SharedPreferences pref = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, 0);
	    	String receiptData = pref.getString(RECEIPT_DATA_JSON_KEY, "");
	    	if(!receiptData.equals("")){
	    	
	            DebugLog.d(TAG + "===================RECEIPT_DATA:", pref.getString(RECEIPT_DATA_JSON_KEY, ""));
	            DebugLog.d(TAG + "===================ORDER_ID:", pref.getString(ORDER_ID_JSON_KEY, ""));
	            // The price comes from the product list and is "0" for an id that isn't listed.
	            DebugLog.d(TAG + "===================PRICE:", getPriceByProductId(pref.getString(PRODUCT_ID, "")));
	            DebugLog.d(TAG + "===================SIGNATURE:", pref.getString(SIGNATURE_JSON_KEY, ""));

	    		consumeRemainPurchase(pref.getString(PRODUCT_ID, ""));
  		    	
  		    	isCheckedRemainReceipt = true;

	    	}
	        
	        if(!isCheckedRemainReceipt){
	      		//購入ドキュメントが残っていない場合
	    		checkGoogleRemainReceipt();
	    	}
	    	
	    }

    // Google側に未消費の購入が残っているかを確認する
       public void checkGoogleRemainReceipt()
		{
		// When no owned "inapp" item remains, the native side is told the receipt check is
		// finished.
		boolean isCheckedRemainReceipt = false;
 
			//未消費のアプリ内課金の情報を取得
			String tempH;
			// Only the first unconsumed "inapp" entry is handled per call. saveReceipt runs first
			// so that the PRODUCT_ID read below comes from this purchase.
			Iterator itr = myInventory.getAllOwnedSkus("inapp").iterator();
			
			if(itr.hasNext())
			{
				tempH = (String)itr.next();
				Purchase purchase = myInventory.getPurchase(tempH);
	    	   final SharedPreferences pref = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, 0);

				saveReceipt(purchase);
					
					consumeRemainPurchase(pref.getString(PRODUCT_ID, ""));

					isCheckedRemainReceipt = true;
					

			}	
			
			if(!isCheckedRemainReceipt){
				  //すべて処理が終わったら再送処理end
				execute("checkReceiptEnd",0);
			}
		}
       // ゲームアイテムの購入
       public boolean buy(final String skuId) 
			{
				// A fresh UUID payload is kept in mPayload for verifyDeveloperPayload, so only a
				// purchase from the latest buy passes; the payload is replaced even when the
				// helper is missing and false is returned.
				mPayload = "";
				final String payload =  mPayload = UUID.randomUUID().toString();

				if (mHelper == null) {
					alert("Billing plugin was not initialized");
					return false;
				}
				
				mHelper.launchPurchaseFlow(this, skuId, RC_REQUEST, mPurchaseFinishedListener,payload);
				
				return true;
			}
	    // 購入完了後のリスナ
	    PurchaseListener mPurchaseFinishedListener = new PurchaseListener() {
	        public void onIabPurchaseFinished(BillingResult result, Purchase purchase)  {
	            DebugLog.d(TAG,"Purchase finished: " + result + ", purchase: " + purchase);

	            // Google側の購入エラーは所有済みエラーとして扱う
	            if (result.getResponse() == 3 || result.getResponse() == 7) {
	            	execute("alreadyOwnd",0);
	            	return;
	            }

	            // A missing purchase or a payload that differs from the one made in buy is
	            // reported to native code as a cancel.
	            if (purchase == null || !verifyDeveloperPayload(purchase)) {
	        		execute("purchaseCancel",0);
	                return;
	            }
	            
	            DebugLog.d(TAG,"Purchase successful.");
	            // 購入完了
	            
	            //プリファレンスへ購入履歴を保存
	            saveReceipt(purchase);
	            // The receipt was saved first because the consume listener and sendPartyTrack both
	            // read it back from preferences, not from this purchase object.
	            mHelper.consumeAsync(purchase,mConsumeFinishedListener);
	            sendPartyTrack(); //パーティートラック送信
	        }
	    };
	    
	    // 消費が完了したときのコールバック
	    ConsumeListener mConsumeFinishedListener = new ConsumeListener() {
	        // The consume result isn't checked; the stored receipt is sent whenever the helper
	        // still exists.
	        public void onConsumeFinished(Purchase purchase, BillingResult result) {
	        	DebugLog.d(TAG,"Consume finished. Purchase: " + purchase + ", result: " + result);

	            // Playストアに消費が完了したのでサーバーにレシート送る処理する
	            if (mHelper != null) {
	                sendReceipt();
	            }
	        }
	    };

	    // Remian消費が完了したときのコールバック
	    ConsumeListener mRemainConsumeFinishedListener = new ConsumeListener() {
	        public void onConsumeFinished(Purchase purchase, BillingResult result) {
	        	DebugLog.d(TAG,"Remain Consume finished. Purchase: " + purchase + ", result: " + result);

	            // Playストアに消費が完了したのでサーバーにレシート送る処理する
	            if (mHelper != null) {
	                execute("sendRemainReceipt",0);
	            }
	        }
	    };

	    /**
	     * Overwrites the single stored receipt with four fields from the purchase; commit writes
	     * synchronously, so reads right after this see the new values.
	     */
	    final void saveReceipt(final Purchase purchase) {
	        JSONObject purchaseResult =  getJsonPurchaseResult(purchase);
	        
	        try {
				SharedPreferences.Editor editor = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, 0).edit();
				editor.putString(RECEIPT_DATA_JSON_KEY, purchaseResult.getString(RECEIPT_DATA_JSON_KEY));
				editor.putString(PRODUCT_ID, purchaseResult.getString(PRODUCT_ID));
				editor.putString(ORDER_ID_JSON_KEY, purchaseResult.getString(ORDER_ID_JSON_KEY));
				editor.putString(SIGNATURE_JSON_KEY, purchaseResult.getString(SIGNATURE_JSON_KEY));
				editor.commit();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    
	    /**
	     * Sends the stored receipt with the price looked up from the product list by its product
	     * id.
	     */
	    final void sendReceipt() {
	    	
	    	JSONObject prefReceipt = getPrefReceipt();
	          try {
                String productId = prefReceipt.getString(PRODUCT_ID);
				sendReceiptToGameserver(
				prefReceipt.getString(RECEIPT_DATA_JSON_KEY),
				prefReceipt.getString(ORDER_ID_JSON_KEY),
				getPriceByProductId(productId),
				prefReceipt.getString(SIGNATURE_JSON_KEY));
				
	        } catch (JSONException e) {
	            e.printStackTrace();
	            
	          }
	    }
	    
	    /**
	     * Linear search in list order; the first matching id wins, and "0" is returned when none
	     * matches.
	     */
	    public String getPriceByProductId(String productId){
	    	String price = "0";
	    	for(int i = 0 ; i < _productList.size() ; i++)
        	{  
	    		
	    		HashMap product = (HashMap)_productList.get(i);
	    		if(((String)product.get(PRODUCT_ID)).equals(productId)){
	    			price = (String)product.get(ITEM_PRICE);
	    			break;
	    		}

        	}
	    	return price;
	    }
	    
	    private native void sendReceiptToGameserver(String receiptData, String orderId,String price ,String signature);

	    /**
	     * Missing keys read as "", so an empty store gives an object of four empty strings rather
	     * than null.
	     */
	    private JSONObject getPrefReceipt() {
	        JSONObject jsonPurchaseResult;
	        
	        try {
				SharedPreferences pref = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, 0);
					jsonPurchaseResult = new JSONObject();
		            jsonPurchaseResult.put(RECEIPT_DATA_JSON_KEY, pref.getString(RECEIPT_DATA_JSON_KEY, ""));
		            jsonPurchaseResult.put(PRODUCT_ID, pref.getString(PRODUCT_ID, ""));
		            jsonPurchaseResult.put(ORDER_ID_JSON_KEY, pref.getString(ORDER_ID_JSON_KEY, ""));
		            jsonPurchaseResult.put(SIGNATURE_JSON_KEY, pref.getString(SIGNATURE_JSON_KEY, ""));

			} catch (JSONException e) {
				jsonPurchaseResult = null;
				e.printStackTrace();
			}
	        return jsonPurchaseResult;
	    }
		/**
		 * Clears every key in the receipt preferences, so the next checkReceipts goes straight to
		 * the owned-item check.
		 */
		public void deleteReceipt() {
	    	getSharedPreferences(REMAIN_PRODUCT_RECEIPT, 0).edit().clear().commit();

		}
		/**
		 * Same stored-receipt lookup as sendReceipt, but reported through the native callback used
		 * for recovered purchases.
		 */
		private void sendRemainReceipt() {
			JSONObject prefReceipt = getPrefReceipt();
			try {

		        String productId = prefReceipt.getString(PRODUCT_ID);
				sendRemainReceiptToGameserver(
				prefReceipt.getString(RECEIPT_DATA_JSON_KEY),
				prefReceipt.getString(ORDER_ID_JSON_KEY),
				getPriceByProductId(productId),
				prefReceipt.getString(SIGNATURE_JSON_KEY));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	    private  native void sendRemainReceiptToGameserver(String receiptData, String orderId,String price , String signature);

	    /**
	     * The dialog is built on the UI thread, and pressing OK reports purchaseError to native
	     * code, so every alert ends as a purchase error.
	     */
	    final void alert(final String message) {
			runOnUiThread(new Runnable() {
			  public void run() {
		             AlertDialog.Builder bld = new AlertDialog.Builder(PurchaseActivity.this);
		             bld.setMessage(message);
		             bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) {
		                	 execute("purchaseError", 0);
		                 }
		
		             });
		             bld.create().show();
			  }
			});
			         
    }

	    /**
	     * Compared against the payload from the latest buy; a null payload on the purchase gives
	     * false.
	     */
	    boolean verifyDeveloperPayload(final Purchase p) {
	        String payload = p.getDeveloperPayload();
	        
	        DebugLog.d(TAG,"payload check  mPayload ====" + mPayload);
	        DebugLog.d(TAG,"payload check  payload ====" + payload);

	        return mPayload.equals(payload);
	    }
		
	    /**
	     * Any exception while reading the purchase fields gives null.
	     */
	    private JSONObject getJsonPurchaseResult(final Purchase purchase) {
	        JSONObject jsonPurchaseResult = null;
	        try {
	        	String receiptData = purchase.getOriginalJson();

	            String orderId = purchase.getOrderId();
	            // Google Playの商品ID
	            String productId = purchase.getSku();
	            String signature = purchase.getSignature();
	            jsonPurchaseResult = new JSONObject();
	            jsonPurchaseResult.put(PRODUCT_ID, productId);
	            jsonPurchaseResult.put(RECEIPT_DATA_JSON_KEY, receiptData);
	            jsonPurchaseResult.put(ORDER_ID_JSON_KEY, orderId);
	            jsonPurchaseResult.put(SIGNATURE_JSON_KEY, signature);

	        } catch (Exception e) {
	        	jsonPurchaseResult = null;
	        }
	        return jsonPurchaseResult;
	    }
	    
	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	    }
	    
	       @Override
	    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	        // Without a helper, the result is dropped and the superclass is not called either.
	        if (mHelper == null) return;

	        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	            // IABで処理されなかった場合
	             super.onActivityResult(requestCode, resultCode, data);
	        }
	        else {
	        	DebugLog.d(TAG,"onActivityResult handled by IABUtil.");
	        }
	    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Instance = this;
	}
	    public void sendPartyTrack()
	    {
	    	// Runs only when MainActivity enables tracking; it reports the stored product id with
	    	// its listed price parsed as an int (0 if unlisted), currency "JPY" and quantity 1.
	    	if(MainActivity.getInstance().IsUsePartyTrack()) {
	    		JSONObject prefReceipt = getPrefReceipt();
	    		try { 
					String product_id = prefReceipt.getString(PRODUCT_ID);
					PartyTrackSdk.trackPurchase(product_id, Integer.parseInt(this.getPriceByProductId(product_id)),"JPY",1);
				} catch (JSONException e) {
					e.printStackTrace();
				} 
	    	}
	    }
}
