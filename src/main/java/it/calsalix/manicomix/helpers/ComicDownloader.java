/*
 * Queues comics and downloads them one at a time through a single shared instance. enqueue adds a
 * comic to the queue and calls download, which takes the head as the current comic, marks the
 * instance busy and starts a DownloadComicTask. The task streams the zip into the private tmp
 * directory, unpacks it, saves the parsed detail to the data source and starts a low-priority
 * thread that shrinks large page images. Its progress callback on the UI thread pushes status text
 * to fragment adapters, registered adapters and the observed detail activity. Each of its three
 * outcome branches clears the busy flag and calls download again. init must run before enqueue,
 * because it creates the queue, adapter list and purchase map.
 */
package it.calsalix.manicomix.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.Html;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.activities.ShowDialogActivity;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailActivity;
import it.calsalix.manicomix.adapters.ComicAdapter;
import it.calsalix.manicomix.adapters.LibraryAdapter;
import it.calsalix.manicomix.adapters.RestoreItemsAdapter;
import it.calsalix.manicomix.datasources.ComicDataSource;
import it.calsalix.manicomix.fragments.BaseFragment;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.utils.JsonUtil;
import it.calsalix.manicomix.utils.Util;
import it.calsalix.manicomix.utils.ZipUtil;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ComicDownloader {
	private final String TAG = "ComicDownloader";
	
	/**
	 * Set by the first init call only; later init calls keep this context and rebuild nothing.
	 */
	private Context mContext = null;
	private boolean inited = false;
	private static ComicDownloader instance = null;
	
	/**
	 * True from the moment download takes a comic until the progress callback handles an outcome;
	 * it keeps a second task from starting.
	 */
	private boolean isDownloading = false;
	/**
	 * Comics still waiting; the current comic is removed from here when download takes it.
	 */
	private LinkedList<Comic> downloadQueue;
	/**
	 * The comic being downloaded; cleared after an outcome only when no other comic waits.
	 */
	private Comic comic;
	
	private List<ComicAdapter> adapters;
	private ComicDetailActivity detailActivity;
	/**
	 * Product id to {receipt, signature}; an entry makes that product's download a POST to the
	 * transaction URL and is removed once it is used.
	 */
	private Map<String,String[]> purchaseData;
	
	/**
	 * Last status pushed to observers: "DOWNLOADING", "READ", "ERROR" or a percentage such as
	 * "25%".
	 */
	public String currentMessage = "";
	
	private ComicDownloader() {
		
	}
	
	public boolean isInited() {
		return this.inited;
	}
	
	public LinkedList<Comic> getQueue() {
		return downloadQueue;
	}
	
	public Comic getCurrent() {
		return comic;
	}
	
	/**
	 * The product id is appended to this; download rewrites it for each comic.
	 */
	private String baseUrl;

	/**
	 * Only the call that finds mContext null sets up state; the "demo" url_profile picks the demo
	 * download URL, any other value the production one, and "%s" in it becomes the store language.
	 */
	public ComicDownloader init(Context context) {
		if (mContext == null) {
			mContext = context;
			downloadQueue = new LinkedList<Comic>();
			adapters = new Vector<ComicAdapter>();
			detailActivity = null;
			
			if (mContext.getString(R.string.url_profile).equals("demo")) {
				baseUrl = mContext.getString(R.string.demo_url_download);
			}else {
				baseUrl = mContext.getString(R.string.production_url_download);
			}
			
			String lang = Util.getStoreLanguage(context);
			baseUrl = baseUrl.replace("%s", lang);
			purchaseData = new HashMap<String,String[]>();
		}
		
		this.inited = true;
		return this;
	}
	
	/**
	 * Needs init first, since purchaseData is created there.
	 */
	public void addPurchaseData(String productId, String[] content) {
		purchaseData.put(productId, content);
	}
	
	/**
	 * Created lazily on the first call; init must still be called on the returned instance.
	 */
	public static ComicDownloader getInstance() {
		if (instance == null) {
			instance = new ComicDownloader();
		}
		return instance;
	}
	
	/**
	 * Matches only the current comic, not queued ones; isWaiting covers those.
	 */
	public boolean isDownloading(String storeproductid) {
		if (comic == null) { return false;}
		return comic.storeproductid.equals(storeproductid);
	}
	
	/**
	 * Linear scan of the queue comparing storeproductid with equals.
	 */
	public boolean isWaiting(String storeproductid) {
		boolean res = false;
		for (Comic _comic : downloadQueue) {
			if (_comic.storeproductid.equals(storeproductid)) {
				res = true; break;
			}
		}
		
		return res;
	}
	
	/**
	 * True when no task is running, so an enqueue would start downloading at once.
	 */
	public synchronized boolean immediateDownload() {
		return !isDownloading;
	}
	
	/**
	 * contains relies on Comic.equals; update("") refreshes lists without removing any restore
	 * item, and download does nothing more while another task runs.
	 */
	public synchronized void enqueue(Comic comic) {
		// add only if not already queued
		if (!downloadQueue.contains(comic)) {
			update("");
			downloadQueue.add(comic);
			this.download();
		}
	}
	
	/**
	 * Stores the message, then asks each fragment adapter and each registered adapter to refresh
	 * the row for the current comic's trimmed product id; callers invoke it only while comic is
	 * set.
	 */
	private void dispatch(String msg) {
		currentMessage = msg;
		@SuppressWarnings({ "unchecked" })
		List<Fragment> fragmentList = (List<Fragment>) SessionManager.getInstance()
				.getState("fragmentList");
		for(Fragment fragment : fragmentList) {
			ComicAdapter adapter  = 
					((BaseFragment)fragment).getAdapter();
			adapter.update(comic.storeproductid.trim());
		}
		// check if there's some activity
		if (this.detailActivity != null) {
			this.detailActivity.update();
		}
		
		// Each registered adapter's failure is caught and printed, so one failing adapter does not
		// stop the rest from refreshing.
		for (ComicAdapter adapter : this.adapters) {
			if (adapter != null && comic != null && comic.storeproductid != null) {
				try {
					adapter.update(comic.storeproductid.trim());
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Rebuilds the library, then refreshes fragment adapters, gives library adapters the new list,
	 * removes productid from restore adapters unless it is empty, and finally refreshes the
	 * observed detail activity.
	 */
	public void update(String productid) {
		Util.populateLibrary(mContext);
		SessionManager mSessionManager = SessionManager.getInstance();
		@SuppressWarnings("unchecked")
		List<ComicDetail> library = 
				(List<ComicDetail>) mSessionManager.getState("library");
		@SuppressWarnings("unchecked")
		List<Fragment> fragmentList = (List<Fragment>) 
				mSessionManager.getState("fragmentList");
		
		for(Fragment fragment : fragmentList) {
			ComicAdapter adapter = 
					((BaseFragment)fragment).getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		
		for(ComicAdapter adapter : this.adapters) {
			if (adapter != null) {
				if (adapter instanceof LibraryAdapter) {
					((LibraryAdapter)adapter).setList(library);
				}
				if (adapter instanceof RestoreItemsAdapter && !productid.equals("")){
					((RestoreItemsAdapter)adapter).removeItem(productid);
				}
				adapter.notifyDataSetChanged();
			}
		}
		
		if (this.detailActivity != null) {
			this.detailActivity.update();
		}
	}
	
	/**
	 * A repeated adapter is removed and added again, so it moves to the end and never appears
	 * twice.
	 */
	public void observe(ComicAdapter obj) {
		if (obj != null) {
			if (this.adapters == null) {
				this.adapters = new Vector<ComicAdapter>();
			}
			
			if (this.adapters.indexOf(obj) != -1) {
				this.adapters.remove(obj);
			}
			
			this.adapters.add(obj);
			
		}
	}
	
	/**
	 * Only one detail activity is observed; a new one replaces the old and null clears it.
	 */
	public void observe(ComicDetailActivity obj) {
		this.detailActivity = obj;
	}
	
	/**
	 * When idle with an empty queue, every fragment adapter is told to stop updating; when idle
	 * with a waiting comic, the next download starts.
	 */
	private synchronized void download() {

		if (downloadQueue.isEmpty() && !this.isDownloading) {
			@SuppressWarnings("unchecked")
			List<Fragment> fragmentList = (List<Fragment>)
					SessionManager.getInstance().getState("fragmentList");
			for(Fragment fragment : fragmentList) {
				ComicAdapter adapter  = 
						((BaseFragment)fragment).getAdapter();
				adapter.stopUpdate();
			}
		}
		
		if (!downloadQueue.isEmpty() && !this.isDownloading) {
			this.isDownloading = true;
			comic = downloadQueue.getFirst();
			downloadQueue.removeFirst();
			
			this.dispatch("DOWNLOADING");
			// Passing the product id makes restore adapters drop that item as it starts
			// downloading.
			this.update(comic.storeproductid);
			
			DownloadComicTask downloadTask = new DownloadComicTask(mContext);
			String urlProfile = mContext.getString(R.string.url_profile);
			// Purchase data switches this download to the transaction URL and is consumed;
			// otherwise the plain download URL is rebuilt, both with "%s" replaced by the store
			// language.
			if (purchaseData.containsKey(comic.storeproductid)) {
				downloadTask.addPurchaseData(purchaseData.get(comic.storeproductid));
				purchaseData.remove(comic.storeproductid);
				if (urlProfile.equals("demo")) {
					baseUrl = mContext.getString(R.string.demo_url_transaction);
				}else {
					baseUrl = mContext.getString(R.string.production_url_transaction);
				}
				
				String lang = Util.getStoreLanguage(mContext);
				baseUrl = baseUrl.replace("%s", lang);
			}else {
				if (urlProfile.equals("demo")) {
					baseUrl = mContext.getString(R.string.demo_url_download);
				}else {
					baseUrl = mContext.getString(R.string.production_url_download);
				}
				String lang = Util.getStoreLanguage(mContext);
				baseUrl = baseUrl.replace("%s", lang);
			}
			// The first argument is the full URL and the second the file name inside the tmp
			// directory.
			downloadTask.execute(baseUrl + comic.storeproductid.trim(), "tmp.zip");
		}
	}
	
	/**
	 * resize images if bigger than half of the maximum heap memory
	 * @param path directory containing the images
	 * @param urls image file names relative to path
	 */
	private void resizeImages(final String path, final String[] urls)
	{
		// Runs at minimum priority on its own thread; the caller does not wait, so saving
		// continues while images are rewritten.
		Thread resizeThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				Runtime rt = Runtime.getRuntime();
				long heapMemory = rt.maxMemory();
				for(String url: urls) {
					url = path + File.separator + url;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Bounds-only decoding reads width and height without allocating pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(url, options);
					// Example: a 1000x1500 page gives 36,000,000; with a 67,108,864-byte heap
					// needMemory is about 1.07, ceil gives 2, so the page is decoded with sample
					// size 2.
					int imageSize = (options.outWidth * options.outHeight * 3 * 8);
					float needMemory = (float)(imageSize) / heapMemory * 2;
					// A ceiling above 1 means the estimate exceeds half the heap.
					if ((int)Math.ceil(needMemory) > 1) {
						BitmapFactory.Options options2 = new BitmapFactory.Options();
						// BitmapFactory rounds the sample size to a power of two, scaling each
						// side down by that factor.
						options2.inSampleSize = (int)Math.ceil(needMemory);
						
						
						Bitmap bitmap2 = BitmapFactory.decodeFile(url, options2);
						// save bitmap to the filesystem
						FileOutputStream outStream;
						try {
							outStream = new FileOutputStream(url);
							// Overwrites the original file in place as a JPEG at quality 100,
							// whatever its previous format.
							bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
							outStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}		
					}
				}
			}
		});
		
		resizeThread.setPriority(Thread.MIN_PRIORITY);
		resizeThread.start();
	}
	
	
	/**
	 * Progress is published as {downloaded, total}; downloaded -1 marks an outcome whose total is
	 * a code: 1 success, 3 not enough space, any other value failure.
	 */
	class DownloadComicTask extends AsyncTask<String, Integer, String>{
		  private static final int BUFFER_SIZE = 4096;
		  /**
		   * Parsed from the Content-Length header; -1 until then.
		   */
		  Integer fileSize = -1;
		  Context context = null;
		  /**
		   * Receipt string for a purchase download; it shadows the outer map of the same name.
		   */
		  String purchaseData = null;
		  String dataSignature = null;
		  
		  public DownloadComicTask(Context context) {
			  this.context = context;
			  this.purchaseData = null;
			  this.dataSignature = null;
		  }
		  
		  /**
		   * Expects the receipt at index 0 and the signature at index 1.
		   */
		  public DownloadComicTask addPurchaseData(String[] _purchaseData) {
			  this.purchaseData = _purchaseData[0];
			  this.dataSignature = _purchaseData[1];
			  
			  return this;
		  }
		  
		  @Override
		  protected void onPreExecute() { super.onPreExecute(); }
		  
		  @Override
		  protected void onProgressUpdate(Integer... progress) { 
			  int downloaded = progress[0];
			  int totalSize = progress[1];
			  if (downloaded == -1) {
				  // download finished: show the outcome in a dialog
				  if (totalSize == 1) {
					  // comic downloaded gracefully
					  dispatch("READ");
					  Intent intent = new Intent(this.context, ShowDialogActivity.class);
					  intent.putExtra("title", comic.title);
					  String content = mContext.getString(R.string.item_purchased);
					  // Html.fromHtml turns any markup in the title into plain text before it
					  // fills "%s".
					  content = content.replace("%s", Html.fromHtml(comic.title));
					  intent.putExtra("content", content);
					  this.context.startActivity(intent);
					  
					  // here the comic is downloaded
					  // then we update
					  update(comic.storeproductid);
					  // With more comics waiting, comic is left set, and download overwrites it
					  // with the next head.
					  if (downloadQueue.isEmpty()) {
						  comic = null;
						  detailActivity = null;
					  }
					  // The flag must be false before download, or download returns without
					  // starting the next comic.
					  isDownloading = false;
					  // eventually other downloads start here..
					  download();
				  }else if (totalSize == 3){
					  // not enough free space
					  String content = this.context.getString(R.string.no_space);
					  Intent intent = new Intent(this.context, ShowDialogActivity.class);
					  intent.putExtra("title", this.context.getString(R.string.no_space_title));
					  if (comic != null) {
						  content = content.replace("%s", Html.fromHtml(comic.title));
					  }else {
						  content = content.replace("%s", "comic");
					  }
					  intent.putExtra("content", content);
					  this.context.startActivity(intent);
					
					  update(comic.storeproductid);
					  if (downloadQueue.isEmpty()) {
						  comic = null;
						  detailActivity = null;
					  }
					  isDownloading = false;
					  // eventually other downloads start here..
					  download();
				  }else {
					  dispatch("ERROR");
					  String content = context.getString(R.string.no_connection);
					  Intent intent = new Intent(this.context, ShowDialogActivity.class);
					  intent.putExtra("title", comic.title);
					  content = content.replace("%s", Html.fromHtml(comic.title));
					  intent.putExtra("content", content);
					  this.context.startActivity(intent);
					  
					  update(comic.storeproductid);
					  if (downloadQueue.isEmpty()) {
						  comic = null;
						  detailActivity = null;
					  }
					  isDownloading = false;
					  // eventually other downloads start here..
					  download();
				  }
			  }else {
				  // Example: 2048 of 8192 gives 25%. The product is taken as a long, so large
				  // downloads do not wrap negative.
				  int downPerc = (int) (downloaded*100L/totalSize);
				  // A negative total such as the initial -1 makes the percentage negative, so the
				  // generic status is shown instead.
				  if (downPerc >=0) {
					  dispatch(new StringBuilder()
					  	.append(downPerc)
					    .append("%").toString());
				  }else {
					  dispatch("DOWNLOADING");
				  }
			  }
		  }
		  
		  /**
		   * psUrls[0] is the URL and psUrls[1] the zip file name; the file always lands in the
		   * private tmp directory.
		   */
		  protected String doInBackground(final String... psUrls) {
			String zipPath = this.context.getDir("tmp", Context.MODE_PRIVATE).getAbsolutePath();
		    String azippedFilePathAndName =  zipPath + File.separator + psUrls[1];
		  
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			// A receipt with its signature is posted as a form; otherwise a plain GET is made.
			if (purchaseData != null && dataSignature != null) {
				try {
					HttpPost httpPost = new HttpPost(psUrls[0]);
					
					List <NameValuePair> nvps = new ArrayList <NameValuePair>(2);
			        nvps.add(new BasicNameValuePair("receipt", purchaseData));
			        nvps.add(new BasicNameValuePair("signature", dataSignature));
			 
			        httpPost.setEntity(new UrlEncodedFormEntity(nvps));
			 
			        HttpResponse myresponse = httpClient.execute(httpPost);
			        myresponse.getStatusLine();
			        
			        InputStream inputStream = myresponse.getEntity().getContent();
			        Header firstHeader = myresponse.getFirstHeader("content-Length");
			        String value = firstHeader.getValue();
			        fileSize = Integer.parseInt(value);
			        
			        /** check for limited free space
				     * 
				     */
				    long freeSpace = bytesAvailable(new File(azippedFilePathAndName).getParentFile());
				    long contentLength = Long.parseLong(value);
				    if (freeSpace < contentLength) {
				    	inputStream.close();
				    	publishProgress(new Integer[] {-1, 3});
				    	return "";
				    }
				    /* end check */
			        
			        FileOutputStream outputStream = new FileOutputStream(azippedFilePathAndName);
					int bytesRead = -1;
					int totalRead = 0;
					byte[] buffer = new byte[BUFFER_SIZE];
					try {
						// read returns -1 only at end of stream; progress is published after each
						// chunk of at most 4096 bytes.
						while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) >= 0) {
							 totalRead += bytesRead;
							 outputStream.write(buffer, 0, bytesRead);
							 publishProgress(new Integer[] {totalRead, fileSize});
						}
					}finally {
						if (inputStream != null) {
							inputStream.close();
						}
						if (outputStream != null) {
							outputStream.close();
						}
					}
				}catch(Exception e) {
					// Any exception, from HTTP, header parsing or writing, publishes code 2 and
					// ends the task before unpacking.
					publishProgress(new Integer[] {-1, 2});
					e.printStackTrace();
					return "";
				}
			}else {
				HttpGet httpGet = new HttpGet(psUrls[0]);
			    try {
			         HttpResponse myresponse = httpClient.execute(httpGet);
			         
			         InputStream inputStream = myresponse.getEntity().getContent();
			         Header firstHeader = myresponse.getFirstHeader("content-Length");
			         String value = firstHeader.getValue();
			         fileSize = Integer.parseInt(value);
			         
			         /** check for limited free space
				     * 
				     */
				    long freeSpace = bytesAvailable(new File(azippedFilePathAndName).getParentFile());
				    long contentLength = Long.parseLong(value);
				    if (freeSpace < contentLength) {
				    	inputStream.close();
				    	publishProgress(new Integer[] {-1, 3});
				    	return "";
				    }
				    /* end check */
				    
				    FileOutputStream outputStream = new FileOutputStream(azippedFilePathAndName);
					
					int bytesRead = -1;
					int totalRead = 0;
					byte[] buffer = new byte[BUFFER_SIZE];
					try {
						while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) >= 0) {
							totalRead += bytesRead;
							publishProgress(new Integer[] {totalRead, fileSize});
							outputStream.write(buffer, 0, bytesRead);
						}
					}finally {
						if (inputStream != null) {
							inputStream.close();
						}
						if (outputStream != null) {
							outputStream.close();
						}
					}
			    } catch (Exception e) {
			    	publishProgress(new Integer[] {-1, 2});
			         return "";
			    }
			}
		    
		    // download completed
		    // now unpack
		    if (comic != null) {
			    Intent intent = new Intent(mContext, ShowDialogActivity.class);
			    intent.putExtra("title", comic.title);
			    try {
			    	String tmpDirName = mContext
			    			.getDir("tmp", Context.MODE_PRIVATE).getAbsolutePath();
			    	// The destination folder is named after the comic title inside tmp.
			    	String destDirName = tmpDirName 
			    			+ File.separator + comic.title;
			    	String tmpCanonical = new File(tmpDirName).getCanonicalPath();
			    	String destCanonical = new File(destDirName).getCanonicalPath();
			    	// A title that resolves outside tmp, such as one containing "../", throws
			    	// here; the catch below turns it into code 2.
			    	if (!destCanonical.equals(tmpCanonical)
			    			&& !destCanonical.startsWith(tmpCanonical + File.separator)) {
			    		throw new IOException("Invalid destination directory: " + destDirName);
			    	}
					ZipUtil.unzip(azippedFilePathAndName, destDirName);
					// The zip is deleted only after a successful extraction.
					new File(azippedFilePathAndName).delete();
					// then save the json into the datasource
					String path = destDirName + File.separator + "comic.json";
			    	String content = Util.readFile(path);
			    	JsonObject comicJson = JsonObject.readFrom(content);
			    	// This local comic is the parsed detail and shadows the outer field for the
			    	// rest of the block.
			    	ComicDetail comic = JsonUtil.JsonObject2ComicDetail(comicJson.get("comic").asObject());
			    	comic.path = destDirName;
			    	// Page names are relative to the unpacked folder, which is what resizeImages
			    	// joins them to.
			    	resizeImages(comic.path, comic.pages);
			    	
			    	ComicDataSource mComicDataSource = new ComicDataSource(mContext);
			    	mComicDataSource.open();
			    	mComicDataSource.saveComic(content, comic);
			    	mComicDataSource.close();
			    	
			    	Util.populateLibrary(mContext);
			    	
			    	// enable saved comics
			    	publishProgress(new Integer[]{-1, 1});
			    	
			    }catch (Exception e) {
			    	e.printStackTrace();
			    	publishProgress(new Integer[] {-1, 2});
				}
		    }else {
		    	// Without a current comic nothing is unpacked and an empty result is returned;
		    	// onPostExecute ignores the result either way.
		    	azippedFilePathAndName = "";
		    }
		    return azippedFilePathAndName;
		  }

		  @Override
		  protected void onPostExecute(String result) {
		    
		  }
		  
		  private long bytesAvailable(File f) {
		     return f.getFreeSpace();
		  }  
	}
}
