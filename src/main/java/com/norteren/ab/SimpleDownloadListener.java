package com.norteren.ab;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

// Hands a download that the page starts to the system DownloadManager
public class SimpleDownloadListener implements DownloadListener {

	private final AdvancedWebView webView;

	public SimpleDownloadListener(AdvancedWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {
		// DownloadManager takes only http and https: a blob: or data: download is left to the page
		if (!URLUtil.isNetworkUrl(url)) return;
		DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
		req.setMimeType(mimetype);
		req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				URLUtil.guessFileName(url, contentDisposition, mimetype));
		req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		DownloadManager dm = (DownloadManager) webView.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		dm.enqueue(req);
	}
}
