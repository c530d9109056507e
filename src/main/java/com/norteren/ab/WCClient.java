/*
 * Bridges a WebView's browser-side events to Android UI for an AdvancedWebView: JavaScript alert,
 * confirm and prompt calls become AlertDialogs, and console messages and page titles are passed on
 * to the view. File pickers from both the older openFileChooser callbacks and onShowFileChooser
 * launch an ACTION_GET_CONTENT chooser through the hosting activity. The result comes back through
 * a listener registered on that activity, which must implement ActivityEventProvider. Each
 * listener is registered before the chooser starts and is removed in a posted task once its result
 * has arrived.
 */
package com.norteren.ab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class WCClient extends WebChromeClient {

    /**
     * Shared by all three dialog methods; each resets it to false when it opens a dialog, and only
     * a positive button sets it true, so the dismiss listener can tell a confirm from any other
     * way the dialog closed.
     */
    private boolean resultOk = false;
    /**
     * Used only by onJsAlert; setting it to null leaves the alert without a title.
     */
    public String alertTitle = "Alert";
    private final AdvancedWebView webView;


    public WCClient(AdvancedWebView wv) {
        super();
        webView = wv;
    }

    /**
     * Uses the themed Builder constructor only when alertThemeId is nonzero and the API level is
     * HONEYCOMB or later; otherwise the dialog takes the context's default theme.
     */
    private AlertDialog.Builder createDialogBuilder() {
        AlertDialog.Builder dgb;
        if (webView.alertThemeId != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dgb = new AlertDialog.Builder(webView.getContext(), webView.alertThemeId);
        } else {
            dgb = new AlertDialog.Builder(webView.getContext());
        }
        return dgb;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        resultOk = false;

        AlertDialog.Builder dgb = createDialogBuilder();
        if (alertTitle != null) dgb.setTitle(alertTitle);
        dgb.setMessage(message);
        // resultOk is set before dismiss() because dismiss() fires the dismiss listener, which
        // would otherwise cancel the result just ahead of confirm.
        dgb.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultOk = true;
                dialog.dismiss();
                result.confirm();
            }
        });
        AlertDialog d = dgb.create();
        // Covers closing by back press or an outside touch, which reports the alert as cancelled
        // to the page.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (!resultOk) result.cancel();
            }
        });
        d.show();

        // Returning true tells the WebView that this client shows the dialog and will confirm or
        // cancel the result itself.
        return true;
    }


    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        resultOk = false;

        AlertDialog.Builder dgb = createDialogBuilder();
        dgb.setMessage(message);
        // The dialog closes after a button click, so the dismiss listener runs after this and sees
        // resultOk already true.
        dgb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultOk = true;
                result.confirm();
            }
        });
        dgb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        });
        AlertDialog d = dgb.create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (!resultOk) result.cancel();
            }
        });
        // Outside touches no longer close the dialog, but the back key can still dismiss it, which
        // reaches the dismiss listener and cancels.
        d.setCanceledOnTouchOutside(false);
        d.show();

        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        resultOk = false;

        AlertDialog.Builder dgb = createDialogBuilder();
        dgb.setMessage(message);
        // The field starts with the page's default value, and whatever text it holds when OK is
        // pressed is passed to confirm.
        final EditText ed = new EditText(view.getContext());
        ed.setText(defaultValue);
        dgb.setView(ed);
        dgb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultOk = true;
                result.confirm(ed.getText().toString());
            }
        });
        dgb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        });
        AlertDialog d = dgb.create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (!resultOk) result.cancel();
            }
        });
        d.setCanceledOnTouchOutside(false);
        d.show();
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks the message as handled, so the view's onConsoleMessage is the only
        // consumer.
        webView.onConsoleMessage(consoleMessage);
        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Titles from any other WebView type are dropped.
        if (view instanceof AdvancedWebView) {
            AdvancedWebView av = (AdvancedWebView)view;
            av.onTitleChanged(title);
        }
    }

    private boolean tolog;
    public void setConsoleOutputToLog(boolean tolog) {
        this.tolog = tolog;
    }

	/* Copies the chosen content into a temporary file and returns its file URI. */
	private Uri copyResult(Activity activity, Uri origUri) {
		// Stays null if opening, creating or copying throws IOException, so the caller gets null
		// instead of an exception.
		Uri result = null;
		try {
			Log.i("WCClient", "uri=" + origUri.toString());
			// With a null suffix, createTempFile names the file with the "ActRes" prefix and a
			// ".tmp" suffix in the default temp directory.
			File outFile = File.createTempFile("ActRes", null);
			InputStream in = activity.getContentResolver().openInputStream(origUri);
			FileOutputStream out = new FileOutputStream(outFile);
			IOUtils.copyStream(in, out);
			result = Uri.fromFile(outFile);
		} catch (IOException e) {
			Log.e("WCClient", "error", e);
		}
		return result;
	}

	/* Legacy file chooser callback used by older WebView versions. */
	public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
		Log.i("WCClient", "openFileChooser: " + acceptType);
		final ValueCallback<Uri> filePathCallback = uploadMsg;
		Activity act = Utils.toActivity(webView.getContext());
		// The cast throws ClassCastException if the hosting activity does not implement
		// ActivityEventProvider.
		final ActivityEventProvider aep = (ActivityEventProvider) act;

		Intent chooseIntent = new Intent(Intent.ACTION_GET_CONTENT);
		chooseIntent.addCategory(Intent.CATEGORY_OPENABLE);
		chooseIntent.setType(acceptType);
		// Registered before startActivityForResult so the listener is already in place when the
		// chooser's result is delivered.
		aep.addActivityEventListener(new ActivityEventListener() {
			@Override
			public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
				// Only results carrying the request code passed to startActivityForResult below
				// are handled; any other result leaves this listener in place.
				if (requestCode == 3453) {
					// Backing out of the chooser gives no data or no URI, and the page is then
					// told that no file was chosen by passing null.
					if (data == null || data.getData() == null) {
						filePathCallback.onReceiveValue(null);
					} else {
						Log.i("WCClient", "extras=" + data.getExtras());
						// This older callback receives a file URI to a temporary copy, not the
						// content URI the chooser returned, and gets null if copying fails.
						filePathCallback.onReceiveValue(copyResult(activity, data.getData()));
					}
					done = true;
					final ActivityEventListener o = this;
					// Removal is deferred to a later message on the view's queue rather than done
					// while this callback is running.
					webView.post(new Runnable() { public void run() {
						aep.removeActivityEventListener(o);
					}});
				}
			}

			@Override
			public void onActivityPause(Activity activity) {}
			@Override
			public void onActivityResume(Activity activity) {}
			@Override
			public void onActivityDestroy(Activity activity) {}
			@Override
			public void onConfigurationChanged(Activity activity, Configuration newConfig) {}
			boolean done = false;
			@Override
			public void onNewIntent(Activity activity, Intent intent) {}
		});
		// The system chooser is shown under the title "Choose File" and wraps the GET_CONTENT
		// intent.
		act.startActivityForResult(Intent.createChooser(chooseIntent, "Choose File"), 3453);
	};

    /**
     * Without an accept type, any MIME type may be chosen.
     */
    public void openFileChooser( ValueCallback<Uri> uploadMsg ) {
		openFileChooser(uploadMsg, "*/*");
	};

	/**
	 * The capture argument is ignored.
	 */
	public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture ) {
		openFileChooser(uploadMsg, acceptType);
	}

    public  boolean  onShowFileChooser(WebView wview, ValueCallback<Uri[]>  filePathCallback,
									   WebChromeClient.FileChooserParams 	fileChooserParams) {
		Log.i("WCClient", "onShowFileChooser types=" + Arrays.toString(fileChooserParams.getAcceptTypes()));
        Activity act = Utils.toActivity(webView.getContext());
		final ActivityEventProvider aep = (ActivityEventProvider) act;

		Intent chooseIntent = new Intent(Intent.ACTION_GET_CONTENT);
		chooseIntent.addCategory(Intent.CATEGORY_OPENABLE);
		String[] types = fileChooserParams.getAcceptTypes();
		if (types == null || types.length == 0
				|| types[0] == null || types[0].length() == 0) {
			chooseIntent.setType("*/*");
		} else {
			chooseIntent.setType(types[0]);
		}
        aep.addActivityEventListener(new ActivityEventListener() {
			@Override
			public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
				if (requestCode == 3453) {
					if (data == null || data.getData() == null) {
						filePathCallback.onReceiveValue(null);
					} else {
						Log.i("WCClient", "extras=" + data.getExtras());
						// Unlike the older path, the chosen content URI is passed on as is inside
						// a one-element array, with no temporary copy.
						Uri[] result = new Uri[1];
						result[0] = data.getData();
						filePathCallback.onReceiveValue(result);
					}
					done = true;
					final ActivityEventListener o = this;
					webView.post(new Runnable() { public void run() {
						aep.removeActivityEventListener(o);
					}});
				}
			}

			@Override
			public void onActivityPause(Activity activity) {}
			@Override
			public void onActivityResume(Activity activity) {}
			@Override
			public void onActivityDestroy(Activity activity) {}
			@Override
			public void onConfigurationChanged(Activity activity, Configuration newConfig) {}
			boolean done = false;
			@Override
			public void onNewIntent(Activity activity, Intent intent) {}
		});
		act.startActivityForResult(Intent.createChooser(chooseIntent, "Choose File"), 3453);
		// Returning true tells the WebView that filePathCallback will be called later, from the
		// listener above.
		return true;
	}


}
