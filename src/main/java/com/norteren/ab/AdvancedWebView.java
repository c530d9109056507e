/*
 * Wraps an Android WebView so that page script can call into the app and the app can push events
 * back into the page. JavaScript is enabled and a bridge object named _JSWebView_ is always
 * exposed, while a larger map of extra bridge objects is added or removed by loadUrl depending on
 * the URL scheme (asset, resource and content URLs turn the isTrusted mode on; other non-script
 * URLs turn it off). While attached to a window, the view listens for broadcasts chosen by page
 * script and, when it has a console id, for console requests whose script it evaluates and
 * answers. Events reach the page through fireEvent, which dispatches a DOM CustomEvent on the UI
 * thread.
 */
package com.norteren.ab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class AdvancedWebView extends WebView
{
	/**
	 * Broadcast action used both for forwarded console messages and for the attach and detach
	 * events from sendEventToConsole.
	 */
	public static final String BROADCAST_CONSOLE_MESSAGE="com.norteren.ablib.CONSOLE_MESSAGE";
	/**
	 * Fallback source for webId when no JSActivity hands out ids; it is static, so every instance
	 * in the process shares it, and it is pre-incremented, so the first id is "ID_1".
	 */
	private static int idCounter=0;
	
	/**
	 * Actions that page script asked to receive; register builds its IntentFilter from this set,
	 * so a change takes effect only through reregister, and adding a duplicate changes nothing.
	 */
	private final HashSet<String> receivers=new HashSet<String>();
	/**
	 * Read by onKeyDown, which recognises "fireEvent", "useHistory" and "useHistoryOrDefault"; any
	 * other value gives the WebView default back-key handling.
	 */
	private String backButtonLogic="useHistoryOrDefault";

	/**
	 * Runs once when the class loads, before any instance exists, so pages loaded from file URLs
	 * can use cookies on API 12 and above.
	 */
	static
	{
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1) CookieManager.setAcceptFileSchemeCookies(true);
	}
	
	public AdvancedWebView(Context context)
	{
		super(context);
		init();
	}
	
	/**
	 * Exposes every object that initTrustedIfs collected under its map key; the isTrusted check
	 * makes repeated calls add nothing twice. loadUrl calls this before super.loadUrl, so the
	 * objects are registered before the page they are meant for starts loading.
	 */
	public void startTrustedMode()
	{
		if (!isTrusted)
		{
			isTrusted=true;
			for (String name:trustedIfs.keySet())
				addJavascriptInterface(trustedIfs.get(name),name);
		}
	}
	
	/**
	 * Interface removal needs API 11, so below that level only the isTrusted flag changes.
	 */
	public void stopTrustedMode()
	{
		if (isTrusted)
		{
			isTrusted=false;
			for (String name:trustedIfs.keySet())
			{
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) removeJavascriptInterface(name);
			}
		}
	}
	
	/**
	 * When set, onCheckIsTextEditor reports true regardless of the WebView default.
	 */
	public void setIsEditor(boolean isEditor)
	{
		this.isEditor=isEditor;
	}
		
	public interface OnTitleChangeListener
	{
		void onTitleChanged(WebView view, String title);
	}

	private WCClient wcClient;
	private WVClient wvClient;
	private OnTitleChangeListener onTitleChangeListener;
	/**
	 * Start URL, taken from the android:text layout attribute, setStartURL or the activity's "URL"
	 * meta-data.
	 */
	private String uri;
	/**
	 * Identifies this view in console broadcasts and in the console request action; while it is
	 * null the console stays off.
	 */
	private String webId;
	/**
	 * Free-form value readable and writable both from Java and from page script through the
	 * bridge's getArgument and setArgument.
	 */
	private String argument;
	
	/**
	 * setUseConsole(true) still leaves the console off when id is null, because setUseConsole
	 * forces false whenever webId is null.
	 */
	public void setConsoleId(String id)
	{
		webId=id;
		setUseConsole(true);
	}
	
	private InputConnectionCreator icCreator;
	
	public void setInputConnectionCreator(InputConnectionCreator icc)
	{
		icCreator=icc;
	}

	public String getArgument()
	{
		return this.argument;
	}
	
	public void setArgument(String arg)
	{
		this.argument=arg;
	}
	
	/**
	 * Attributes are read before init so that init can load the android:text URL through
	 * setStartURL.
	 */
	public AdvancedWebView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		extractAttrs(attrs);
		init();
	}

	public AdvancedWebView(Context context,AttributeSet attrs,int defStyle)
	{
		super(context,attrs,defStyle);
		extractAttrs(attrs);
		init();
	}

	@Override
	public void loadUrl(String url)
	{
		Log.i("AdvancedWebView", "loadUrl, url="+url);
		
		if (url!=null && !url.startsWith("javascript:"))
		{
			boolean trusted=url.startsWith("file:///android_asset/")
			||
					url.startsWith("file:///android_res/")
			||
					url.startsWith("content://");
			if (trusted)
			{
				startTrustedMode();
			}
			else
			{
				stopTrustedMode();
				wvClient.setAllowExternalURLs(true);
				setBackButtonLogic("useHistoryOrDefault");
			}
		}
		// "javascript:" is 11 characters long, so substring(11) keeps only the script, e.g.
		// "javascript:f()" becomes "f()"; below KitKat the URL goes to super.loadUrl instead.
		if (url.startsWith("javascript:") && Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			evaluateJavascript(url.substring(11),null);
		else
		{
			super.loadUrl(url);
			// Set only when a real load is requested; onAttachedToWindow uses it to decide whether
			// to load the activity's meta-data URL.
			isUrlLoaded=true;
		}
	}
	
	public void setStartURL(final String url)
	{
		uri=url;
		loadUrl(uri);
	}

	public String getStartURL()
	{
		return uri;
	}
	
	private void showErrMsg(String msg)
	{
		Log.i("AdvancedWebView", msg);
		Toast.makeText(this.getContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Tries a constructor taking a WebView first and passes this view; only if no such constructor
	 * exists (ct stays null) is the no-argument constructor used. If that constructor exists but
	 * throwing during newInstance leaves obj null, the method returns false. Any other failure is
	 * logged and also gives false. No isTrusted check happens here.
	 */
	private boolean addObject(String name, String className)
	{
		try
		{
			Class<?> cls=Class.forName(className);
			Constructor<?> ct=null;
			Object obj=null;
			try
			{
				ct=cls.getConstructor(WebView.class);
				obj=ct.newInstance(this);
			}
			catch (Throwable ex) {};
			
			if (ct==null)
			{
				obj=cls.newInstance();
			}
			
			if (obj!=null)
			{
				addJavascriptInterface(obj,name);
				return true;
			}
		}
		catch (Throwable ex)
		{
			Log.e("AdvancedWebView","addInterface",ex);
		}
		return false;
	}

	/**
	 * Starts true, but setUseConsole and sendEventToConsole also require a non-null webId before
	 * the console is used.
	 */
	private boolean useConsole=true;
	private boolean useLog=true;

	/**
	 * True between onAttachedToWindow and onDetachedFromWindow; setUseConsole registers the
	 * console receiver only while this is set.
	 */
	private boolean attached=false;
	
	/**
	 * Returns null into uri when the layout has no android:text attribute.
	 */
	private void extractAttrs(AttributeSet attrs)
	{
		String nsAndroid="http://schemas.android.com/apk/res/android";
		uri=attrs.getAttributeValue(nsAndroid, "text");
	}

	private boolean isTrusted=false;
	private boolean isUrlLoaded=false;
	/**
	 * Name-to-object map filled once during init and exposed or withdrawn as a whole by
	 * startTrustedMode and stopTrustedMode.
	 */
	private final HashMap<String,Object> trustedIfs=new HashMap<String,Object>();
	/**
	 * Style resource id chosen by the page through setAlertTheme; 0 until then.
	 */
	int alertThemeId;
	/**
	 * A negative value suppresses action modes entirely; a value above 1 is reset to 0 the first
	 * time the typed startActionMode runs.
	 */
	private int actionModeType=1;
	/**
	 * Read only by initTrustedIfs, which runs from the constructors, so changing it afterwards
	 * leaves the already built map as it is.
	 */
	private boolean allowTrustedInterfaces=true;
		
	@SuppressWarnings("deprecation")
	private void init()
	{
		Context context=getContext();
		
		wvClient=new WVClient(context);
		wcClient=new WCClient(this);
		// getId gives a non-positive value when the view has no id, so only layout-assigned ids
		// are turned into a resource entry name for webId.
		int wid=this.getId();
		if (wid>0)
			webId=context.getResources().getResourceEntryName(wid);
		
		this.setWebViewClient(wvClient);
		this.setWebChromeClient(wcClient);
		
		WebSettings webSettings=this.getSettings();

		webSettings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ECLAIR_MR1)
			webSettings.setDomStorageEnabled(true);
	
		webSettings.setAllowFileAccess(true);
		// These two settings keep script in a file URL from reading other files or other origins,
		// while setAllowFileAccess still lets file URLs be loaded.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) webSettings.setAllowFileAccessFromFileURLs(false);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) webSettings.setAllowUniversalAccessFromFileURLs(false);
		
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) webSettings.setMediaPlaybackRequiresUserGesture(false);
		
		// Plugin state is only set from API 8 up to, but not including, API 18.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO && Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2)
			webSettings.setPluginState(WebSettings.PluginState.ON);
		
		// Transparent background lets the parent layout show through until the page paints.
		this.setBackgroundColor(Color.TRANSPARENT);

		addJavascriptInterface(jswv,"_JSWebView_");
				
		initTrustedIfs();
		
		super.setDownloadListener(new SimpleDownloadListener(this));
		
		// Non-null here only when the layout supplied android:text.
		if (uri!=null) setStartURL(uri);
	}
	
	/**
	 * Loads an optional class by name, requires a constructor taking a WebView, and stores the
	 * instance under "_" plus its simple name plus "_", e.g. JSDialog becomes "_JSDialog_". Any
	 * failure, including the class being absent, is only logged, so these entries are skipped
	 * rather than stopping init.
	 */
	private void initOptionalIF(String clName)
	{
		try
		{
			Class<?> cls=Class.forName(clName);
			Constructor<?> co=cls.getConstructor(WebView.class);
			Object c=co.newInstance(this);
			String iname="_"+cls.getSimpleName()+"_";
			
			Log.i("AdvancedWebView","Initializing interface for class "+clName+", name="+iname);
			
			trustedIfs.put(iname, c);
		}
		catch (Throwable ex)
		{
			Log.i("AdvancedWebView","Could not initialize interface for class "+clName+", ex="+ex.toString());
		}
	}
	
	/**
	 * Returns null when the hosting activity does not implement JSActivityProvider.
	 */
	protected JSActivity getJSActivity()
	{
		Context context=this.getContext();
		Activity activity=Utils.toActivity(context);
		if (activity instanceof JSActivityProvider)
		{
			return (JSActivity)((JSActivityProvider)activity).getJSActivity();
		}
		return null;
	}	

	/**
	 * Builds the fixed set of bridge objects, then the optional ones, then the activity's own
	 * object; "_JSActivity_" is stored even when the provider returns null, which is only logged.
	 */
	private void initTrustedIfs()
	{
		if (allowTrustedInterfaces)
		{
			trustedIfs.put("_JSReflect_", new JSReflect(this));
			trustedIfs.put("_JSFiles_",new JSFiles(this));
			trustedIfs.put("_JSToast_",new JSToast(this));
			trustedIfs.put("_JSBitmaps_",new JSBitmaps(this));
			trustedIfs.put("_JSBilling_",new JSBilling(this));
			trustedIfs.put("_JSClipboard_",new JSClipboard(this));
			trustedIfs.put("_JSDownload_",new JSDownload(this));
			trustedIfs.put("_JSLocation_",new JSLocation(this));
			trustedIfs.put("_JSLog_",new JSLog(this));
			trustedIfs.put("_JSSensors_",new JSSensors(this));
			trustedIfs.put("_JSVibrator_",new JSVibrator(this));
			initOptionalIF("com.norteren.support7.JSDialog");
			initOptionalIF("com.norteren.jsadmob.JSAdmob");
			initOptionalIF("com.norteren.support4.JSViewPager");
			initOptionalIF("com.norteren.support4.JSFileProvider");
			initOptionalIF("com.norteren.support4.JSNotification");
			initOptionalIF("com.norteren.jsfirebase.JSFirebase");
			
			Context context=this.getContext();
			Activity activity=Utils.toActivity(context);
			if (activity instanceof JSActivityProvider)
			{
				Object obj=((JSActivityProvider)activity).getJSActivity();
				if (obj==null) Log.i("AdvancedWebView","Null object returned by getJSActivity()");
				
				trustedIfs.put("_JSActivity_", obj);
			}
			else
				Log.i("AdvancedWebView","Activity does not implement JSActivityProvider");
		}
	}
	
	/**
	 * Methods called from page script; the WebView runs them on a background thread, so those that
	 * touch the view or its settings post a Runnable to the UI thread, while the others only write
	 * fields.
	 */
	private class JSWebView
	{
		@JavascriptInterface
		public void clearCache()
		{
			post(new Runnable() {
				@Override
				public void run()
				{
					AdvancedWebView.this.clearCache(true);
				}
				});
		}
		
		@JavascriptInterface
		public void clearHistory()
		{
			post(new Runnable() {
				@Override
				public void run()
				{
					AdvancedWebView.this.clearHistory();
				}
				});
		}

		@JavascriptInterface
		public void setAlertTitle(String title)
		{
			wcClient.alertTitle=title;
		}
		
		@JavascriptInterface
		public void registerForBroadcast(String action)
		{
			// Ignored unless isTrusted; the change takes effect by unregistering and registering
			// the receiver with a fresh filter.
			if (isTrusted) {receivers.add(action); reregister();}
		}

		@JavascriptInterface
		public void unregisterForBroadcast(String action)
		{
			if (isTrusted) {receivers.remove(action); reregister();}
		}
		
		@JavascriptInterface
		public void setIgnoreSslErrors(boolean value)
		{
			wvClient.setIgnoreSslErrors(value);
		}
		
		@JavascriptInterface
		public boolean setAlertTheme(String name)
		{
			// getIdentifier returns 0 when no style of that name exists, so false is returned and
			// alertThemeId stays unchanged.
			int id=getContext().getResources().getIdentifier(name, "style", getContext().getPackageName());
			if (id<=0) return false;
			alertThemeId=id;
			return true;
		}
		
		@JavascriptInterface
		public void setCacheMode(final int mode)
		{
			post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run()
				{
					// The integer is passed unchanged, so it must be one of WebSettings' cache
					// mode constants.
					AdvancedWebView.this.getSettings().setCacheMode(mode);
				}
				});
		}
		
		@JavascriptInterface
		public void setIsEditor(boolean value)
		{
			isEditor=value;
		}
		
		@JavascriptInterface
		public void setNoInputConnection(boolean value)
		{
			// When true, onCreateInputConnection returns null, so the keyboard gets no input
			// connection.
			noInputConnection=value;
		}
		
		/**
		 * Only while isTrusted; the broadcast is restricted to this app's package. Every JSON
		 * value is passed as its toString text, so {"n":1} gives a string extra "n" with value
		 * "1". Malformed JSON is logged and nothing is sent.
		 */
		@JavascriptInterface
		public void send(String action, String json)
		{
			if (isTrusted)
			{
				Intent intent=new Intent(action);
				intent.setPackage(getContext().getPackageName());
				try
				{
					JSONObject jo=new JSONObject(json);
					Iterator<String> keys=jo.keys();
					while (keys.hasNext())
					{
						String key=keys.next();
						intent.putExtra(key, jo.get(key).toString());
					}
					getContext().sendBroadcast(intent);
				}
				catch (JSONException ex)
				{
					Log.e("AdvancedWebView", "send", ex);
				}
			}
		}
		
		/**
		 * The work runs later on the UI thread, so script learns the outcome from the
		 * WebViewInterfacesAdded event or from a console message. A failing entry stops the loop
		 * and earlier entries stay added.
		 */
		@JavascriptInterface
		public void addInterfaces(final String json)
		{
			if (!isTrusted)
				sendEventToConsole("addInterfaces failed: not in trusted mode.");
			else
			{
				post(new Runnable() {
					@Override
					public void run()
					{
						try
						{
							AdvancedWebView.this.addInterfaces(json);
							fireEvent("WebViewInterfacesAdded","{}");
						}
						catch (JSONException | IllegalArgumentException ex)
						{
							sendEventToConsole("addInterfaces failed: "+ex.toString());
						}
					}
				});
			}
		}
		
		@SuppressLint("JavascriptInterface")
		@JavascriptInterface
		public boolean addInterface(final String jsName, String className)
		{
			if (isTrusted)
			{
				try
				{
					Class<?> cls=Class.forName(className);
					Constructor<?> ct=null;
					Object obj=null;
					try
					{
						ct=cls.getConstructor(WebView.class);
						obj=ct.newInstance(AdvancedWebView.this);
					}
					catch (Throwable ex)
					{
						Log.e("AdvancedWebView","addInterface",ex);
					};
					
					if (ct==null)
					{
						obj=cls.newInstance();
					}
					
					if (obj!=null)
					{
						final Object jsObject=obj;
						// The lock is taken before posting, and the Runnable must take the same
						// lock to call notifyAll, so notifyAll cannot run before wait has released
						// the monitor.
						synchronized (obj)
						{
							post(new Runnable() {
								@Override
								public void run()
								{
									addJavascriptInterface(jsObject,jsName);
									synchronized (jsObject)
									{
										jsObject.notifyAll();
									}
								}
							});
							obj.wait();
						}
						return true;
					}
				}
				catch (Throwable ex)
				{
					Log.e("AdvancedWebView", "addInterface", ex);
				}
			}
			return false;
		}
		
		/**
		 * Called by the script that the console request receiver injects; it broadcasts the source
		 * script and its stringified result together with webId and the package name.
		 */
		@JavascriptInterface
		public void consoleRequestResult(String js, String value)
		{
			if (useConsole)
			{
				Intent intent=new Intent("com.norteren.ablib.CONSOLE_RESULT");
				intent.putExtra("js", js);
				intent.putExtra("result", value);
				intent.putExtra("webId", webId);
				intent.putExtra("package", AdvancedWebView.this.getContext().getPackageName());
				getContext().sendBroadcast(intent);
			}
		}
		
		@JavascriptInterface
		public void setBackButtonLogic(String logic)
		{
			backButtonLogic=logic;
		}
		
		@JavascriptInterface
		public void setAllowExternalURLs(boolean allow)
		{
			if (isTrusted) wvClient.setAllowExternalURLs(allow);
		}
		
		/**
		 * On API 11 and above the on-screen zoom buttons are hidden, so only pinch zoom appears
		 * when enabled.
		 */
		@JavascriptInterface
		public void enableZoom(final boolean enable)
		{
			post(new Runnable() {
				@Override
				public void run()
				{
					WebSettings ws=AdvancedWebView.this.getSettings();
					ws.setBuiltInZoomControls(enable);
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) ws.setDisplayZoomControls(false);
				}
			});

		}
		
		@JavascriptInterface
		public void setConsoleId(String id)
		{
			webId=id;
			// A null id switches the console off; a non-null id switches it on, registering the
			// receiver only if the view is attached.
			setUseConsole(id!=null);
		}
		
		@JavascriptInterface
		public void setOutput(boolean console, boolean log)
		{
			setUseConsole(console);
			setUseLog(log);
		}
		
		@JavascriptInterface
		public int getErrorCode()
		{
			return AdvancedWebView.this.wvClient.getErrorCode();
		}
		
		@JavascriptInterface
		public String getFailingUrl()
		{
			return AdvancedWebView.this.wvClient.getFailingUrl();
		}
		
		@JavascriptInterface
		public void resetError()
		{
			wvClient.resetError();
		}
		
		/**
		 * For ids at or above 0x7f000000 the full resource name is returned; otherwise the decimal
		 * id, so a view without an id gives "-1".
		 */
		@JavascriptInterface
		public String getId()
		{
			String name="";
			int id=AdvancedWebView.this.getId();
			if (id>=0x7f000000)
			{
				name=AdvancedWebView.this.getContext().getResources().getResourceName(id);
				if (name!=null) return name;
			}
			name=""+id;
			return name;
		}
		
		@JavascriptInterface
		public String getArgument()
		{
			return AdvancedWebView.this.argument;
		}
		
		@JavascriptInterface
		public void setArgument(String arg)
		{
			AdvancedWebView.this.argument=arg;
		}
		
		@JavascriptInterface
		public int getUTF8Length(String s)
		{
			if (s==null) return 0;
			// getBytes uses the platform default charset, which on Android is UTF-8, so "é" gives
			// 2.
			return s.getBytes().length;
		}

		/**
		 * Routes the event through the activity's JSActivity when there is one, otherwise
		 * dispatches it on this view.
		 */
		@JavascriptInterface
		public void fireEvent(String name,String detail)
		{
			JSActivity jsActivity=getJSActivity();
			if (jsActivity!=null) jsActivity.fireEvent(name,detail);
			else AdvancedWebView.this.fireEvent(name,detail);
		}		
		
		@JavascriptInterface
		public void setActionModeType(int type)
		{
			actionModeType=type;
		}

		/**
		 * Does nothing below API 11. The menu resource is looked up by name; each click fires
		 * actionModeItemClicked with {"id":name}, where a resolved item "pkg:id/save" becomes
		 * "save" and unresolvable or non-positive ids are sent as numbers, and the mode is then
		 * finished.
		 */
		@JavascriptInterface
		public void startActionMode(final String menuName)
		{
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			{
				post(new Runnable() {
					@Override
					public void run()
					{
						final int id=getResources().getIdentifier(menuName, "menu", getContext().getPackageName());
						if (id<=0) {Log.e("AdvancedWebView","No menu with name '"+menuName+"'"); return;}
						
						// This goes through the one-argument override below, so a negative
						// actionModeType returns null and the menu is not inflated.
						ActionMode am=AdvancedWebView.this.startActionMode(new ActionMode.Callback() {
							@Override
							public boolean onCreateActionMode(ActionMode mode, Menu menu)
							{
								return true;
							}

							@Override
							public boolean onPrepareActionMode(ActionMode mode, Menu menu)
							{
								return true;
							}

							@Override
							public boolean onActionItemClicked(ActionMode mode, MenuItem item)
							{
								int itemId=item.getItemId();
								String itemName;
								if (itemId<=0) itemName=""+itemId;
								else
								{
									try
									{
										itemName=getResources().getResourceName(itemId);
										itemName=itemName.substring(itemName.indexOf('/')+1);
									}
									catch (Resources.NotFoundException ex)
									{
										itemName=""+itemId;
									}
								}
								JSONObject detail=new JSONObject();
								try { detail.put("id",itemName); } catch (JSONException e) {}
								fireEvent("actionModeItemClicked",detail.toString());
								mode.finish();
								return true;
							}

							@Override
							public void onDestroyActionMode(ActionMode mode)
							{
							}
						});
						if (am!=null) am.getMenuInflater().inflate(id,am.getMenu());
					}
				});
			}
		}
	}
		
	private JSWebView jswv=new JSWebView();
	
	/**
	 * Each key is the script-side name and its value a class name; the first failure throws
	 * IllegalArgumentException, leaving earlier entries added. No isTrusted check happens here.
	 */
	public void addInterfaces(String json) throws JSONException
	{
		final JSONObject jo=new JSONObject(json);
		Iterator<String> keys=jo.keys();
		while (keys.hasNext())
		{
			String key=keys.next();
			String cname=jo.getString(key);
			if (!addObject(key,cname)) throw new IllegalArgumentException("failed to add interface '"+key+"'");
		}
	}
	
	/**
	 * Below KitKat the script goes through loadUrl, whose javascript: branch then falls to
	 * super.loadUrl, leaving the isTrusted mode unchanged.
	 */
	@SuppressWarnings("deprecation")
	public void evaluate(String js)
	{
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) loadUrl("javascript:"+js);
		else evaluateJavascript(js,null);
	}
	
	/**
	 * detail is inserted as raw script, so it must be a valid expression such as JSON; eventName
	 * sits inside single quotes. fireEvent("x","{}") builds
	 * "(function(){if(document.dispatchCustomEvent) document.dispatchCustomEvent(new
	 * CustomEvent('x', {detail:{}})); else document.dispatchEvent(...);})()". Posting makes it
	 * callable from any thread, including the bridge thread.
	 */
	public void fireEvent(String eventName, String detail)
	{
		final String callParams="new CustomEvent('"+eventName+"', {detail:"+detail+"})";
		final String funcBody="if(document.dispatchCustomEvent) document.dispatchCustomEvent("+callParams+"); else document.dispatchEvent("+callParams+");";
		final String js="(function(){"+funcBody+"})()";
		
		this.post(new Runnable() {
			@Override
			public void run()
			{
				evaluate(js);
			}
		});
	}
	
	/**
	 * Same script as fireEvent but evaluated at once, so it is meant for callers already on the UI
	 * thread.
	 */
	public void fireEventNow(String eventName, String detail)
	{
		final String callParams="new CustomEvent('"+eventName+"', {detail:"+detail+"})";
		final String funcBody="if(document.dispatchCustomEvent) document.dispatchCustomEvent("+callParams+"); else document.dispatchEvent("+callParams+");";
		final String js="(function(){"+funcBody+"})()";
		evaluate(js);
	}

	/**
	 * Enabling drops any existing console receiver and registers a new one only while attached,
	 * because onAttachedToWindow registers it again on the next attach anyway.
	 */
	public void setUseConsole(boolean useConsole)
	{
		if (webId==null) useConsole=false;
		
		this.useConsole=useConsole;
		
		if (useConsole)
		{
			if (consoleRequestReceiver!=null)
				getContext().unregisterReceiver(consoleRequestReceiver);
			if (attached) registerConsole();
		}
		else
		{
			if (consoleRequestReceiver!=null)
			{
				getContext().unregisterReceiver(consoleRequestReceiver);
				consoleRequestReceiver=null;
			}
		}
	}
	
	public void setUseLog(boolean useLog)
	{
		this.useLog=useLog;
	}

	/**
	 * Extra keys used in console message broadcasts.
	 */
	public static final String CM_PACKAGE="package";
	public static final String CM_SOURCE="source";
	public static final String CM_LINE_NUMBER="line";
	public static final String CM_MESSAGE="message";
	
	public void setAllowedHosts(String[] hosts)
	{
		wvClient.setAllowedHosts(hosts);
	}
	
	public void addPageListener(WVClient.OnPageChangeListener l)
	{
		wvClient.addPageListener(l);
	}
	
	public void removePageListener(WVClient.OnPageChangeListener l)
	{
		wvClient.removePageListener(l);
	}
	
	public void onTitleChanged(String newTitle)
	{
		if (onTitleChangeListener!=null)
			onTitleChangeListener.onTitleChanged(this, newTitle);
	}
	
	public void setOnTitleChangeListener(OnTitleChangeListener l)
	{
		onTitleChangeListener=l;
	}
	
	/**
	 * Assigns a webId if none was set, e.g. a JSActivity next id of 3 gives "ID_3", and registers
	 * receivers before marking the view attached.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		if (webId==null)
		{
			JSActivity jsActivity=getJSActivity();
			int idc=jsActivity!=null?jsActivity.getNextId():++idCounter;
			webId="ID_"+idc;
		}
		
		register();
		
		attached=true;
		
		Log.i("AdvancedWebView", "onAttachedToWindow, isUrlLoaded="+isUrlLoaded);
		
		// Falls back to the activity's "URL" meta-data only when nothing was loaded; any failure
		// while reading it is swallowed and the view stays blank.
		if (!isUrlLoaded) try
		{
			Activity act=Utils.toActivity(getContext());
			ActivityInfo ai=act.getPackageManager().getActivityInfo(act.getComponentName(), PackageManager.GET_META_DATA);
			Bundle bundle=ai.metaData;
			if (bundle!=null)
			{
				String url=ai.metaData.getString("URL");
				Log.i("AdvancedWebView", "onAttachedToWindow, url="+url);
				if (url!=null) this.setStartURL(url);
			}
		}
		catch (Throwable ex)
		{
		}
		
		Log.i("AdvancedWebView","attached to window, url="+uri);
	}

	@Override
	protected void onSizeChanged (int w, int h, int ow, int oh)
	{
		super.onSizeChanged(w, h, ow, oh);
			Log.i("AdvancedWebView", "onSizeChanged, w="+w+", h="+h);		
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		unregister();
		attached = false;
	}
	
	private BroadcastReceiver consoleRequestReceiver;
	private boolean isEditor=false;
	
	/**
	 * The action includes the package name and webId, e.g.
	 * "com.norteren.ablib.CONSOLE_REQUEST/p/ID_1", so each view receives only its own requests.
	 * The received script is quoted with toJSString, run through eval, and its String() result
	 * sent back via consoleRequestResult; "attach" is announced once registered.
	 */
	private void registerConsole()
	{
		if (webId!=null && useConsole)
		{
			Context context=this.getContext();
			IntentFilter crFilter=new IntentFilter("com.norteren.ablib.CONSOLE_REQUEST/"
					+context.getPackageName()+ "/"
					+webId);
					
			consoleRequestReceiver=new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if (AdvancedWebView.this.webId==null) return;
					
					String js=intent.getStringExtra("js");

					final String jss=toJSString(js);
					
					String url="javascript:_JSWebView_.consoleRequestResult("+jss+",String(eval("+jss+")));";
					
					loadUrl(url);
				}
			};
			// only senders holding the app's console permission may have scripts evaluated
			context.registerReceiver(consoleRequestReceiver, crFilter, context.getPackageName()+".permission.CONSOLE", null);
			
			sendEventToConsole("attach");
		}
	}
	
	/**
	 * Turns each broadcast into JSON holding action, flags and, when present, data, type and
	 * extras, then fires it as a DOM event named after the action; any error is only logged.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String action=intent.getAction();
				JSONObject jo=new JSONObject();
				jo.put("action", action);
				Uri data=intent.getData();
				if (data!=null) jo.put("data", data.toString());
				String type=intent.getType();
				if (type!=null) jo.put("type",type);
				jo.put("flags", intent.getFlags());
				Bundle b=intent.getExtras();
				if (b!=null)
				{
					JSONObject extras=JSIntent.bundleToJSONObject(b);
					jo.put("extras", extras);
				}
				fireEvent(action,jo.toString());
			}
			catch (Throwable ex)
			{
				Log.e("AdvancedWebView","error", ex);
			}
		}
	};
	
	/**
	 * Registers even when the set is empty, where the filter matches nothing, so unregister always
	 * has a registered receiver to remove.
	 */
	private void register()
	{
		IntentFilter filter=new IntentFilter();
		for (String action:receivers)
		{
			filter.addAction(action);
			Log.i("AdvancedWebView","Registering for action="+action);
		}
		getContext().registerReceiver(receiver, filter);
		registerConsole();
	}
	
	/**
	 * The "detach" event is sent only when a console receiver had been registered.
	 */
	private void unregister()
	{
		getContext().unregisterReceiver(receiver);
		
		if (consoleRequestReceiver!=null)
		{ 
			getContext().unregisterReceiver(consoleRequestReceiver);
			consoleRequestReceiver=null;
			sendEventToConsole("detach");
		}
	}
	
	private void sendEventToConsole(String event)
	{
		if (useConsole && webId!=null)
		{
			Intent intent = new Intent(BROADCAST_CONSOLE_MESSAGE);
			intent.putExtra("webId", webId);
			intent.putExtra(CM_PACKAGE, getContext().getApplicationInfo().packageName);
			intent.putExtra("event",event);
			getContext().sendBroadcast(intent);
		}
	}
	
	private void reregister()
	{
		unregister();
		register();
	}
	
	/**
	 * Backslashes are escaped first so the ones added for quotes and newlines are not doubled;
	 * a'b\ becomes 'a\'b\\'.
	 */
	private String toJSString(String str)
	{
		return "'"+str.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")+"'";
	}
	
	private String escapeQuotes(String str)
	{
		return str.replace("'","\\'").replace("\"","\\\"");
	}
	
	/**
	 * Log lines read "Console message:source:12: text"; the broadcast copy goes to one fixed
	 * package and carries source, line, message, package and webId.
	 */
	public void onConsoleMessage(ConsoleMessage consoleMessage)
	{
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO) return;
		
		if (useLog)
			Log.i("AdvancedWebView","Console message:"+consoleMessage.sourceId()+':'+consoleMessage.lineNumber()+": "+consoleMessage.message());

		if (useConsole && webId!=null)
		{
			Intent intent=new Intent(BROADCAST_CONSOLE_MESSAGE);
			intent.setPackage("com.norteren.appbuilder2");
			intent.putExtra(CM_PACKAGE, getContext().getApplicationInfo().packageName);
			intent.putExtra(CM_SOURCE, consoleMessage.sourceId());
			intent.putExtra(CM_LINE_NUMBER, consoleMessage.lineNumber());
			intent.putExtra(CM_MESSAGE,consoleMessage.message());
			intent.putExtra("webId",webId);
			getContext().sendBroadcast(intent);
		}
	}
	
	public void setBackButtonLogic(String logic)
	{
		backButtonLogic=logic;
	}
	
	/**
	 * "fireEvent" and "useHistory" always consume the key, even with no history;
	 * "useHistoryOrDefault" returns false when there is no history, so the key passes on to the
	 * activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled=true;
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			Log.i("AdvancedWebView","Back Button, backButtonLogic="+backButtonLogic+", canGoBack="+canGoBack());
			if ("fireEvent".equals(backButtonLogic))
			{
				fireEvent("backButtonPressed","{}");
			}
			else if ("useHistory".equals(backButtonLogic))
			{
				if (canGoBack()) goBack();
			}
			else if ("useHistoryOrDefault".equals(backButtonLogic))
			{
				if (canGoBack()) goBack();
				else handled=false;
			}
			else handled=super.onKeyDown(keyCode, event);
		}
		else handled=super.onKeyDown(keyCode, event);
		
		return handled;
	}
	
	private boolean noInputConnection=false;
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
        return noInputConnection?null:super.onCreateInputConnection(outAttrs);
	}
	
	@Override
    public boolean onCheckIsTextEditor()
	{
        return isEditor?true:super.onCheckIsTextEditor();
    }
	
	/**
	 * The caller's type is ignored; actionModeType is used instead, matching
	 * ActionMode.TYPE_PRIMARY (0) and TYPE_FLOATING (1). A value such as 2 is stored back as 0, so
	 * later calls also use 0.
	 */
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type)
	{
		ActionMode result;
		if (actionModeType<0) result=null;
		else {
			if (actionModeType>1) actionModeType=0;
			result=super.startActionMode(callback,actionModeType);
		}
		return result;
	}
	
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback)
	{
		return actionModeType<0?null:super.startActionMode(callback);
	}
	
	/**
	 * The page is notified only after the default context menu has been built.
	 */
	@Override
	protected void onCreateContextMenu(ContextMenu menu)
	{
		super.onCreateContextMenu(menu);
		fireEvent("createContextMenu","{}");
	}
	
	/**
	 * Has effect only on the map built in initTrustedIfs, which runs from the constructors.
	 */
	public void setAllowTrustedInterfaces(boolean value)
	{
		allowTrustedInterfaces=value;
	}
}
