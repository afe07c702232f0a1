/*
 * Fetches a URL as text on a low-priority thread and reports to a listener. onPrepareDownload runs
 * in the constructor on the caller's thread; postProcessDownload, and onDownloadException on
 * failure, run on the worker thread; onFinishDownload runs through a Handler on the thread that
 * built the object. The Handler is created in a field initializer, so that thread must have a
 * Looper. Call start to begin.
 */
package it.calsalix.manicomix.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadManager extends Thread {
	private DownloadEventsListener mListener;
	private final String httpUrl;
	
	public DownloadManager(Context ctx, String url,
			DownloadEventsListener listener) {	
		mListener = listener;
		httpUrl = url;
		mListener.onPrepareDownload();
		this.setPriority(MIN_PRIORITY);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
  		@Override
  		  public void dispatchMessage(Message msg) {
  			mListener.onFinishDownload((String)msg.obj);
  		 }
	};
	
	@Override
  	public void run() {
		try {
            
			HttpClient httpclient = new DefaultHttpClient();
			URI uri = new URI(httpUrl);
			HttpGet httpget = new HttpGet(uri);
			HttpResponse response = 
				httpclient.execute(httpget);
			
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			BufferedReader reader = new BufferedReader(
			        new InputStreamReader(instream));
			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine drops line terminators, so multi-line bodies are joined into one line.
			while ((line = reader.readLine()) != null) {
			    sb.append(line);
			}
			entity.consumeContent();
			
			String content = sb.toString();
			// Runs on the worker thread before onFinishDownload is posted, so heavy processing can
			// happen off the UI thread.
			mListener.postProcessDownload(content);
			Message m = new Message();
			m.obj = content;
			handler.sendMessage(m);
		}catch(Exception e) {
			e.printStackTrace();
			mListener.onDownloadException(e);
		}
	}
	
	/**
	 * Interface useful to handle events
	 */
	public interface DownloadEventsListener {
	    void onFinishDownload(String content);
	    void postProcessDownload(String content);
	    void onPrepareDownload();
	    void onDownloadException(Exception e);
	}
}
