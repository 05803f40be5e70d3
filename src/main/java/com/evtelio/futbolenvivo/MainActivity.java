/*
 * Shows a website inside a WebView, with a banner ad, interstitial ads and Google App Indexing
 * view actions around it. onCreate first checks connectivity and shows a retry/cancel dialog when
 * there is none. Otherwise the first instance shows a splash layout and builds the WebView. When
 * the WebView's first page finishes, the layout switches to the main one with the WebView in a
 * placeholder and the ads loaded. Later instances reattach the existing WebView. Link taps inside
 * the site stay in the WebView, restart the index action and may show an interstitial. Other links
 * go to external apps.
 */
package com.evtelio.futbolenvivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Locale;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Keeps one WebView and its load state in static fields so that a recreated activity can reattach
 * the same page instead of loading it again. The WebView's clients act on the newest activity.
 */
public class MainActivity  extends Activity {

	private ProgressBar progressBar;
	private ProgressBar progressBar2;
	private AdView adView;
	private InterstitialAd interstitial;
	private static WebView webView = null;
	/**
	 * The WebView callbacks read this instead of a captured instance, so onCreate sets it before
	 * initWebView, and callbacks update whichever activity was created last.
	 */
	private static MainActivity activity = null;
	/**
	 * Set once the WebView's first page finishes. It decides whether back navigates the page and
	 * whether onCreate can reattach the WebView.
	 */
	private static boolean pageLoaded = false;
	/**
	 * Counts every in-site link tap, shown or not; ads are shown only on odd counts, so taps 1, 3,
	 * 5… are eligible.
	 */
	private static int intestitialIterations = 0;

	private GoogleApiClient mClient;
	/**
	 * WEB_URL, TITLE and APP_URI are kept so endAppIndexAction can rebuild the same Action that
	 * startAppIndexAction began.
	 */
	private static boolean appIndexActionStarted = false;
	private static String WEB_URL;
	private static String TITLE;
	private static String APP_URI;
	
	/**
	 * Returns false when there is no active network or it is not connected; otherwise it reports
	 * the network's availability.
	 */
	public boolean checkConnectivity() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isAvailable = false;
		if (networkInfo != null && networkInfo.isConnected()) {
			// Network is present and connected
			isAvailable = networkInfo.isAvailable();
		}
		return isAvailable;
	}

	private void loadInterstitial() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getResources().getString(R.string.id_intersticial));
		AdRequest adRequestInterstitial = new AdRequest.Builder().build();
		interstitial.loadAd(adRequestInterstitial);
		
	}

	private void showInterstitial() {
		// The counter rises before the checks, so a tap skipped for an unloaded ad or a deep-link
		// launch still uses up its turn.
		intestitialIterations++;
		if (!isDeepLinkIntent() && (interstitial != null) && (interstitial.isLoaded()) && (intestitialIterations % 2 == 1)) {
			interstitial.show();
	        // Requests the next ad right after showing one, so a later odd tap can find it loaded.
	        AdRequest adRequestInterstitial = new AdRequest.Builder().build();
	        interstitial.loadAd(adRequestInterstitial);
		}
	}

	private void loadBanner() {

		// Bannner
		adView = findViewById(R.id.adView);
		// Kept hidden until an ad actually loads, so a failed request leaves no blank strip.
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	
	private void showAlertDialogNoConnection() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.no_connection_message));
		builder.setTitle(getResources().getString(R.string.no_connection_title));
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	finish();
            }
        });
		builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Retry starts a fresh instance so onCreate rechecks connectivity; this one
				// finishes.
				Intent intent = new Intent(MainActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
    public void onBackPressed() {
		// Until the first page has loaded, back uses the default behaviour, which leaves the
		// splash.
		if (pageLoaded) {
			if ((webView != null) && (webView.canGoBack())) {
				webView.goBack();
			} else {
				showExitDialog();
			}
		} else {
			super.onBackPressed();
		}
    }

	private void showExitDialog() {
		new AlertDialog.Builder(this)
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setTitle(getResources().getString(R.string.exit_title))
    	.setMessage(getResources().getString(R.string.exit_message))
    	.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
    	.setNegativeButton(getResources().getString(R.string.no), null).show();
	}
	
	/**
	 * Uses the intent's data only for a VIEW intent whose URL passes isAppUrl; anything else falls
	 * back to the configured start URL.
	 */
	private String getWebViewUrl() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String data = intent.getDataString();

		String myUrl;
		if (Intent.ACTION_VIEW.equals(action) && data != null && isAppUrl(data)) {
			myUrl = data;
		} else {
			myUrl = getResources().getString(R.string.url);
		}
		return myUrl;
	}

	private boolean isAppUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			return false;
		}
		String domain = getResources().getString(R.string.domain);
		String domainHost = Uri.parse(domain).getHost();
		if (domainHost == null) {
			domainHost = domain.split("/")[0];
		}
		host = host.toLowerCase(Locale.ROOT);
		domainHost = domainHost.toLowerCase(Locale.ROOT);
		return url.contains(domain) && (host.equals(domainHost) || host.endsWith("." + domainHost));
	}
	
	private boolean isDeepLinkIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String data = intent.getDataString();

		return (Intent.ACTION_VIEW.equals(action) && data != null && isAppUrl(data));
	}
	
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //hide title bar
		
        if (checkConnectivity()) {
		 	// Inicializamos el cliente de Indexing para que esté listo cuando lo necesitemos.
        	mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        	mClient.connect();
        	activity = this;

			// No WebView exists yet in this process: show the splash and build one; the first page
			// load will switch layouts.
			if (webView == null) {
				setContentView(R.layout.splash_screen);
				progressBar = findViewById(R.id.progressBar1);
				initWebView(); 
				
			} else if (pageLoaded) {
				if (isDeepLinkIntent()) {
					// A deep link to a different page than the one shown rebuilds the WebView on
					// the splash; the same page is just reattached.
					if (!webView.getUrl().equals(getWebViewUrl())) {
						setContentView(R.layout.splash_screen);
						progressBar = findViewById(R.id.progressBar1);
						initWebView();					
					} else {
						addWebViewAndAds();
					}
				} else {
					addWebViewAndAds();
				}
			} else {
				setContentView(R.layout.splash_screen);
				progressBar = findViewById(R.id.progressBar1);
			}
		} else {
	    	setContentView(R.layout.splash_screen);
	    	showAlertDialogNoConnection();
		}

	}

	private void startAppIndexAction(String url) {

		// Inserta en la API de busquedas de Google.
		WEB_URL = url;
		String arrUrl[] = WEB_URL.split("/");
		// Only URLs containing the domain string start an action; otherwise the flag stays false
		// and the end call does nothing.
		if (arrUrl.length>=1 && url.contains(getResources().getString(R.string.domain))) {
			appIndexActionStarted = true;
			TITLE = arrUrl[arrUrl.length-1].replace('-', ' ');
			APP_URI = "android-app://com.evtelio.futbolenvivo/"+WEB_URL;
			APP_URI = APP_URI.replace("http:/", "http").replace("https:/", "https");
			Action viewAction = Action.newAction(
					Action.TYPE_VIEW, // accion
					TITLE, // titulo
					Uri.parse(WEB_URL), 
					Uri.parse(APP_URI));

			// Llamamos a la API de App Indexing.
			AppIndex.AppIndexApi.start(mClient, viewAction);
		}
	}
	
	private void endAppIndexAction() {
		// Clearing the flag first means onStop and the next link tap cannot both end the same
		// action.
		if (appIndexActionStarted) {
			appIndexActionStarted = false;
			Action viewAction = Action.newAction(
					Action.TYPE_VIEW, // accion
					TITLE, // titulo
					Uri.parse(WEB_URL), 
					Uri.parse(APP_URI)
					);

			AppIndex.AppIndexApi.end(mClient, viewAction);
		}
	}
	
	@Override
	  protected void onStop() {
		// mClient is null when onCreate found no connection and never built it.
		if (mClient != null) {
			// Al detener la actividad, liberamos los recursos y notificamos a la API de App Indexing que hemos terminado.
	        endAppIndexAction();      
	        mClient.disconnect();
		}
        super.onStop();
    }

	private void addWebViewAndAds() {
		setContentView(R.layout.activity_main);
		progressBar2 = findViewById(R.id.progressBar2);
		progressBar2.setVisibility(View.GONE);
		FrameLayout webViewPlaceholder = findViewById(R.id.webViewPlaceholder);
		// The WebView may still sit in a previous activity's placeholder; a view can have only one
		// parent, so it must be detached first.
		if (webView.getParent() != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
		}
		webViewPlaceholder.addView(webView);
		webView.requestFocus(View.FOCUS_DOWN);
		loadBanner();
		loadInterstitial();
	}

	private void initWebView() {

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		String url = getWebViewUrl();
		webView.loadUrl(url);
		startAppIndexAction(url);
        // This first client feeds the splash progress bar; it is replaced after the first page
        // finishes.
        webView.setWebChromeClient(new WebChromeClient() {
    		public void onProgressChanged(WebView view, int progress) {
    			activity.progressBar.setProgress(progress);
    		}
    	});
    	webView.setWebViewClient(new WebViewClient(){

    		// Kept per client instance, so only this WebView's first finished page triggers the
    		// layout switch and the client swap.
    		private boolean firstPage = true;
    		
    		public void onPageFinished(WebView view, String url) {
    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    			if (firstPage) {
    				firstPage = false;
    		    	pageLoaded = true;
    				activity.addWebViewAndAds();
	        		// From now on progress goes to the main layout's bar. It is shown while
	        		// loading and hidden one second after reaching 100.
	        		webView.setWebChromeClient(new WebChromeClient() {
	        			public void onProgressChanged(WebView view, int progress) {
	        				activity.progressBar2.setProgress(progress);
	        				if (progress == 100) {
	        					new Handler().postDelayed(new Runnable() {
	        						@Override
	        						public void run() {
	        							activity.progressBar2.setVisibility(View.GONE);
	        						}
	        					}, 1000);
	        				} else {
	        					activity.progressBar2.setVisibility(View.VISIBLE);
	        				}
	        			}
	        		});
    			}
    		}

			// Every navigation first ends the current index action. In-site URLs return false so
			// the WebView loads them itself. Other URLs go to an external app and return true; if
			// no app handles them, the tap does nothing.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("FUTBOL", url);
				activity.endAppIndexAction();    	
    			if (activity.isAppUrl(url)) {
    				activity.startAppIndexAction(url);
    				activity.showInterstitial();
					return false;
				}
    			try {
    				activity.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(url)) );
    			} catch (ActivityNotFoundException e) {
    				// No app handles the link.
    			}
    			return true;
			}
    	});
	}
	
	
	
	
}
