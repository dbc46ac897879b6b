/*
 * Bridges static calls from Unity to IabHelper through a single instance. Init creates that
 * instance on the current BelleTecActivity and registers it as a lifecycle handler; Start then
 * runs the asynchronous setup. Once setup is done, QueryByProductIdList fills the cached
 * inventory, which GetProductList, GetProductData and Consumption read. Buy launches the purchase
 * flow, whose result returns through the forwarded onActivityResult. Each outcome reaches the
 * static callback as a JSON string with apiType, state ("1" success, "0" failure) and message.
 * Calls made before setup finishes, or while another async operation runs, are dropped.
 */
package com.belleTec.googlePlay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.belleTec.FunnyActivityListener;
import com.belleTec.BelleTecActivity;
import com.belleTec.googlePlay.util.IabHelper;
import com.belleTec.googlePlay.util.IabResult;
import com.belleTec.googlePlay.util.Inventory;
import com.belleTec.googlePlay.util.Purchase;
import com.belleTec.googlePlay.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Wrapper around Google Play In-app Billing for Unity; results are
 * reported as JSON through GooglePayListener.
 */
public class SFGooglePlay implements FunnyActivityListener {
	
	/**
	 * Must be set by Init before any result is sent. Every Init call replaces it, even when the
	 * instance already exists.
	 */
	static GooglePayListener callback;
	/**
	 * Assigned once by Init and never cleared, even after onDestroy nulls mHelper.
	 */
	static SFGooglePlay googlePlay = null;
	static final String TAG = "Unity";
	/**
	 * 开启log
	 */
	static Boolean enableLog = true;
	interface PlayStateListener {
		/**
		 * 当正在缓冲时的回调
		 */
		public void onBufferProgress(String uri , long current , long max);
		
		/**
		 * 当缓冲完毕的回调
		 */
		public void onBufferFinished(String uri);
		
	}

	// 响应code
	static final int RC_REQUEST = 10001;
	
	// 当前activity
	BelleTecActivity current;
	/**
	 * Null until the first query callback. Each query replaces it, and each successful purchase is
	 * added to it.
	 */
	Inventory inventory;
	/**
	 * Set to null by onDestroy. Every listener checks for this and returns without sending
	 * anything.
	 */
	IabHelper mHelper;
	/**
	 * 基础构造函数
	 * @param publicKey
	 */
	public SFGooglePlay(String publicKey) {
		// The current Unity activity must be a BelleTecActivity, or this cast throws. Registering
		// lets onDestroy and onActivityResult reach the helper.
		current = (BelleTecActivity) UnityPlayer.currentActivity;
		current.addHandler(this);
		ShowLog("Init SFGooglePlay");
		mHelper = new IabHelper(current, publicKey);
		
		// googlePlay is still null while the constructor runs, so this call only stores the flag
		// and does not reach the helper.
		SFEnableLog(enableLog);
		
	}
	
	/**
	 * 启动初始化
	 */
	public void startSetup() {
		// Repeated Start calls, or calls made while an async operation is running, are ignored and
		// send no message.
		if (!mHelper.isSetupDone() && !mHelper.isAsyncInProgress()) {

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					ShowLog("Setup finished.");

					// onDestroy may have disposed the helper before this asynchronous callback
					// arrives.
					if (mHelper == null)
						return;

					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						sendMessage(getJson("start", "0", "\"Failure\""));
						return;
					} else {
						sendMessage(getJson("start", "1", "\"Success\""));
					}
				}
			});
		}
	}
	
	String getJson(String apiType,String state,String message){
		// message is inserted without quotes, so callers pass ready-made JSON. For example,
		// getJson("start","1","\"Success\"") gives
		// {"apiType":"start","state":"1","message":"Success"}.
		return "{\"apiType\":\""+apiType+"\",\"state\":\""+state+"\",\"message\":"+message+"}";
	}
	
	/**
	 * Builds one object with six string fields; each value is placed inside quotes as returned,
	 * without escaping.
	 */
	String getSkuDetailsJson(SkuDetails value){
		String str = "{";
		str +=  "\"productId\":\"" + value.getSku()+"\",";
		str +=  "\"price_currency_code\":\"" + value.getPriceCurrencyCode()+"\",";
		str +=  "\"type\":\"" + value.getType()+"\",";
		str +=  "\"price\":\"" + value.getPrice()+"\",";
		str +=  "\"title\":\"" + value.getTitle()+"\",";
		str +=  "\"description\":\"" + value.getDescription()+"\"}";
		return str;
		
		
	}
	String getPurchaseJson(Purchase purchase){
		String str = "{";
		str +=  "\"data\":";
		// The store's original purchase JSON is embedded as a nested object rather than a string,
		// while orderId and signature are quoted strings.
		str +=  purchase.getOriginalJson();
		str +=  ",\"orderId\":\"" + purchase.getOrderId()+"\"";
		str +=  ",\"signature\":\"" + purchase.getSignature()+"\"";
		str +=  "}";
		return str;
	}
	// 显示日志
	void ShowLog(String str) {
		  // Reads the static flag, so EnableLog takes effect at once for all logging.
		  if (enableLog){
			  Log.e(TAG, str);
		  }
		}
	
	/**
	 * 查询 入口一
	 * 查询指定ID数组
	 *
	 */
	protected void SFQueryByProductIdList(String productIDList) {

		if (mHelper.isSetupDone() && !mHelper.isAsyncInProgress()) {
			// 以逗号分隔的商品ID列表
			String[] list = productIDList.split(",");
			List<String> additionalSkuList = new ArrayList<String>();
			
			for (int i = 0; i < list.length; i++) {
				additionalSkuList.add(list[i]);
			}
			// true also requests product details; the result arrives in mGotInventoryListener.
			mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
		}else{
			ShowLog("isSetupDone or isAsyncInProgress .");
		}
	}
	/**
	 * 查询 入口二
	 * 获取所有商品数据
	 *
	 */
	protected void SFGetProductList() {
		// Reads only the cached inventory and starts no new query; state "0" means no query has
		// finished yet.
		if(inventory != null){
			Map<String, SkuDetails> list = inventory.getAllSkuDetails();
			String str = "[";
			for (SkuDetails value : list.values()) {
				str +=  value.toString() + ",";
				ShowLog(value.toString());
			}
			str += "]";
			sendMessage(getJson("query", "1",str));
		}else{
			sendMessage(getJson("query", "0","inventory is null you need execute Query"));
		}
	}
	//获取一条购买的数据
	protected String SFGetProductData(String buykey) {
		// Needs a finished query, because inventory is read directly. Returns "" when the sku has
		// no owned purchase.
		Purchase p = inventory.getPurchase(buykey);
		if (p != null) {
			return p.getOriginalJson();
		}
		return "";
	}

	/**
	 * 支付
	 * 
	 * @param buykey
	 *            要购买商品的key
	 * 
	 * @param payload
	 *            开发者想携带的信息
	 */
	protected void SFPay(String buykey, String payload) {
		// When the helper is not ready or is busy, the request is dropped without any message. The
		// outcome comes back via onActivityResult to mPurchaseFinishedListener.
		if (mHelper.isSetupDone() && !mHelper.isAsyncInProgress()) {
			ShowLog("Pay:" + buykey + " " + payload);
			mHelper.launchPurchaseFlow(current, buykey, RC_REQUEST,
					mPurchaseFinishedListener, payload);
		}
	}
	/**
	 * 消耗已经购买  itemType是购买的种类
	 * 
	 * sku是商品ID
	 */
	protected void SFConsumption(String itemType, String sku) {
		if (mHelper.isSetupDone() && !mHelper.isAsyncInProgress()) {
			ShowLog("Consumption:" + sku);
			// The purchase must be in the cached inventory, from a query or a buy in this session;
			// otherwise nothing is sent.
			Purchase p = inventory.getPurchase(sku);
			if (p != null) {
				mHelper.consumeAsync(p, mConsumeFinishedListener);
			}
		}
	}

	/**
	 * 当完成服务初始化后返回真
	 *
	 * @return
	 */
	protected boolean SFIsStart() 
	{
		return mHelper.isSetupDone();
	}

	protected void SFEnableLog(boolean value) 
	{
		enableLog = value;
		// Reaches the helper through the static singleton rather than this instance.
		if(isInit() && googlePlay.mHelper != null){
			googlePlay.mHelper.enableDebugLogging(enableLog, TAG);
		}
		
	}
	
	void sendMessage(final String str){
		// Every result goes through ResultsCallback; nothing in this class calls ErrorCallback.
		callback.ResultsCallback(str);
	}
	
	/** Listener that's called when we finish querying the items and
	subscriptions we own */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory _inventory) {
			// Stored before the failure check, so even a failed query replaces the previous cache
			// with whatever the helper passed.
			inventory = _inventory;
			ShowLog("Query inventory finished.");
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				sendMessage(getJson("query", "0", "\"Failure\""));
				return;
			} else if (result.isSuccess()) {
				String str = "{\"purchases\":[";
				
				List<Purchase> list =  inventory.getAllPurchases();
				int size = list.size();
				
				// A comma follows every element except the last (i != size-1), so two purchases
				// give [P0,P1].
				for(int i=0;i<list.size();i++){
					Purchase purchase = list.get(i);
					if(i != size-1){
						str += getPurchaseJson(purchase) + ",";
					}else{
						str += getPurchaseJson(purchase);
					}
					ShowLog(purchase.getOriginalJson());
				}
				str += "],";

				Map<String, SkuDetails> skuDetailsList = inventory.getAllSkuDetails();
				int num = skuDetailsList.size();
				// t counts the values visited so the last one gets no comma; an empty map yields
				// [].
				int t = 0;
				
				str += "\"skuDetails\":[";

				for (SkuDetails value : skuDetailsList.values()) {
					t +=1;
					if(t == num){
						str +=  getSkuDetailsJson(value);
					}else{
						str +=  getSkuDetailsJson(value) + ",";
					}
					ShowLog(value.toString());
				}
				str += "]}";
				
				// message becomes {"purchases":[...],"skuDetails":[...]} inside the outer query
				// object.
				sendMessage(getJson("query", "1", str));
					
			}
		}
	};

	/** 
	 * Callback that notifies when a purchase is finished.
	 * 判断是否购买成功，并回传购买结果
	 *
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			ShowLog("Purchase finished: " + result + ", purchase: " + purchase);
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				String str = "";
				// A user cancel is reported as "canceled"; any other failure is reported as
				// "failure".
				if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED){
					str = getJson("pay", "0", "\"canceled\"");
				}else{
					str = getJson("pay", "0", "\"failure\"");
				}
				sendMessage(str);
				return;
			}
			
			// Adding the purchase here lets SFConsumption find it without running a new query.
			inventory.addPurchase(purchase);
			sendMessage(getJson("pay", "1", getPurchaseJson(purchase)));

		}

	};

	/**
	 * 消耗商品后的回调
	 * 如果回调是成功的就返回购买数据
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			ShowLog("Consumption finished. Purchase: " + purchase + ", result: "
					+ result);
			if (mHelper == null)
				return;
			
			if (result.isSuccess()) {
				ShowLog("Consumption successful. Provisioning.");
				// A successful consume reports the consumed purchase in the same shape as a pay
				// result.
				sendMessage(getJson("consumption", "1", getPurchaseJson(purchase)));
				
			} else {
				sendMessage(getJson("consumption", "0", "\"Failure\""));
			}
		}
	};

	//***********************************************************************************************************************//
	public static boolean checkPlayServices() {
		if (!isInit()) {
			return false;
		}
		
		return false;
	}
	
	
	
	/**
	 * 初始化 支付服务
	 * @param publicKey
	 * @param _callback
	 */
	public static void Init(String publicKey , GooglePayListener _callback) {
		// The instance and public key from the first call are kept; later calls only swap the
		// callback.
		callback = _callback;
		if (googlePlay == null) {
			googlePlay = new SFGooglePlay(publicKey);
		}
	}
	/**
	 * 开启服务
	 */
	public static void Start() {
		Log.e(TAG, "static Start");
		// Before Init, this is a no-op apart from the log line.
		if (isInit()) {
			googlePlay.startSetup();
		}
	}
	/**
	 * 是否初始化
	 *
	 * @return
	 */
	public static boolean isInit() {
		if (googlePlay != null )
			return true;
		return false;
	}
	/**
	 * 当完成服务初始化后返回真
	 *
	 * @return
	 */
	public static boolean isStart() {
		if (!isInit())
			return false;
		return googlePlay.SFIsStart();
	}
	/**
	 * 查询列表商品信息
	 */
	public static void QueryByProductIdList(String productIDList) {
		if (isInit())
			googlePlay.SFQueryByProductIdList(productIDList);
	}
	
	
	/**
	 * 获取商品信息
	 */
	public static void GetProductList() {
		if (isInit())
			googlePlay.SFGetProductList();
	}
	/**
	 * 获取已经购买商品的原始Json
	 * 
	 * @return
	 */
	public static String GetProductData(String productID) {
		// Not initialized returns "", which is the same result as having no purchase.
		if (!isInit())
			return "";
		return googlePlay.SFGetProductData(productID);
	}
	
	/**
	 * 开始购买
	 */
	public static void Buy(String buykey , String payload) {
		if (isInit())
			googlePlay.SFPay(buykey, payload);
	}
	/**
	 * 消耗购买
	 */
	public static void Consumption(String itemType, String productId) {
		if (isInit()){
			googlePlay.SFConsumption(itemType , productId);
		}
		
	}
	
	
	/**
	 * 设置日志是否开启
	 */
	public static void EnableLog(String tag) {
		// Any value other than "true" or "false" leaves the flag as it is, but the current flag is
		// still re-applied to the helper.
		if("true".equals(tag)){
			enableLog = true;
		}else if("false".equals(tag)){
			enableLog = false;
		}

		if(isInit() && googlePlay.mHelper != null){
			googlePlay.SFEnableLog(enableLog);
		}		
	}

	/**
	 * 判断是否有googlePlay
	 */
	public static boolean IsHaveGooglePlay(String packageName) {
		//判断手机中是否安装了包名为packageName的应用
		Activity context = UnityPlayer.currentActivity;
		// Collects every installed package name, then returns true only on an exact match.
		List<PackageInfo> pInfo = context.getPackageManager().getInstalledPackages(0);
		 List<String> pName = new ArrayList<String>(); 
		 if(pInfo != null) {  
			 for (int i = 0; i < pInfo.size(); i++) 
			 {  
				 String pn = pInfo.get(i).packageName;
				 pName.add(pn);
	            }    
	        }    
		 return pName.contains(packageName);
	}
	public static void InstallationGooglePay(String packageName) {
		Activity context = UnityPlayer.currentActivity;
        // Opens the store's detail page for the package; startActivity throws
        // ActivityNotFoundException when no app handles market URIs.
        Uri uri = Uri.parse("market://details?id=" + packageName);  
        Intent it = new Intent(Intent.ACTION_VIEW, uri);  
		context.startActivity(it);
	}

	
	@Override
	public void onDestroy(Activity act) {
		Log.d(TAG, "Destroying helper.");
		// Disposing and nulling the helper makes any pending async listener see null and return
		// silently.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}
	

	/**
	 * These empty lifecycle methods exist only to satisfy FunnyActivityListener.
	 */
	@Override
	public void onPause(Activity act) 
	{
	}

	@Override
	public void onResume(Activity act) 
	{
	}

	@Override
	public void onConfigurationChanged(Activity act,
			Configuration newConfig) 
	{
	}

	@Override
	public void onActivityResult(Activity act ,int requestCode, int resultCode, Intent data)
	{
		ShowLog("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if( mHelper != null ){
			// handleActivityResult returns true when the result matches the helper's pending
			// purchase request (RC_REQUEST); in that case it has already called
			// mPurchaseFinishedListener.
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				ShowLog("handleActivityResult success");
			} else {
				ShowLog("onActivityResult handled by IABUtil.");
			}
		}		
	}

	@Override
	public void onWindowFocusChanged(Activity act,boolean hasFocus) 
	{
	}

	/**
	 * BelleTecActivity does not forward onCreate, so this is never invoked through it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
	}

}
