package com.smaato.SOMA;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for the display of banner ads.
 * An entry point for the SOMA SDK.
 */
public class SOMABanner extends ImageView {

	/**
	 * Animation type. 
	 * case 0: Random animation.
	 * case 1: Move Animation.
	 * case 2: FadeIn Animation. 
	 * case 3: Rotate Animation.
	 */
	private int animationType;
	
	private boolean isWindowFocus = true;
	
	private boolean hideWhenError = true;
	
	public boolean isHideWhenError() {
		return hideWhenError;
	}

	public void setHideWhenError(boolean hideWhenError) {
		this.hideWhenError = hideWhenError;
	}
	
	private boolean downloadError = false;
	
	public boolean isDownloadError() {
		return downloadError;
	}

	private void setDownloadError(boolean downloadError) {
		this.downloadError = downloadError;
	}

	private boolean autoRefresh = true;
	private Timer refreshTimer = null;
	
	/**
	 * Is auto refresh enabled.
	 * 
	 */
	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	/**
	 * Sets the auto refresh.
	 * 
	 * @param autoRefresh - true will enable auto refresh. false otherwise.
	 */
	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
		
		// Starts or stops the timer at once, whatever the window focus.
		manageRequestIntervalTimer(autoRefresh);
	}
	
	/** Auto refresh rate (in seconds).*/
	private int timerFQ = 60;
	
	/** 
	 * Gets how often (in seconds) banner refreshes.
	 * 
	 * @return Timer frequency. 
	 */
	public int getTimerFQ() {
		return timerFQ;
	}

	/**
	 * Sets how often (in seconds) banner refreshes.
	 * 
	 * @param timer - Frequency in seconds of auto refreshes.
	 */
	public void setTimerFQ(int timer) {
		// Values under 60 are raised to 60, e.g. 30 becomes 60 and 90 stays 90. A running timer
		// keeps its old period until nextAd restarts it.
		if (timer >= 60) {
		  this.timerFQ = timer;
		} else {
			this.timerFQ = 60;
		}
		
	}

	/** Is animation enabled.*/
	private boolean animationOn = true;

	/** 
	 * Sets the animation flag.
	 * 
	 * @param animationOn - True enables animation. 
	 * False otherwise.
	 */
	public void setAnimationOn(boolean animationOn) {
		this.animationOn = animationOn;
	}

	/** Sets animation type.
	 * 
	 * @param typeID Animation type.
	 * Types can be 0 for random, 1 for Move, 2 for Fade In, 3 for Rotate.
	 */
	public void setAnimationType(int typeID) {
		// Values outside 0 to 3 are ignored.
		if (typeID >= 0 && typeID < 4 )
	    this.animationType = typeID;
	}
	
	private String adType;
	/** 
	 * Gets Ad type.
	 * 
	 * @return Ad type. "IMG" or "TXT".
	 * "NO" will be returned if failed to download Ad.
	 */
	public String getAdType() {
		// "NO" before any ad arrives and after cleanUp.
		if (adType != null)
			return adType;
		else
			return "NO";
	}

	private String adText;
	/** 
	 * Gets Ad text. This can be used when Ad type is "TXT".
	 * 
	 * @return Ad text. 
	 * "NO" will be return if failed to download Ad.
	 */
	public String getAdText() {
		if (adText != null)
			return adText;
		else
			return "NO";
	}
	
	private String link;

	private String mTarget;
	
	/** 
	 * Gets Web View URL.
	 * 
	 * @return Web View URL.
	 */
	private String getWebViewURL(){
		return mTarget;
	}
	
    private URL imageURL;
	/** 
	 * Gets Image URL.
	 * 
	 * @return Image URL.
	 */
    public URL getImageURL() {
		return imageURL;
	}

    private void setImageURL(String imageURL) {
    	try {
    		// A malformed URL becomes a RuntimeException, which doParsing catches as a download
    		// error.
    		this.imageURL = new URL(imageURL);
    	} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
    }
    
	private URL targetURL;
	private void setTargetURL(String targetURL) {
		try {
    		this.targetURL = new URL(targetURL);
    	} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	private Bitmap backDraw;
	
	private Handler handler = new Handler();
	
	private final String userAgent = tryWebSettings();
	
	private String urlString;

	private static final String TAG = "SOMA";
	
	/** soma sdk client ID.*/
	private final static String ClientID = "sdkandroid_1-0-3";
	
	/** Ad Text Font Color.*/
	private int FontColor = Color.BLACK;
	
	public int getFontColor() {
		return FontColor;
	}

	public void setFontColor(int fontColor) {
		FontColor = fontColor;
	}
	
	private String KeywordSearch = null;
	public String getKeywordSearch() {
		return KeywordSearch;
	}

	public void setKeywordSearch(String keywordSearch) {
		// Null or empty input is ignored and keeps the old value, so it cannot be cleared; others
		// are stored lowercased.
		if (keywordSearch != null && keywordSearch.length() > 0)
			KeywordSearch = keywordSearch.toLowerCase();

	}
   
	private String QuerySearch = null;
	
	/**
	 * Gets the search query.
	 * 
	 * @return Search query.
	 */
	public String getQuerySearch() {
		return QuerySearch;
	}

	/**
	 * Sets the search string.
	 * 
	 * @param querySearch - Search string.
	 */
	public void setQuerySearch(String querySearch) {
		// Null or empty input is ignored and keeps the old value; others are stored lowercased.
		if (querySearch != null && querySearch.length() > 0)
			QuerySearch = querySearch.toLowerCase();

	}
	
	/** User gender.*/
	private String mGender;
	/** get user gender.
	 * 
	 * @return Either "f" for female of "m" for male user gender.
	 */
	public String getGender() {
		return mGender;
	}

	/** sets the user gender.
	 * 
	 * @param gender User gender; either "female" or "male".
	 */
	public void setGender(String gender) {
		// Anything other than "female", in any case, becomes "m"; null throws
		// NullPointerException.
		if (gender.equalsIgnoreCase("female"))
			mGender = "f";
		else
			mGender = "m";
	}

	/** User age.*/
	private int mAge = 0;
	
	/** Gets user age.
	 * 
	 * @return User entered age.<br>
	 * 0 is returned if not set.
	 */
	public int getAge() {
		return mAge;
	}

	/**
	 * Sets the user age.
	 * 
	 * @param mAge Must be greater than 0.
	 */
	public void setAge(int mAge) {
		if (mAge > 0)
		  this.mAge = mAge;
	}

	/** Ad Format.*/
	private static String MediaType = "ALL";
	
	/**
	 * Gets ad format.
	 * 
	 * @return Ad format. Either "TXT", "IMG" or "ALL".
	 */
	public static String getMediaType() {
		return MediaType;
	}

	/**
	 * Sets the Ad format.
	 * @param mediaType Ad format. Can be either "TXT", "IMG" or "ALL".
	 */
	public static void setMediaType(String mediaType) {
		// Unknown values are ignored; a valid value keeps its case, so "img" is stored as "img".
		// Null throws NullPointerException.
		if (mediaType.equalsIgnoreCase("TXT") ||
			mediaType.equalsIgnoreCase("ALL") || mediaType.equalsIgnoreCase("IMG"))
		  MediaType = mediaType;
	}
	
	/**
	 * Development mode.
	 */
	private boolean devMode = false;

	/**
	 * Sets the development mode of the SOMA SDK.
	 * @param devMode True will enable development mode.
	 */
	public void setDevMode(boolean devMode) {
		this.devMode = devMode;
	}

	/**
	 * Get the Publisher Id. 
	 * 
	 * @return Publisher ID.<br>
	 * 0 will be returned if not set.
	 */
	public static String getPubID() {
		return PubID;
	}

	/**
	 * Sets Publisher ID.
	 * @param pubID Publisher ID.
	 */
	public static void setPubID(String pubID) {
		PubID = pubID;
	}

	/** Publisher ID.*/
	private static String PubID = "0";
	
	/** Adspace ID.*/
	private static String AdID = "0";
	
	/** 
	 * Gets the Ad Space ID.
	 * 
	 * @return Ad Space ID.<br>
	 * 0 will be returned if not set.
	 */
	public static String getAdID() {
		return AdID;
	}

	/**
	 * Sets the Ad Space ID.
	 * 
	 * @param adID Adspace ID.
	 */
	public static void setAdID(String adID) {
		AdID = adID;
	}

    /**
     * AdListener interface to be implemented for your class to get notified about
     * banner related events.
     */
    public interface AdListener {
        /**
         * Notifies that an ad has been received.
         *
         * @param banner the banner that received the ad.
         */
        void onReceiveAd(SOMABanner banner);

        /**
         * Notifies that an ad has failed to arrive.
         *
         * @param banner the banner that failed to receive an ad.
         */
        void onFailedToReceiveAd(SOMABanner banner);
    }

    /** SOMABanner(AdListener) listener.*/
    private AdListener listener;

    /**
	 * Sets the listener.
	 * @param listener Can be applied to monitor events.
	 */
	public void setListener(AdListener listener) {
		synchronized(this) {
		  this.listener = listener;
		}
	}
	/** sting parameter that contains the "lat,lng" used to match to local ads, 
	 * when local ad targeting is enabled.*/
	private String locationPar;
	
	private boolean defaultLocation = true;
	
	/** Returns true if the default location will be applied.*/
	public boolean isDefaultLocation() {
		return defaultLocation;
	}

	/**
	 * Sets whether the device location is used.
	 * 
	 * @param defaultLocation default location flag.
	 */
	public void setDefaultLocation(boolean defaultLocation) {
		this.defaultLocation = defaultLocation;
	}
	
	private String UDID;

	/** Detect location.
	 * Returns null if location services are disabled.
	 * Requires access location permissions.
	 * Decimal value to 6 digits.
	 * @param Context context.
	 * @return location
	 */
	private String getLocation(Context context) 
	{
		String locationPar = null;
		
		try {
			LocationManager locationManager;
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			
			//Criteria object for optimizing the location search.
			Criteria criteria = new Criteria();
			
			// Only the last known fix is used; no new fix is requested. Any exception, such as a
			// missing permission or no enabled provider, leaves the result null.
			String best =  locationManager.getBestProvider( criteria, true );
			Location location = locationManager.getLastKnownLocation(best);
			
			//location is null if location services is disabled or not available
			if(location != null){
				double lat = location.getLatitude();
				double lon = location.getLongitude();
				// Locale.US keeps a dot as the decimal separator; six places, e.g. 52.5200066,
				// 13.404954 gives "52.520007,13.404954".
				locationPar = String.format(Locale.US, "%.6f,%.6f", lat, lon);
			}
			
			locationManager = null;
			location = null;
		} catch (Exception e) {
			//must be not permitted to access location or provider is not available
		}
		return locationPar;
	}

	/**Use your own lat and long. Only applied when the default location is disabled.*/
	public void setLocation(double latitude, double longitude)
	{
	 try{
		// Ignored while defaultLocation is true, so call setDefaultLocation(false) first; a
		// location read at construction stays in use until then.
		if(!defaultLocation)
		 locationPar = String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
	 } catch (Exception e) {
		 Log.w(TAG, "Error during the setLocation.", e);
	 }
	}

	
	/** Detect UDID.
	 * @param context Context.
	 * @return UDI.
	 */
	private String getUDID(Context context) {
		String userID = null;
		try {
			userID = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
			// Falls back to a fixed ID when none is set; if the lookup throws, the result is null
			// and makeURL sends ownid=0.
			if (userID == null) 
				userID = "0000000000000000";
		} catch (Exception e) {
		}

		return userID;
	}
	
	/** Return bitmap.*/
	private Bitmap getImage(String imagelink) {
		Bitmap image = null;
		if(imagelink != null){
			HttpURLConnection connection = null;
			InputStream in = null;
			System.gc();
		try {
			
			URL url = new URL(imagelink);
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(REQUEST_TIMEOUT);
			connection.setReadTimeout(REQUEST_TIMEOUT);
			connection.setRequestProperty("User-Agent", userAgent);
			connection.connect();
			in = connection.getInputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();          
			// decodeStream returns null for data it cannot decode, which leads to the error branch
			// below.
			image =  BitmapFactory.decodeStream(in, null, options);
			System.gc();
			
		} catch (Exception e) {
				Log.w(TAG, "Problem getting image:  "+ imageURL, e);
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) {}
			}
			if (connection != null)
				connection.disconnect();
			connection = null;
		}
		if(image == null){ 
			setDownloadError(true);
			Log.v(TAG, "Problem getting image:  "+ imageURL);
		}
	  }
	 return image;
  }
	
  private final String tryWebSettings() {
	  String returnUA = null;
	  try{
		WebView webview = new WebView(getContext());
		WebSettings ws = webview.getSettings();
		returnUA = ws.getUserAgentString();
		webview.destroy();
		webview = null;
		ws = null;
		Log.v(TAG, returnUA);
	  } catch(Exception e) {
		  Log.w(TAG, "Problem getting WebView UserAgent.", e);
	  }
		return returnUA;
  }

  public void onWindowFocusChanged (boolean hasWindowFocus){
    // Losing focus stops the timer and regaining it restarts it, only when autoRefresh is on;
    // after regaining, the next ad waits a full period.
    isWindowFocus = hasWindowFocus;
    if(autoRefresh){
      manageRequestIntervalTimer(hasWindowFocus);
    }
  }

  private void manageRequestIntervalTimer(boolean start) {
	  // An existing timer is cancelled before a new one is made, so at most one timer runs. The
	  // first fetch comes one full period after start, not at once; e.g. timerFQ 60 fires at 60000
	  // ms and every 60000 ms after. Each tick starts a new thread.
	  synchronized(this)  
	  {
		 if (start) {
			 
			 if (refreshTimer != null) {
				 refreshTimer.cancel();
				 refreshTimer = null;
			 }
			 
		      refreshTimer = new Timer();
		      int period =  getTimerFQ();
	  	      refreshTimer.scheduleAtFixedRate(new TimerTask() {
	  	            public void run() {
	  	            	fetchDrawableOnThread();
	  	            }
	  	        }, period * 1000, period * 1000);
	  	    } else {
	  	    	if (refreshTimer != null)
	  	    	{
	  	    		refreshTimer.cancel();
	  	    		refreshTimer = null;
	  		    }
	  	    }
	  }
  } 
  public void nextAd(int timer) {
	  // Applies the new period, clamped as in setTimerFQ, and restarts the timer; with autoRefresh
	  // off it only stops the timer. No ad is fetched at once.
	  synchronized(this) {
		  if (autoRefresh) { 
			  setTimerFQ(timer);
			  manageRequestIntervalTimer(true);
		  } else
		      manageRequestIntervalTimer(false);
	  }
  }	
  public void fetchDrawableOnThread() {
	    Thread thread = new Thread(null, doBackgroundThreadProcessing, "background");
	    thread.start();
  }

  private Runnable doBackgroundThreadProcessing = new Runnable() {
      public void run() {
         // Timer ticks while the window lacks focus fetch nothing.
         if (isWindowFocus) {
	        refresh();
        }
      }
    };

   private void refresh() {
     System.gc();
     Log.v(TAG, "Start new thread for next ad.");
     
     // Cleared before each fetch so an earlier failure does not hide a newly fetched ad.
     setDownloadError(false);
     connection();
     // Posted even after a failure so updateBanner can hide or keep the view. Views may only be
     // changed on the Handler's thread.
     handler.post(doUpdateUI);
     System.gc();
   }

   private Runnable doUpdateUI = new Runnable() {
     public void run() {
       updateBanner();
     }
   };

   private void cleanUp() {
	    link = null;
	    mTarget = null;
	    imageURL = null;
		backDraw = null;
		adType = null;
		adText = null;
		targetURL = null;
   }

   private void updateBanner() {
	   Log.v(TAG, "Finish the thread.");
	   try{
	        // cleanUp has nulled backDraw, so setImageBitmap removes the previous picture before
	        // the view is hidden.
	        if (downloadError) {
	        	cleanUp(); 
	        	if (hideWhenError) {
					setImageBitmap(backDraw);
					setBackgroundColor(Color.TRANSPARENT);
	        	    setVisibility(View.GONE);   
	        	 }else { 
	        	      setVisibility(View.VISIBLE);  
	        	}
	        	return;
	        }
	        setVisibility(View.VISIBLE);
		       	if (animationOn)
		       	    {
		           		switch ( animationType ) {
		           		case 0: applyRandom(SOMABanner.this);
		           		        break;
		                case 1: applyMove(SOMABanner.this);
		                        break;
		                case 2: applyFadeIn(SOMABanner.this);
		                        break;
		                case 3: applyRotate(SOMABanner.this);
		                        break;
		                }
		            }
		     
		        	// For a TXT ad backDraw is null, which clears any old image so onDraw shows
		        	// only the text.
		        	setImageBitmap(backDraw);
		        	backDraw = null;

		        	String mtype = getAdType();
			        	
					if(mtype.equals("TXT")) {
						// Forces onDraw so the new text is painted even when no new bitmap was
						// set.
						invalidate();
					}
	   }catch(Exception e){
		   Log.w(TAG, "can't refresh banner", e);
	   } 
   }
   /**Apply random animation.*/
   private void applyRandom(SOMABanner newAd){
	   Random rm = new Random();
	   // nextInt(3) yields 0 to 2, one per effect.
	   int a = rm.nextInt(3);
	   switch(a) {
	   case 0:applyRotate(SOMABanner.this);
              break;
       case 1:applyMove(SOMABanner.this);
              break;     
       case 2:applyFadeIn(SOMABanner.this);
              break;     
	   }
   }
   
   /** Apply move animation.*/
   private void applyMove(SOMABanner newAd){
       // true slides the banner in from the left.
       Animation animation = AnimationUtils.makeInAnimation(getContext(), true);
       newAd.setAnimation(animation);
   }

   /** Apply fade in animation.*/
   private void applyFadeIn(SOMABanner newAd) {
       AlphaAnimation animation = new AlphaAnimation(0, 1);
       animation.setDuration(300);
       animation.startNow();
       // Keeps the final, fully opaque state after the animation ends.
       animation.setFillAfter(true);
       animation.setInterpolator(new AccelerateInterpolator());
       startAnimation(animation);
   }

   /** Apply rotate animation.*/
   private void applyRotate(SOMABanner newAd){
	   // Pivot is the current centre; before layout both are 0 and the view turns about its
	   // top-left corner.
	   final float centerX = getWidth() / 2.0f;
	   final float centerY = getHeight() / 2.0f;
       RotateAnimation rotation = new RotateAnimation(0, 360, centerX, centerY);
       rotation.setDuration(700);
       rotation.setFillAfter(true);
       rotation.setInterpolator(new AccelerateInterpolator());
       startAnimation(rotation);
   }
   /**Connect and read timeout in milliseconds.*/
   private static int REQUEST_TIMEOUT = 5 * 1000;
   /**
    * Requests an ad from the server and parses the response.
    */
   private void connection() {
	urlString = makeURL();
	// When makeURL fails, nothing is fetched, no listener is called and downloadError stays false.
	if (urlString != null){
			HttpURLConnection connection = null;
			InputStream responseBody = null;
		try {
			
			URL url = new URL(urlString);
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(REQUEST_TIMEOUT);
			connection.setReadTimeout(REQUEST_TIMEOUT);
			connection.setRequestProperty("User-Agent", userAgent);
			connection.connect();
			responseBody = connection.getInputStream();
			doParsing(responseBody);
		} catch (Exception e) {
			    setDownloadError(true);
			    // Listener callbacks run on the background fetch thread, not the UI thread.
			    if (listener != null) {
				    try
				    {
				      listener.onFailedToReceiveAd(SOMABanner.this);
				    } catch (Exception ee) {
				    	Log.w(TAG, "Unhandled exception raised in your SOMABannerListener.onFailedToReceiveAd.", ee);
				    }
			      }
				Log.w(TAG, "Can't connect to the Server for ad fetching.", e);
		} finally {
			if (responseBody != null) {
				try { responseBody.close(); responseBody = null;} 
				catch (IOException e) {}
			}
			if (connection != null)
				connection.disconnect();
			connection = null;
		}
	  }
   }
   private String makeURL() {
      // Optional parameters are added only when set; keywords, query and client are URL-encoded,
      // IDs are appended as given. Any exception returns null.
      try{   
	      StringBuffer url = new StringBuffer("https://");
			
	      if (PubID.equals("0") || AdID.equals("0") || devMode) {
				Log.v(TAG, "PubID or AdId is equal to 0 or under devMode, test server is used.");
			}
				
			url.append( "soma.smaato.com/oapi/reqAd.jsp?");
			url.append( "pub=" + PubID);
			url.append( "&adspace=" + AdID);
		    url.append( "&beacon=true&response=XML" );
		    url.append( "&user=900" );
		    if(UDID != null)
			      url.append( "&ownid=" + UDID );
			else	
				  url.append( "&ownid=" + "0" );
				
			url.append( "&format=" + getMediaType() );
			url.append( "&numads=1&offline=false&position=top&adcount=1&width=320&height=50" );
				
		  if (mAge > 0) {
			    url.append( "&age=" + mAge );
		     }
		  if(mGender != null) 
			    url.append( "&gender=" + mGender );
			
			url.append( "&client=" + URLEncoder.encode(ClientID, "UTF-8") );
			
		  if(locationPar != null) { 
		            url.append( "&gps=" + locationPar );
			}
		  if(KeywordSearch != null && KeywordSearch.length() > 0) {
		            url.append( "&kws=" + URLEncoder.encode(KeywordSearch, "UTF-8"));
			}
		  if (QuerySearch != null && QuerySearch.length() > 0) {
		            url.append( "&qs=" + URLEncoder.encode(QuerySearch, "UTF-8"));
		        }
				
			String therequest = url.toString();
			Log.v(TAG, "request URL: " + therequest);
      return therequest;
			
	  } catch (Exception e) {
		  Log.w(TAG, "Can't make the url.", e);
		  return null;
	  }
   }

   /**
    * Fills adType, adText, backDraw and mTarget from the response. A missing element or malformed
    * URL throws inside the try and ends with downloadError set, not with an exception to the
    * caller.
    */
   private void doParsing(InputStream in){
	  DocumentBuilderFactory dbf;
	  DocumentBuilder db;
	  Document dom;
      try{
			dbf = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed response
			dbf.setExpandEntityReferences(false);
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception fe) {}
			db = dbf.newDocumentBuilder();
			dom = db.parse(in);
				
			Element docEle = dom.getDocumentElement();	
			NodeList nl = docEle.getElementsByTagName( "response" ); 
					
			if( nl != null && nl.getLength() > 0 ) {

				Element entry = (Element)nl.item( 0 );
				Element mStatus = (Element) entry.getElementsByTagName( "status" ).item( 0 );
				String status =  mStatus.getFirstChild().getNodeValue();
						
				// An error status notifies the listener first; missing code or desc elements then
				// throw and are caught below.
				if (status.equals("error")) { 
					setDownloadError(true);
					if (listener != null) {
						try {
							listener.onFailedToReceiveAd(this);
						} catch (Exception e) {
							Log.w(TAG, "Unhandled exception raised in your SOMABannerListener.onFailedToReceiveAd.", e);
						}						
					}
					Element mcode = (Element) entry.getElementsByTagName( "code" ).item( 0 );
					Element mdesc = (Element) entry.getElementsByTagName( "desc" ).item( 0 );
					String code = mcode.getFirstChild().getNodeValue();
					String desc = mdesc.getFirstChild().getNodeValue();
							
					Log.v(TAG, "code: " + code + " desc: " + desc);
				} 
				if (!status.equals("error")) {
				Element mAdType = (Element) entry.getElementsByTagName( "ad" ).item( 0 );
						
				adType = mAdType.getAttribute("type");
				Log.v(TAG, "adType: " + adType);

				// Any type other than TXT is stored as IMG, so getAdType only returns TXT, IMG or
				// NO.
				if (adType.equals("TXT")) {
					Element mAdText = (Element) entry.getElementsByTagName( "adtext" ).item( 0 );
					adText = mAdText.getFirstChild().getNodeValue();
					Log.v(TAG, "adText: " + adText);
   					imageURL = null;
					backDraw = null;
				} else {
					adText = null;
					adType = "IMG"; 
					backDraw = null;
							
					Element mlink = (Element) entry.getElementsByTagName( "link" ).item( 0 );
					link = mlink.getFirstChild().getNodeValue();
					setImageURL(link);
					Log.v(TAG, "ImageURL: " + imageURL);
					// getImage sets downloadError when the image cannot be fetched or decoded,
					// which the listener check below reads.
					backDraw = getImage(link); 
				}
					// The listener is told before the target and beacons are read.
					if (listener != null) {
			            try {
			            	if (downloadError)
			            		listener.onFailedToReceiveAd(this);
			            	else
			            		listener.onReceiveAd(this);
			            } catch (Exception e) {
			          	  Log.w(TAG, "Unhandled exception raised in your SOMABannerListener.", e);
			            }
			        }
						
					// Read for both ad types; onTouchEvent opens this target.
					Element target = (Element) entry.getElementsByTagName( "action" ).item( 0 );
					mTarget = target.getAttribute("target");
					setTargetURL(mTarget);
					Log.v(TAG, "TargetURL: " + targetURL);
						
					NodeList mBeacons = entry.getElementsByTagName( "beacon" );
						
					if(mBeacons != null && mBeacons.getLength() > 0) {
						// Beacons are requested one by one on this thread, so slow beacons delay
						// the UI update that refresh posts after this returns.
						for( int i = 0; i < mBeacons.getLength(); i++ ) {
			                Element mBeacon = (Element)mBeacons.item(i);
			                String aBeacon = parseValue(mBeacon);
			                beaconConnect(aBeacon);
			            }
					} else {
						Log.v(TAG, "beacons: no beacons available.");
					}
				}
			} else {
				setDownloadError(true);
				Log.w(TAG, "Error during the XML parsing.Can't find the response tag.");
			}
			} catch (Exception e) {
				setDownloadError(true);
				Log.w(TAG, "Error during the XML parsing.", e);
			}
    }

   private String parseValue(Node node) {
	
	        StringBuffer text = new StringBuffer();
	        NodeList nodeChildren = node.getChildNodes();
	        for( int i = 0; i < nodeChildren.getLength(); i++ ) {
	        	Node tmpNode = nodeChildren.item(i);
	        	String value = tmpNode.getNodeValue(); 
	        	if (value != null) {  
	        		text.append(value);
	            }
	        }
	        return text.toString();
   }
   private void beaconConnect(String b) {
	  
	    HttpURLConnection connection = null;
	   
	   InputStream inB = null;
	  
   try {
            URL url = new URL(b);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(REQUEST_TIMEOUT);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.connect();
            inB = connection.getInputStream();
            Log.v(TAG, "connect to beacon: "+ b);
        } catch (Exception e) {
		return;
        } finally {
            if (inB != null) {
                    try {inB.close(); inB = null; } catch (IOException e) {}
            }
            if (connection != null)
                    connection.disconnect();
            connection = null;
        }
    }
   
    /**
     * Constructs a SOMABanner with the specified context.
     */
    public SOMABanner(Context context){
         super(context);
         initBanner(context);
    }
    public SOMABanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBanner(context);
    }
    public SOMABanner(Context context, AttributeSet attrs, int defaultStyle){
        super(context, attrs, defaultStyle);
        initBanner(context);
    }
   @Override
    public boolean onTouchEvent(MotionEvent event) {
	    String webViewURL = getWebViewURL();
	    // Opens the target whenever one is set; the event still goes to ImageView.
	    if (webViewURL != null)
		{
		    try {
		    	Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(webViewURL));
		    	Context context = getContext();
		    	context.startActivity(web);
			} catch (Exception e) {
			    Log.e(TAG, "Could not open browser on ad click to " + mTarget, e);
			}
	    }
		return super.onTouchEvent(event);
    }
    
   /** Inits banner parameters.*/
    protected void initBanner(Context context) {
	     // This runs from every constructor after field initialisers, when defaultLocation is
	     // still true, so the device location is always read once at construction.
	     setFocusable(true);
	     if(defaultLocation)
	     locationPar = getLocation(context);
	     UDID = getUDID(context);
	   }
	 
   /**Draws text.*/
    @Override
    protected void onDraw(Canvas c)	{
	  super.onDraw(c);
	  try{	
	    final String mType = getAdType();		
	        
	    if (mType.equals("TXT")) {
	           final String mText = getAdText();
	           
	           int height = getMeasuredHeight();
		       int width = getMeasuredWidth();

		       Paint paint = new Paint();
		       int fontColor =  getFontColor();
		       paint.setAntiAlias(true);
		       paint.setColor(fontColor);
		       float sizeX;
		       paint.setTypeface(Typeface.DEFAULT_BOLD);
		       paint.setTextSize(24);
			   
		       sizeX = paint.measureText(mText);
		       float newsize = 0;
  
		       // Shrinks the text in 0.5 px steps from 24 until it fits the width. E.g. text 300
		       // px wide at 24 in a 250 px view fits at about 20, after 8 steps.
		       while (sizeX > width){
		      	   newsize = paint.getTextSize() - 0.5f;
			       paint.setTextSize(newsize);
			       sizeX = paint.measureText(mText);
		       }
		       paint.setTextAlign(Paint.Align.CENTER);
	   //width/2 center.
		       Paint.FontMetrics fm = paint.getFontMetrics();
		       // Integer division, so a width of 321 gives 160.
		       float px = width/2;
		       // ascent is negative, so this centres the glyphs vertically; e.g. height 50, ascent
		       // -18, descent 5 gives 25 + 6.5 = 31.5.
		       float py = height/2-(fm.ascent+fm.descent)/2f;
		   //height/2 - (ascent+descent)/2
		       c.drawText(mText, px, py, paint);
		       } 
	       } catch(Exception e) {
	    	 Log.w(TAG, "Can't draw the new banner.", e);
	       }
   }
}
