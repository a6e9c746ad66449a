/*
 * A single screen shows a sections page and news pages from a feed reader in a WebView, with an
 * AdMob banner and an interstitial after every few navigations. onPageStarted records the current
 * URL in _urlTemporal when a network is available. The text-size menu items and the share action
 * then work from that URL. A text size from 1 to 5 is kept in the activity's preferences and is
 * passed to detail pages as a "&tamano=" query parameter. myWebClient decides which links open in
 * another app, which load in place and which get the size parameter appended.
 */
package com.privetor.rssnewyorkpost;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;

public class RSSNewYorkPostActivity extends AppCompatActivity {
		
	private static final String TAG = "DialogActivity";
	private static final int DLG_SHORTCUT = 0; //Shortcut
	private static final int DLG_COMPARTIR = 1; //Share
    /**
     * Id given to the share dialog's EditText so that onPrepareDialog can find it again by id.
     */
    private static final int TEXT_ID = 0;
	
	WebView _web;
	ProgressBar progressBar;
	SharedPreferences sp;
	boolean _cargarLoading = true;
	/**
	 * Gates both the banner request in onCreate and every interstitial request.
	 */
	boolean mostrarPub = true;

	
	String _urlPackage = "com.privetor.rssnewyorkpost";
	/**
	 * Reader prefix that wraps an article address; sharing strips it so that only the article
	 * address remains.
	 */
	String _urlSobrante = "http://www.rss-reader.example/m/rss/usa/nypost/news/detalle.aspx?url=";
	String _urlInicio = "file:///android_asset/sections.html";
    String _urlError = "file:///android_asset/error.html";
	/**
	 * URL of the last page that started loading while a network was available; the size and share
	 * actions read it.
	 */
	String _urlTemporal = "";
	/**
	 * Text size level, kept between 1 and 5; it starts at 2 unless a saved value exists.
	 */
	int tamanoEstilo = 2;
	
	String NombreTamanoBD = "tamanoBD";
	
	int contadorAnuncios = 0;
	/**
	 * Navigation counter for the interstitial; it cycles 1 to 4 in AsignarNuevaPubli.
	 */
	int contadorPubli = 1;

    private AdView mAdView;
    InterstitialAd mInterstitialAd;
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    
	    // Preferences private to this activity; they must be ready before ObtenerTamanoBD reads
	    // the saved size.
	    sp = this.getPreferences(MODE_PRIVATE);
	    ObtenerTamanoBD();
	    
	    _web = findViewById(R.id.webview01);
	    progressBar = findViewById(R.id.progressBar1);

	    _web.setWebChromeClient(new WebChromeClient(){
	    	// The bar is made visible on every progress step and hidden once progress reaches 100.
	    	public void onProgressChanged(WebView view, final int newProgress){
	    		super.onProgressChanged(view, newProgress);
	    		progressBar.setVisibility(View.VISIBLE);
	    		
	    		if (newProgress == 100){
	    			progressBar.setVisibility(View.GONE);    			
	    		}
	    		else{
	    			progressBar.setProgress(newProgress);
	    		}
	    	};
	    });
		    
	    _web.setWebViewClient(new myWebClient());
	    _web.getSettings().setJavaScriptEnabled(true);
	    _web.setHorizontalScrollBarEnabled(false);
	    // Pages are requested with a fixed old mobile browser user agent, so sites serve their
	    // mobile layout.
	    _web.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
	    _web.getSettings().setDomStorageEnabled(true);
	   	_web.getSettings().setSavePassword(false);
	   	_web.getSettings().setSaveFormData( false);
        _web.getSettings().setSupportZoom(false);		    
	  		    

		_cargarLoading = false;
		// Until a detail page starts, _urlTemporal holds the start page, so the size items do
		// nothing and share sends only the app link.
		_urlTemporal = _urlInicio;
	    _web.loadUrl(_urlInicio);


        CharSequence fecha  = DateFormat.format("yyyy-MM-dd", new Date().getTime());
        // On one fixed day string the banner is hidden and mostrarPub is cleared, which also stops
        // interstitials.
        if (fecha.toString().trim().contains("2016-12-30")) {
            mostrarPub = false;
            mAdView = findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
        }else{
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

	}

	//AdMob Not WebView
	public void displayInterstitialAdMob() {
        try{
            if (mostrarPub){
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

                AdRequest adRequestINT = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequestINT);
                // The ad is shown from onAdLoaded, so it appears only once loading finishes and
                // never blocks the caller.
                mInterstitialAd.setAdListener(new AdListener(){
                    public void onAdLoaded(){
                        showInterstitial();
                    }
                });
                //Increment the counter we use in our logic of when to display an interstitial.
                contadorAnuncios = contadorAnuncios+1;
            }
        }
        catch (Exception ex) { }
	}
	
	private void showInterstitial() {
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
	}
	
	//Button Back	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
    	try{
	        // Back steps through the WebView history and counts as a navigation for the
	        // interstitial; with no history the key goes to the default handling, which leaves the
	        // activity.
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && _web.canGoBack()) {
	        	
	        	AsignarNuevaPubli();
	        	
	            _web.goBack();
	            return true;
	        }
    	}
    	catch(Exception ex){}
        return super.onKeyDown(keyCode, event);
    }
	
    // Shows an interstitial every fourth call
    private void AsignarNuevaPubli(){
		// Trace from the start value 1: calls one to three raise it to 4; the fourth call shows an
		// ad, resets to 0 and increments to 1. Calls come from both back presses and page starts.
		if (contadorPubli == 4) {
			displayInterstitialAdMob();					
			contadorPubli = 0;
		}
		
		contadorPubli++;					
	}
    
	//Configurate menus
    //----------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_abajo, menu);
		return true;
	}
	
	//Open each
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean opcion=true;
		switch (item.getItemId()) {
			case R.id.share:
				BotonShare();
				break;
				
			case R.id.twitter:
				_web.loadUrl("https://twitter.com/nypost");
				break;
	
			case R.id.facebook:
				_web.loadUrl("https://facebook.com/NYPost");
				break;
			
			case R.id.googleplus:
				_web.loadUrl("https://plus.google.com/+nypost/posts");
				break;
				
			case R.id.instagram:
				_web.loadUrl("http://instagram.com/nypost");
				break;
				
			case R.id.aumentar:
				AumentarTamano();
				break;
	
			case R.id.reducir:
				ReducirTamano();
				break;

            case R.id.quit:
                finish();
                break;

			default:
				// Any other item, such as the home item, returns to the sections page before the
				// default handling.
				_web.loadUrl(_urlInicio);
				opcion = super.onOptionsItemSelected(item);
		}
		return opcion;
	}
	
	private void AumentarTamano(){
		// Only detail pages accept the size parameter. For example,
		// "...detalle.aspx?url=X&tamano=2" becomes "...&tamano=3" after stripping the old suffix
		// and appending the new level.
		if (_urlTemporal.contains("detalle.aspx")){
			if (tamanoEstilo < 5){
				tamanoEstilo++;
				// The new level is saved before reloading, so it survives a restart and is used
				// for later detail links.
				GuardarTamanoBD();
				
				_urlTemporal = _urlTemporal.split("&tamano=")[0];				
				_web.loadUrl( _urlTemporal + "&tamano=" + tamanoEstilo);
			}			
		}
	}
	
	private void ReducirTamano(){
		if (_urlTemporal.contains("detalle.aspx")){
			if (tamanoEstilo > 1){
				tamanoEstilo--;
				GuardarTamanoBD();
				
				_urlTemporal = _urlTemporal.split("&tamano=")[0];		
				_web.loadUrl( _urlTemporal + "&tamano=" + tamanoEstilo);
            }
		}
	}
	
	private void ObtenerTamanoBD() {		
		if (sp.contains(NombreTamanoBD)){
			// The current value is passed as the default, so a stored value replaces the initial
			// 2.
			tamanoEstilo = sp.getInt(NombreTamanoBD, tamanoEstilo);
		}
	}
	
	private void GuardarTamanoBD(){
		SharedPreferences.Editor editor = sp.edit();
        editor.putInt(NombreTamanoBD, tamanoEstilo);
        // commit writes synchronously and returns only when the preference is stored.
        editor.commit();
    }
	//----------------------------------------
	
	//Validate URl
    //----------------------------------------
    private boolean esURLtemporalValida(){
    	// Only detail pages served by the reader host get the text dialog; other pages share just
    	// the app link.
    	return _urlTemporal.contains("rss-reader.example/m/rss/usa/nypost/news/detalle");
    }
    
	//Check if you have connectivity
	public boolean exiteConexionInternet() {
		boolean connected = false;
		try {
		    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		        connected = true;
		    }
	    }catch(Exception ex){ }
		return connected;
	}
    //----------------------------------------
    
	//Share
    //----------------------------------------
    private void BotonShare(){
	    try{
	    	if (esURLtemporalValida()){
	    		// showDialog creates the dialog once through onCreateDialog and then reuses it,
	    		// calling onPrepareDialog before each display.
	    		showDialog(DLG_COMPARTIR);
	    	}else{
	    		LanzarAccionCompartir("", false);
	    	}
    	}catch(Exception ex){}
    }
    
    private void LanzarAccionCompartir(String text, Boolean esNoticia)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		if (esNoticia)
		{
			//Validate if you have activated style
			String listaAuxiliar[] = _urlTemporal.split("&tamano=");
		    if( listaAuxiliar.length > 1){
		    	intent.putExtra(Intent.EXTRA_TEXT, text + " " + listaAuxiliar[0].replace(_urlSobrante, "").replace("_amp.html", ".shtml") + " \r\n\r\nDownload app in https://play.google.com/store/apps/details?id=" + _urlPackage + " ");
		    }else{
		    	intent.putExtra(Intent.EXTRA_TEXT, text + " " + _urlTemporal.replace(_urlSobrante, "").replace("_amp.html", ".shtml") + " \r\n\r\nDownload app in https://play.google.com/store/apps/details?id=" + _urlPackage + " ");
		    }		
		}
		else
		{
			intent.putExtra(Intent.EXTRA_TEXT, "Download app in https://play.google.com/store/apps/details?id=" + _urlPackage + " ");
		}
		
		//show dialog box
		startActivity(Intent.createChooser(intent, "Share with"));
	}
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
            case DLG_COMPARTIR:
        		dialog = createShareDialog();
        		break;

            default:
                // Returning null for other ids means no managed dialog exists for them.
                dialog = null;
                break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DLG_COMPARTIR:
			((EditText) dialog.findViewById(TEXT_ID))
					.setText("");
			break;

		default:
			break;
		}
	}
	
	private Dialog createShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Share new");
		builder.setMessage("Text:");

		final EditText input = new EditText(this);
		input.setId(TEXT_ID);
		builder.setView(input);

		builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String value = input.getText().toString();
				// The typed text is passed with esNoticia true, so the article address is added
				// after it.
				LanzarAccionCompartir(value, true);
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		return builder.create();
	}
    //----------------------------------------
    
	public class myWebClient extends WebViewClient{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// Returning true tells the WebView not to load the URL itself, so every branch except
			// the social-site one keeps navigation in this method's hands.
			boolean http_procesado = true;
			
			// Video, store, reader-site and newspaper links are handed to an external app through
			// ACTION_VIEW.
			if ( url.contains("http://www.youtube.com/watch?v") || (url.contains("https://play.google.com/store/apps/")) || (url.toUpperCase().contains("RSSRUN.COM")) || (url.startsWith("http://nypost.com/")) ){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
			else if (url.contains("facebook") || url.contains("twitter") || url.contains("plus.google") || (url.contains("instagram"))){
				// Social sites load inside the WebView, because returning false lets it handle
				// them normally.
				http_procesado = false;
			}else if ( url.contains("detalle.aspx") && !url.contains("&tamano=")){
				// A detail link without a size parameter is reloaded with the current level
				// appended; the new request passes through here again and matches none of the
				// branches.
				_web.loadUrl(url + "&tamano=" + tamanoEstilo );
            }
			
			return http_procesado;
		}
		
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    }
		
		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);		
			
			try{
				// When offline, _urlTemporal is left unchanged, so the size and share actions keep
				// working on the last page loaded while online.
				if (exiteConexionInternet()){
					AsignarNuevaPubli();
					_urlTemporal = url;
				}
				else if (!_urlError.equals(url)){
					Toast.makeText(RSSNewYorkPostActivity.this, "Unable to connect. Make sure you have coverage.", Toast.LENGTH_LONG).show();
	                _cargarLoading = false;
	                _web.loadUrl(_urlError);
				}
					
				_cargarLoading = true;
			}catch(Exception ex){}
	    }
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}
}
