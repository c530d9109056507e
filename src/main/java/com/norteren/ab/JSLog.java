/*
 * Gives JavaScript the device log as text. read delegates to getLog, which runs a one-shot logcat
 * dump and copies its output line by line. When asked, it keeps only lines whose process ID
 * matches this process.
 */
package com.norteren.ab;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class JSLog {
	
	public JSLog(WebView webView) {
		this.webView = webView;
	}
	private WebView webView;
	
	/**
	 * The process ID is captured once, when the class loads, as a string so it can be compared
	 * with log fields.
	 */
	private static final String processId = Integer.toString(android.os.Process.myPid());
		
	@JavascriptInterface
	public String read(boolean thisProcess) {
		StringBuilder sb = getLog(thisProcess); 
		return sb.toString();
	}

	public static StringBuilder getLog(boolean thisProcess) {
		StringBuilder sb = new StringBuilder();
		try {
		    // "-d" dumps the current buffer and exits, so the read loop ends; "threadtime" puts
		    // the PID in the third column.
		    String command[] = new String[] { "logcat", "-d", "-v", "threadtime" };
		    Process process = Runtime.getRuntime().exec(command); 
		    BufferedReader bufferedReader = new BufferedReader(
		        new InputStreamReader(process.getInputStream()));
		    String line;
		    while ((line = bufferedReader.readLine()) != null) {
		    	String[] fields = line.trim().split("\\s+");
		    	// A threadtime line splits into date, time, PID, TID, level, tag and message, so
		    	// fields[2] is the PID; filtered lines with fewer than three fields are dropped.
		    	if (thisProcess && (fields.length < 3 || !fields[2].equals(processId))) continue;
		        sb.append(line).append('\n');
		    }
			bufferedReader.close();
		} catch (IOException e) {
			Log.e("JSLog", "getLog failed", e);
		}
		return sb;
	}
	
}
