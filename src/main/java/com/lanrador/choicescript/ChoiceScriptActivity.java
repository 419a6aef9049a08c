/*
 * Hosts a ChoiceScript game in a WebView and serves the game's pages from APK assets through a
 * WebViewAssetLoader. Java objects registered as JavaScript interfaces let the page reach native
 * storage, sound, billing, ads, stats mode and closing. onCreate builds everything in order: it
 * reads product lists and link intercepts, sets up the toolbar, WebView, preferences and ads, then
 * picks a billing implementation by flavor before registering it and loading the page. Native code
 * reaches the page only through callback, which posts a javascript: URL on the UI thread. A
 * statsMode flag is shared by the activity, the stats bridge and the menu, and survives recreation
 * through the saved instance state.
 */
package com.lanrador.choicescript;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.webkit.WebViewAssetLoader;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.lanrador.werewolves2.AchievementsActivity;
import com.lanrador.werewolves2.CreditsActivity;
import com.lanrador.werewolves2.LoginActivity;
import com.lanrador.werewolves2.R;
import com.lanrador.werewolves2.UpgradeActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract base for a concrete game activity. Public non-final methods such as getUrl,
 * shouldShowTitle, knownProducts, prePurchasedProducts and linkIntercepts can be overridden to
 * change what is loaded, sold and rewritten.
 */
public abstract class ChoiceScriptActivity extends AppCompatActivity {
	/**
	 * Uses the runtime class, so log lines carry the concrete subclass's name.
	 */
	final String LOG_TAG = getClass().getName();
	final Flavor flavor = Flavor.currentFlavor();
	final boolean isAmazon = flavor == Flavor.AMAZON;

	WebView appView;
	BannerManager bannerManager;
	IBilling billing;
	private ImageView splashScreen;
	/**
	 * Maps an exact source URL to its replacement, filled from R.xml.intercepts in onCreate; only
	 * a whole-string match rewrites a link.
	 */
	Map<String, String> linkIntercepts;
	/**
	 * The id also serves as the sort order, so items appear in the order of their constants, with
	 * STATS (0) first.
	 */
	private MenuItem addMenu(Menu menu, int id, String label){
		return menu.add(Menu.NONE, id, id, label);
	}
	private void disableStatsMode(){
		disableStatsMode(true);
	}
	/**
	 * The flag is cleared before the action bar check, so state stays correct even without a
	 * toolbar. StatsMode redirects pass false because they call their own page function instead of
	 * the page's showStats hook.
	 */
	private void disableStatsMode(boolean shouldCallback){
		this.statsMode = false;
		ActionBar actionBar = getSupportActionBar();
		if (null == actionBar){
			return;
		}
		actionBar.setTitle(getResources().getString(R.string.app_name));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(shouldShowTitle());
		if (shouldCallback){
			callback("showStats");
		}
		// Rebuilds the menu through onCreateOptionsMenu and onPrepareOptionsMenu, which restore
		// the normal items now that statsMode is false.
		supportInvalidateOptionsMenu();
	}
	/**
	 * Does not call the page itself; the STATS menu case calls showStats right after this.
	 */
	private void enableStatsMode(){
		this.statsMode = true;
		ActionBar actionBar = getSupportActionBar();
		if (null == actionBar){
			return;
		}
		actionBar.setTitle("Stats");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		supportInvalidateOptionsMenu();
	}

	/**
	 * Built in onCreate for the fixed domain so that /assets/ requests resolve to files in the
	 * APK; used by OverridingWebViewClient.shouldInterceptRequest.
	 */
	WebViewAssetLoader assetLoader;

	/**
	 * Exposed to the page as androidQueryString; getQueryString fills queryString before
	 * registration.
	 */
	class QueryString {
		String queryString;

		@JavascriptInterface
		public String get() {
			return queryString;
		}
	}
	/**
	 * Ignores the skiponce product. With an empty list this returns true, which hides the Upgrade
	 * menu item.
	 */
	private boolean purchasedEverything(){
		for (String id : knownProductList){
			if (SKIP_KEY.equals(id))
				continue;
			if (!billing.alreadyPurchased(id)){
				return false;
			}
		}
		return true;
	}
	/**
	 * Snapshot of billing.getLastPurchaseChange(); onResume reloads the page when billing reports
	 * a newer value.
	 */
	long lastPurchaseChange=0;
	/**
	 * Mirrors the stored "login" preference as last seen, so onResume can reload only when sign-in
	 * state changes.
	 */
	boolean lastRegistered=false;
	private String[] knownProductList;
	String[] prePurchasedProductList;

	String actualProductList;

	private SharedPreferences settings;
	/**
	 * Starts at 0, so the first time maybeNag passes its guards the dialog shows at once.
	 */
	private long nagTimer=0;

	private SoundPlayer soundPlayer;

	/**
	 * Params are joined with commas unchanged, so each must already be a JavaScript expression;
	 * strings need their own quotes. For example, callback("restoreCheckpoint", "\"2\"") produces
	 * a call to window.restoreCheckpoint("2"). The window guard skips missing functions, and
	 * exceptions surface as alerts.
	 */
	void callback(String functionName, String... params){
		StringBuilder stringBuilder = new StringBuilder();
		boolean first = true;
		for (String param : params){
			if (first){
				first = false;
			} else stringBuilder.append(',');
			stringBuilder.append(param);
		}
		final String js = "if (window." + functionName + ") try {window." + functionName + "(" + stringBuilder.toString() + ");} catch (e) { alert(e);}";

		// JavaScript interface methods run off the UI thread, and WebView.loadUrl must run on it,
		// so the call is posted.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v(LOG_TAG, "JsCallback: " + js);
				appView.loadUrl("javascript:" + js);
			}
		});
	}

	private CookieSyncManager csm;
	/**
	 * Found by reflection in onCreate; while it is null, forceSync does nothing.
	 */
	private Method syncFromRamToFlash=null;

	/**
	 * Exposed as "closer". It calls the superclass onBackPressed, so it skips the stats-mode check
	 * in this class's override.
	 */
	class Closer {
		@JavascriptInterface
		public void close() {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						ChoiceScriptActivity.super.onBackPressed();
					} catch (Exception e) {
						Log.e(LOG_TAG, "Error pressing back button", e);
					}
				}
			});
		}
	}
	private class OverridingWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v(LOG_TAG, "onPageFinished " + url);
			// Runs on every finished load, including reloads, so the splash stays hidden after the
			// first page.
			appView.setVisibility(View.VISIBLE);
			splashScreen.setVisibility(View.GONE);
		}
		/**
		 * Every request goes through the asset loader; URLs outside its domain or path yield null,
		 * and the WebView then loads them normally.
		 */
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			Uri uri = Uri.parse(url);
			return assetLoader.shouldInterceptRequest(uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(LOG_TAG, "Who should handle: " + url);
			// A null URL and about:blank are consumed (true), so nothing loads.
			if (null == url) return true;
			if ("about:blank".equals(url)){
				return true;
			}
			// Returning true here stops navigation to any URL under the game URL while the WebView
			// is already showing the game.
			if (url.startsWith(getUrl()) && view.getUrl().startsWith(getUrl())) {
				return true;
			}
			if (!url.startsWith("file:///")) {
				if (linkIntercepts.containsKey(url)){
					url = linkIntercepts.get(url);
					Log.v(LOG_TAG, "Intercepted: " + url);
				}

				if (isAmazon) {
					Log.v(LOG_TAG, "Amazon");
					// Rewrite market links into Amazon Appstore links
					Matcher m = marketUrlPattern.matcher(url);
					if (m.find()) {
						url = "http://www.amazon.com/gp/mas/dl/android?p=" + m.group(1) + "&t=YOUR_ASSOCIATE_TAG&ref="
								+ m.group(2);
						Log.v(LOG_TAG, "Amazon reintercepted");
					} else {
						Log.v(LOG_TAG, "No match");
					}
				}

				// The text after the custom scheme is sent as the product_details_ean extra to the
				// shop-details action.
				if (url.startsWith("choiceofgamesnook://")) {
					String ean = url.substring("choiceofgamesnook://".length());
					Intent intent = new Intent();
					intent.setAction("com.bn.sdk.shop.details");
					intent.putExtra("product_details_ean", ean);
					startActivity(intent);
				} else {
					// NEW_TASK opens the external handler in its own task.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				return true;
			} else {
				return false;
			}
		}
	}

	private boolean statsMode=false;
	/**
	 * Exposed as "statsMode"; the page calls it from a background thread, so each UI change is
	 * posted with runOnUiThread.
	 */
	class StatsMode {
		@JavascriptInterface
		public boolean get(){
			return statsMode;
		}

		@JavascriptInterface
		public void redirectFromStats(String scene, String label, String originLine){
			runOnUiThread(new Runnable() {
				private String quote(String s){
					return "\""+s+"\"";
				}
				@Override
				public void run(){
					disableStatsMode(false);
					Log.v(LOG_TAG, "DGF scene " + scene);
					Log.v(LOG_TAG, "DGF label " + label);
					Log.v(LOG_TAG, "DGF originLine " + originLine);
					callback("redirectScene", quote(scene), quote(label), quote(originLine));
				}
			});
		}
		@JavascriptInterface
		public void restoreCheckpointFromStats(String slot){
			runOnUiThread(new Runnable() {
				private String quote(String s){
					return "\""+s+"\"";
				}
				@Override
				public void run(){
					disableStatsMode(false);
					Log.v(LOG_TAG, "DGF slot " + slot);
					callback("restoreCheckpoint", quote(slot));
				}
			});
		}
		@JavascriptInterface
		public void returnToGame(){
			runOnUiThread(new Runnable() {
				@Override
				public void run(){
					disableStatsMode();
				}
			});
		}
	}
	public boolean hasAchievements() {
		return getResources().getBoolean(R.bool.hasAchievements);
	}
	/**
	 * Called at startup, on each resume and before an upgrade. With ad-free bought, it hides the
	 * banner and destroys the ad bridge; otherwise it makes sure the banner is showing.
	 */
	void manageAdPurchase(){
		Log.v(LOG_TAG, "DGF manage ad purchase " + bannerManager.isBannerEnabled());
		if (purchasedAdFree()) {
			if (bannerManager.isBannerEnabled()) {
				Log.v(LOG_TAG, "DGF hiding banner");
				bannerManager.hideBanner();
			}
			if (null != adBridge) {
				adBridge.destroy();
			}
		} else {
			if (!bannerManager.isBannerEnabled()) {
				bannerManager.showBanner();
			}
		}
	}

	boolean purchasedAdFree(){
		return billing.alreadyPurchased(AD_KEY);
	}

	/**
	 * The guards run in order: the resource switch, billing present, transactions restored, then
	 * not ad-free and billing supported. A missing billingSupported preference counts as
	 * supported.
	 */
	protected void maybeNag() {
		if (!getResources().getBoolean(R.bool.upgradeNag)) return;
		if (billing == null) return;
		if (!billing.alreadyRestoredTransactions()) return;
		boolean billingSupported = settings.getBoolean("billingSupported", true);
		if (purchasedAdFree() || !billingSupported) return;

		long now = System.currentTimeMillis();
		// Throttles the dialog to once every 300000 ms (5*60*1000). A resume 200000 ms after the
		// last dialog shows nothing.
		if (now - nagTimer > 5*60*1000) {
			nagTimer = now;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Upgrade to the unlimited version and remove ads?");
			builder.setPositiveButton("OK", new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					upgrade();
				}
			});
			builder.setNegativeButton("No, Thanks", null);
			builder.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data) {
		Log.d(LOG_TAG,"onActivityResult("+requestCode+","+resultCode+","+data);
		// Billing gets the first chance at the result; only unhandled results reach the
		// superclass.
		if (billing != null && billing.handleActivityResult(requestCode, resultCode, data)){
			Log.d(LOG_TAG,"onActivityResult handled by billing.");
		} else super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed(){
		if (statsMode)
			disableStatsMode();
		else
			super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * AD_KEY is the product whose purchase removes ads; SKIP_KEY is left out of every purchase
	 * count.
	 */
	private static final String AD_KEY = "adfree";
	private static final String SKIP_KEY = "skiponce";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Toast.makeText(this, "APKS.EXAMPLE & MODS.EXAMPLE", Toast.LENGTH_LONG).show();

		super.onCreate(savedInstanceState);
		FirebaseAnalytics.getInstance(this);

		// Product lists are read before billing is chosen, because purchasedEverything and upgrade
		// rely on knownProductList.
		knownProductList=knownProducts();
		prePurchasedProductList = prePurchasedProducts();

		linkIntercepts = linkIntercepts();
		setContentView(R.layout.main);

		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		// statsMode is restored before the action bar is set up, so a recreated activity reopens
		// in the same view.
		if (null != savedInstanceState){
			statsMode = savedInstanceState.getBoolean("statsMode");
		}
		if (statsMode){
			enableStatsMode();
		} else {
			ActionBar actionBar = getSupportActionBar();
			if (null != actionBar){
				actionBar.setDisplayShowTitleEnabled(shouldShowTitle());
			}
		}

		splashScreen=findViewById(R.id.splashScreen);
		appView = findViewById(R.id.appView);
		// The fixed domain and /assets/ path make getUrl's https address resolve to a file in the
		// APK's assets.
		assetLoader = new WebViewAssetLoader.Builder()
				.setDomain("www.studio.example")
				.addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
				.build();
		WebSettings settings = appView.getSettings();
		appView.setWebChromeClient(new AlertWebChromeClient(this, this));
		appView.setWebViewClient(new OverridingWebViewClient());
		this.settings = getSharedPreferences("settings", MODE_PRIVATE);
		// Must run after this.settings is assigned and before FakeLocalStorage receives it, so
		// migrated values are visible to the page. The local WebSettings variable shadows the
		// field, hence the explicit this.
		upgradeAndroidStorage();
		// Reads the text zoom before setTextZoom(100) below, so FakeLocalStorage receives the
		// WebView's earlier zoom value.
		appView.addJavascriptInterface(new FakeLocalStorage(this, this.settings, settings.getTextZoom()), "androidStorage");
		CookieManager.getInstance().setAcceptThirdPartyCookies(appView, true);

		// Passed to billing and to child activities; falls back to this activity's own class name
		// when the intent has none.
		choiceScriptParent=getIntent().getStringExtra("choiceScriptParent");
		if(choiceScriptParent==null) choiceScriptParent=getLocalClassName();

		AppLovinSdk.getInstance(this).setMediationProvider( "max" );
		AppLovinSdk.initializeSdk( this, new AppLovinSdk.SdkInitializationListener() {
			public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
			{
				Log.v(LOG_TAG, "appLovin onSdkInitialized");
			}
		} );
		// Both ad objects must exist before manageAdPurchase runs below.
		adBridge = new AppLovinAdBridge(this);
		bannerManager = new AppLovinBannerManager(this);

		// XML parsing already turns &amp; into &, so a literal "&amp;" in a dest means the value
		// was escaped twice. Startup fails here so such a link is caught at once.
		for (String dest : linkIntercepts.values()) {
			if (dest.contains("&amp;"))
				throw new RuntimeException("Invalid link, &amp; is forbidden: " + dest);
		}

		appView.addJavascriptInterface(adBridge, "adBridge");

		if (isAmazon) {
			try {
				// AmazonBilling is loaded only when at least one known product is not
				// pre-purchased. If every product is pre-purchased, or AmazonBilling can't be
				// loaded, FakeBilling is used instead.
				Set<String> prePurchased = new HashSet<String>(Arrays.asList(prePurchasedProducts()));
				for (String id : knownProducts()) {
					if (!prePurchased.contains(id)) {
						billing = (IBilling) Class.forName("com.lanrador.choicescript.AmazonBilling")
								.getConstructor(ChoiceScriptActivity.class, String.class)
								.newInstance(this, choiceScriptParent);
						break;
					}
				}
				if (billing == null) {
					billing = new FakeBilling(this);
				}
			} catch (Exception e) {
				Log.wtf(LOG_TAG, "Couldn't load AmazonBilling", e);
				billing = new FakeBilling(this);
			}
		} else {
			billing = new Billing(this, choiceScriptParent);
		}
		// Baseline for onResume, so a purchase made after launch triggers one reload.
		lastPurchaseChange = billing.getLastPurchaseChange();
		billing.maybeCheckBillingSupported();
		manageAdPurchase();

		lastRegistered = this.settings.getBoolean("login", false);
		// All interfaces are registered before loadUrl below, so the page can use them on its
		// first load.
		appView.addJavascriptInterface(new FlavorHelper(isAmazon), "flavor");
		appView.addJavascriptInterface(getQueryString(), "androidQueryString");

		soundPlayer = new SoundPlayer(this);
		appView.addJavascriptInterface(soundPlayer, "androidSound");
		appView.addJavascriptInterface(billing, "androidBilling");
		appView.addJavascriptInterface(new UrlSupportDetector(this), "urlSupport");
		appView.addJavascriptInterface(new NotificationBridge(this), "notificationBridge");

		appView.addJavascriptInterface(new StatsMode(), "statsMode");
		appView.addJavascriptInterface(new Closer(), "closer");

		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Forces 100% text zoom; the earlier value was already passed to FakeLocalStorage.
		settings.setTextZoom(100);
		appView.setBackgroundColor(Color.TRANSPARENT);
		appView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Remote WebView debugging is turned on only for debuggable builds.
		if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))){
			WebView.setWebContentsDebuggingEnabled(true);
		}

		appView.loadUrl(getUrl());

		try {
			// Looks for a no-argument syncFromRamToFlash method. If none is found, setAccessible
			// throws into the catch and the field stays null.
			for (Method m : CookieSyncManager.class.getDeclaredMethods()){
				if ("syncFromRamToFlash".equals(m.getName()) && 0 == m.getParameterTypes().length){
					syncFromRamToFlash = m;
					break;
				}
			}
			syncFromRamToFlash.setAccessible(true);
		} catch (Exception e){
			Log.e(LOG_TAG, "Couldn't get syncFromRamToFlashMethod", e);
		}

		// getInstance throws IllegalStateException until createInstance has been called, so the
		// catch creates the instance.
		try {
			csm = CookieSyncManager.getInstance();
		} catch (IllegalStateException e){
			csm = CookieSyncManager.createInstance(this);
		}
		forceSync();
		// Runs last, after billing is registered with the page.
		billing.forceRestoreTransactions();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Stats mode shows an empty menu; the home arrow is the way back.
		if (statsMode){
			return true;
		}
		if (getResources().getBoolean(R.bool.showStats)) {
			MenuItem statsItem = addMenu(menu, STATS, "Show Stats");
			statsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		if (!purchasedEverything()){
			addMenu(menu, UPGRADE, "Upgrade").setIcon(R.drawable.upgrade);
		}
		addMenu(menu, RESTART, "Restart").setIcon(android.R.drawable.ic_menu_revert);
		if (hasAchievements()){
			addMenu(menu, ACHIEVEMENTS, "Achievements");
		}

		addMenu(menu, ABOUT, "About");
		addMenu(menu, MORE_GAMES, "More Games");
		addMenu(menu, SUBSCRIBE, "Subscribe");
		addMenu(menu, BLOG, "Blog");
		addMenu(menu, CONTACT_US, "Contact Us");
		addMenu(menu, OPTIONS, "Settings");
		// The Test Consume item appears only when the consumeForTesting resource is non-empty.
		if (!getResources().getString(R.string.consumeForTesting).isEmpty()) {
			addMenu(menu, TEST_CONSUME, "Test Consume");
		}
		return true;
	}
	private static final int STATS=0, UPGRADE=1, RESTART=2, ACHIEVEMENTS=3, ABOUT=4, MORE_GAMES=5, SUBSCRIBE=6, BLOG=7, CONTACT_US=8, TEST_CONSUME=9, OPTIONS=11, LOGOUT=12, LOGIN=13;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != bannerManager) {
			bannerManager.destroy();
		}
		if (null != adBridge) {
			adBridge.destroy();
		}
		if (null != billing) {
			billing.onDestroy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home does something here only in stats mode; otherwise the superclass handles it.
		switch (item.getItemId()){
			case android.R.id.home:
				if (statsMode){
					disableStatsMode();
					return true;
				}
				return super.onOptionsItemSelected(item);
			case STATS:
				enableStatsMode();
				callback("showStats");
				return true;
			case UPGRADE:
				upgrade();
				return true;
			case RESTART:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Restart the game from the beginning? Are you sure?");
				builder.setTitle("Start over?");
				builder.setPositiveButton("Restart", new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback("restartGame");
					}
				});
				builder.setNegativeButton("Cancel", null);
				builder.show();
				return true;
			case BLOG: {
				Intent blogIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/blog/"));
				startActivity(blogIntent);
				return true;
			}
			case CONTACT_US: {
				// The mail address is built from the last segment of the concrete class's package
				// name plus a flavor suffix. For example, package a.b.game gives "game".
				String[] packageParts = this.getClass().getPackage().getName().split("\\.");
				String gameName = packageParts[packageParts.length-1];
				StringBuilder email = new StringBuilder("mailto:support-").append(gameName).append('-');
				if (isAmazon) email.append("aaa");
				else email.append("gps");
				email.append("@studio.example");
				Intent email_us = new Intent(Intent.ACTION_VIEW, Uri.parse(email.toString()));
				startActivity(email_us);
				return true;
			}
			case ACHIEVEMENTS: {
				Intent gotoAchievements = new Intent(this, AchievementsActivity.class);
				gotoAchievements.putExtra("choiceScriptParent",choiceScriptParent);
				startActivity(gotoAchievements);
				return true;
			}
			case SUBSCRIBE: {
				callback("subscribeLink");
				return true;
			}
			case MORE_GAMES: {
				callback("moreGames");
				return true;
			}
			case ABOUT:
				Intent gotoCredits = new Intent(this, CreditsActivity.class);
				startActivity(gotoCredits);
				return true;
			case LOGIN: {
				Intent gotoLogin = new Intent(this, LoginActivity.class);
				gotoLogin.putExtra("choiceScriptParent",choiceScriptParent);
				startActivity(gotoLogin);
				return true;
			}
			case LOGOUT: {
				// Acts only when a storeName is stored. It removes both login keys, clears ad-free
				// through billing, and updates lastRegistered first so onResume does not reload a
				// second time.
				String storeName=settings.getString("storeName",null);
				if (storeName!=null){
					settings.edit()
						.remove("PS"+storeName+"PSlogin")
						.remove("login")
						.commit();
					billing.updateAdfree(false);
					lastRegistered=false;
					appView.reload();
				}
				return true;
			}
			case OPTIONS:
				callback("textOptionsMenu");
				return true;
			case TEST_CONSUME:
				String consumeForTesting = getResources().getString(R.string.consumeForTesting);
				billing.consumePurchaseForTesting(consumeForTesting);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(LOG_TAG, "onPause");
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (statsMode){
			return true;
		}
		// Runs before each menu display, so Upgrade and Sign In/Sign Out follow the latest
		// preferences. An Upgrade item re-added here has no icon.
		boolean billingSupported = settings.getBoolean("billingSupported",true);
		boolean isRegistered = settings.getBoolean("login", false);

		boolean removeUpgrade = purchasedEverything() || !billingSupported;

		if (removeUpgrade){
			menu.removeItem(UPGRADE);
		} else {
			if (menu.findItem(UPGRADE) == null)
				menu.add(Menu.NONE, UPGRADE, UPGRADE, "Upgrade");
		}
		if (isRegistered) {
			menu.removeItem(LOGIN);
			if (menu.findItem(LOGOUT) == null) {
				addMenu(menu, LOGOUT, "Sign Out");
			}
		} else {
			menu.removeItem(LOGOUT);
			if (menu.findItem(LOGIN) == null) {
				addMenu(menu, LOGIN, "Sign In");
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(LOG_TAG, "onResume");
		// billing is null only if onCreate stopped before assigning it.
		if (billing != null) {
			billing.maybeRestoreTransactions();
			manageAdPurchase();

			maybeNag();
			// A purchase change takes priority over a login change, so one resume reloads at most
			// once.
			if (lastPurchaseChange < billing.getLastPurchaseChange()) {
				lastPurchaseChange = billing.getLastPurchaseChange();
				appView.reload();
			} else {
				boolean isRegistered = settings.getBoolean("login", false);
				if (lastRegistered != isRegistered) {
					lastRegistered = isRegistered;
					appView.reload();
				}
			}
		}
		//make sure to cancel any notification that may no longer be relevant
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
		supportInvalidateOptionsMenu();
	}
	/**
	 * Concrete games can override this. It is also the prefix that shouldOverrideUrlLoading uses
	 * to block navigation inside the game.
	 */
	public String getUrl(){
		return "https://www.studio.example/assets/mygame/index.html";
	}
	public boolean isSecondaryActivity(){
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView state with the stats flag, and flushes cookies so they survive process
		// death.
		appView.saveState(outState);
		outState.putBoolean("statsMode", statsMode);
		forceSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(LOG_TAG, "onStart");
		if (billing != null) {
			billing.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(LOG_TAG, "onStop");
		if (billing != null) {
			billing.onStop();
		}
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
	}

	public String[] prePurchasedProducts() {
		return getResources().getStringArray(R.array.prePurchasedProducts);
	}

	private void forceSync(){
		if (null == syncFromRamToFlash) return;
		Log.v(LOG_TAG, "Forcing cookie synchronization");
		try {
			syncFromRamToFlash.invoke(csm);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to syncFromRamToFlashMethod", e);
		}
	}

	/**
	 * Counts products other than skiponce. A second one opens UpgradeActivity; otherwise the first
	 * list entry is bought directly. ["adfree","skiponce"] buys "adfree", while ["adfree","ch2"]
	 * opens UpgradeActivity.
	 */
	private void upgrade(){
		manageAdPurchase();
		int countNotFree = 0;
		for (String product : knownProducts()) {
			if (SKIP_KEY.equals(product)) continue;
			if (++countNotFree > 1) {
				Intent openUpgradeActivity = new Intent(this, UpgradeActivity.class);
				openUpgradeActivity.putExtra("choiceScriptParent", choiceScriptParent);
				startActivity(openUpgradeActivity);
				return;
			}
		}
		billing.purchase(knownProductList[0]);
	}

	public String[] knownProducts() {
		return getResources().getStringArray(R.array.knownProducts);
	}

	/**
	 * Walks the pull parser across the whole XML and stores the src to dest attributes of each
	 * intercept tag. A duplicate src keeps the last dest, and a parse error keeps the entries read
	 * so far.
	 */
	public Map<String, String> linkIntercepts() {
		Map<String, String> retval = new HashMap<String, String>();
		XmlResourceParser xpp = getResources().getXml(R.xml.intercepts);
		try {
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xpp.getEventType() == XmlPullParser.START_TAG && "intercept".equals(xpp.getName())){
					retval.put(xpp.getAttributeValue(null, "src"), xpp.getAttributeValue(null, "dest"));
				}
				xpp.next();
			}
		} catch (Exception e){
			Log.e(LOG_TAG, "Error parsing intercepts.xml", e);
		}
		xpp.close();
		return retval;
	}
	/**
	 * Expects a market details link with a referrer whose encoded utm_source is its last
	 * parameter; other links are left unchanged.
	 */
	private static final Pattern marketUrlPattern = Pattern.compile("^market://details\\?id=([^&]*)&referrer=.*?%26utm_source%3D(.*)$");
	private String choiceScriptParent=null;
	public boolean shouldShowTitle() {
		return true;
	}
	/**
	 * A one-time copy of the activity's private preferences into the shared "settings" file,
	 * overwriting keys with the same name. Setting firstRun to false in the same commit stops it
	 * from running again.
	 */
	private void upgradeAndroidStorage(){
		if (settings.getBoolean("firstRun", true)){
			SharedPreferences localPrefs = getPreferences(MODE_PRIVATE);
			Map<String, ?> existing = localPrefs.getAll();
			SharedPreferences.Editor editor = settings.edit();
			for (Map.Entry<String, ?> entry : existing.entrySet()){
				String key = entry.getKey();
				Object val = entry.getValue();
				if (val instanceof  String){
					editor.putString(key, (String) val);
				} else if (val instanceof Integer){
					editor.putInt(key, (Integer) val);
				} else if (val instanceof Long){
					editor.putLong(key, (Long) val);
				} else if (val instanceof Boolean){
					editor.putBoolean(key, (Boolean) val);
				} else if (val instanceof Float){
					editor.putFloat(key, (Float) val);
				} else Log.e(LOG_TAG, "Couldn't upgrade " + key + " of type " + val.getClass() + ": " + val);
			}
			editor.putBoolean("firstRun", false);
			editor.commit();
		}
	}
	/**
	 * The screenshots flavor forces the screenshots scene; every other flavor gets a bare "?".
	 */
	public QueryString getQueryString(){
		QueryString ret = new QueryString();
		if (flavor == Flavor.SCREENSHOTS){
			ret.queryString = "?forcedScene=screenshots";
		} else {
			ret.queryString = "?";
		}
		return ret;
	}
	/**
	 * Created in onCreate; onDestroy checks for null in case creation never got that far.
	 */
	private AdBridge adBridge = null;
}
