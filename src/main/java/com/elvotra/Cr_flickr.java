/*
 * Lists the photos of one Flickr photoset, gallery or tag search, picked by the screen's settings,
 * with a thumbnail per row, a title filter in the search bar, and a detail screen opened on tap.
 * onCreateView reads the settings and builds the list and its lists. onStart then takes cached
 * screen data, starts a download through DownloadScreenDataWorker and its handler, or uses
 * neither. Every route that has data calls parseScreenData, which starts a thread running
 * loadFlickrPhotos. That method fetches the REST response, then fills three index-aligned lists on
 * the UI thread and starts thumbnail downloads. The adapter always shows whatever list
 * displayMenuItems refers to at that moment.
 */
package com.elvotra;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotra.ProGolfer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BT_fragment, whose screenData supplies every setting read here. showProgress,
 * hideProgress, showAlert and loadScreenObject are not declared in this class, so they come from
 * BT_fragment.
 */
public class Cr_flickr extends BT_fragment implements android.widget.AbsListView.OnScrollListener
{

	private LayoutInflater inflater;
	/**
	 * Set once onCreateView has finished. Together with didLoadData it gates the row reselection
	 * in onResume.
	 */
	private boolean didCreate = false;
	/**
	 * Set by parseScreenData before its thread starts, so a later onStart never begins a second
	 * load.
	 */
	private boolean didLoadData = false;
	
	/**
	 * Written by the download worker on its own thread and read by the handler after the worker's
	 * message. An empty string here means the download produced nothing.
	 */
	private String JSONData = "";
	
	/**
	 * childItems holds every loaded photo id. filteredMenuItems holds the ids whose titles match
	 * the search text. displayMenuItems is a reference to one of these lists, not a copy.
	 */
	private ArrayList<String> childItems = null;
	private ArrayList<String> filteredMenuItems = null;
	private ArrayList<String> displayMenuItems = null;
	
	/**
	 * These three lists are parallel: index i in each describes the same photo. Empty ids are
	 * stored as "noID" and empty titles as "Untitled". A URL is a base with no size suffix or
	 * extension.
	 */
	private ArrayList<String> photoIds = null;
	private ArrayList<String> photoNames = null;
	private ArrayList<String> photoURLs = null;

	private ListView myListView = null;
	/**
	 * Position of the last tapped row in the displayed list, or -1 before any tap.
	 */
	private int selectedIndex = -1;
	/**
	 * True only while the list is in a fling; onScrollStateChanged keeps it current.
	 */
	public boolean isFlinging = false;
	private EditText searchBar = null;
	
	/**
	 * dataURL is the source of screen data and saveAsFileName is its cache name. jsonResponse
	 * collects the REST body inside getJsonString's thread.
	 */
	public String dataURL = "";
	public String saveAsFileName = "";
	public String jsonResponse = "";
	
	public  String listStyle = "";
	public  String preventAllScrolling = "";
	public  String listBackgroundColor = "";
	public  String listRowBackgroundColor = "";
	public  String listRowSelectionStyle = "";
	public  String listTitleFontColor = "";
	public  String listRowSeparatorColor = "";
	public  String flickrApiKey = "";
	public String searchString = "";
	public String photoSetType = "";
	/**
	 * Stays 0, the FLICKR_PHOTOSET value, when the flickrType setting matches none of the three
	 * words.
	 */
	public int flickrType =  0;
	
	public  String detailsBackgroundColor = "";
	public  String detailsFontColor = "";
	public  int listRowHeight = 0;
	public  int listTitleHeight = 0;
	public  int listTitleFontSize = 0;
	
	private boolean isFragment = true;
	
	// Flickr source types
	public final int FLICKR_PHOTOSET = 0;
	public final int FLICKR_GALLERY = 1;
	public final int FLICKR_SEARCH = 2;

	/**
	 * Thumbnail cache names and the detail screen's backgroundImageName both start with this
	 * prefix. For example, id "123" gives "cr_flickr_123.jpg".
	 */
	public String FLICKR_PREFIX = "cr_flickr_";

	/**
	 * Used only as a prefix in log messages.
	 */
	private String fragmentName = "";
	
	/**
	 * A Handler built with no arguments runs handleMessage on the Looper of the thread that
	 * created the fragment. The worker sends exactly one message when it finishes, and the handler
	 * then hides the progress dialog before alerting or parsing.
	 */
	Handler downloadScreenDataHandler = new Handler() 
	{
	        @Override
	        public void handleMessage(Message msg) 
	        {
	        	if (JSONData.length() < 1)
	        	{
	        		hideProgress();
	        		showAlert(getString(R.string.errorTitle), getString(R.string.errorDownloadingData));
	        	}
	        	else
	        	{
	        		hideProgress();
	        		parseScreenData(JSONData);
	        	}
	        }
	};
	    
	/**
	 * Only reads settings and builds views and lists. Loading data waits until onStart.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Keeps the branch that would add the view to baseView from running.
		isFragment = true;  // this is a fragment
		
		LinearLayout baseView = null;
		
		BT_debugger.showIt(fragmentName + ":onCreate-fragment");
		View thisScreensView = inflater.inflate(R.layout.screen_cr_flickr, null);

		listStyle = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listStyle", "");
		preventAllScrolling = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "preventAllScrolling", "");
		listBackgroundColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listBackgroundColor", "");
		listRowSelectionStyle = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listRowSelectionStyle", "");
		// This is the only colour with a non-empty default. An empty colour leaves the platform's
		// default in place.
		listTitleFontColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleFontColor", "#000000");
		listRowSeparatorColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listRowSeparatorColor", "");
	
		flickrApiKey = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "flickrApiKey", "");
		searchString = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "searchString", "");
		// Reads the "flickrType" key as text; the text is mapped to flickrType further down.
		photoSetType = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "flickrType", "");
		
		detailsBackgroundColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "detailsBackgroundColor", "");
		detailsFontColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "detailsFontColor", "");
		
		// The size settings default to 25, 25 and 18. Integer.parseInt throws
		// NumberFormatException if a setting is not a whole number.
		if (community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice())
		{
			listRowHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listRowHeightLargeDevice", "25"));
			listTitleHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleHeightLargeDevice", "25"));
			listTitleFontSize = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleFontSizeLargeDevice", "18"));
		}
		else
		{
			listRowHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listRowHeightSmallDevice", "25"));
			listTitleHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleHeightSmallDevice", "25"));
			listTitleFontSize = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleFontSizeSmallDevice", "18"));
		}
		
		// Matching ignores case, so "gallery" gives FLICKR_GALLERY.
		if (photoSetType.equalsIgnoreCase("PHOTOSET"))	{ flickrType = FLICKR_PHOTOSET; }
		else if (photoSetType.equalsIgnoreCase("GALLERY"))	{ flickrType = FLICKR_GALLERY; }
		else if (photoSetType.equalsIgnoreCase("SEARCH"))	{ flickrType = FLICKR_SEARCH; }
		
		// The lists are created anew with each view. loadFlickrPhotos only appends to them.
		childItems = new ArrayList<String>();
		filteredMenuItems = new ArrayList<String>();
		displayMenuItems = new ArrayList<String>();
	 	photoIds = new ArrayList<String>();
	   	photoNames = new ArrayList<String>();
	   	photoURLs = new ArrayList<String>();
	
		dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "");
		// The name always ends in the 15-character "_screenData.txt", so onStart's length test on
		// it always passes.
		saveAsFileName = screenData.getItemId() + "_screenData.txt"; // e.g. 10_screenData.txt
		if (dataURL.length() < 1)
		{
			// there's no URL to download screen data from, so we'll delete any cached version
			// of this file.
			BT_fileManager.deleteFile(saveAsFileName);
		}
		
		// *************** CREATE a LIST VIEW to be used on the screen ******************
		myListView = (ListView)thisScreensView.findViewById(R.id.flickrView);
		// The fragment is its own scroll listener, which is how isFlinging follows the list.
		myListView.setOnScrollListener(this);
		myListView.setVerticalScrollBarEnabled(false);
		myListView.setHorizontalScrollBarEnabled(false);
		myListView.setFastScrollEnabled(false);
		myListView.setSmoothScrollbarEnabled(false);
		
		// The adapter reads displayMenuItems on every call. Pointing that field at another list
		// changes the rows after notifyDataSetChanged or setAdapter.
		childItemAdapter = new ChildItemAdapter();
		myListView.setAdapter(childItemAdapter);

		preventAllScrolling = "1";
		
		if(preventAllScrolling.equalsIgnoreCase("1"))
		{
		}
		// set the list's background color
		if (listBackgroundColor.length() > 0)
		{
			// The cache colour hint matches the background, so rows drawn during scrolling use the
			// same colour.
			myListView.setCacheColorHint(BT_color.getColorFromHexString(listBackgroundColor));
			myListView.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor));
		}
		// set the list's row line separator color
		if (listRowSeparatorColor.length() > 0)
		{
			ColorDrawable dividerColor = new ColorDrawable(BT_color.getColorFromHexString(listRowSeparatorColor));
			myListView.setDivider(dividerColor);
			// setDivider resets the height from the drawable's intrinsic height, so the 1-pixel
			// height has to be set after it.
			myListView.setDividerHeight(1);
		}
		
		BT_debugger.showIt(fragmentName + ": listen for changes in searchBar");
		searchBar = (EditText)thisScreensView.findViewById(R.id.searchBar);	
		// Enter hides the soft keyboard. Returning true for Enter consumes the key, so the
		// EditText never gets it.
		searchBar.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// hide the soft keyboard when "enter" is pressed
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
					    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
					}
					return keyCode == KeyEvent.KEYCODE_ENTER;
				}
		});
		
		BT_debugger.showIt(fragmentName + ": searchBar retrieved - setting up changeListener");
		searchBar.addTextChangedListener(new TextWatcher()
        {
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			// Rebuilds the filter on each change by scanning photoNames and taking the matching
			// ids from photoIds. Both sides are lower-cased, so "gol" matches "Golf Day". Empty
			// text shows childItems instead.
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				filteredMenuItems.clear();
				String searchBarText = searchBar.getText().toString();
				for (int i=0;i<photoIds.size();i++)
				{
					String thisItem = photoIds.get(i);
					String thisItemTitle = photoNames.get(i);
				
					if (thisItemTitle.toLowerCase().indexOf(searchBarText.toLowerCase()) > -1) 
					{
						filteredMenuItems.add(thisItem);
					}
				}
			
				if (searchBar.getText().toString().length() > 0)
				{
					// From here the display refers to filteredMenuItems itself, so the next
					// keystroke's clear() also empties what is shown until the list is refilled.
					displayMenuItems = filteredMenuItems;
				}
				else
				{
					displayMenuItems = childItems;
				}
				BT_debugger.showIt(fragmentName + ": number of menu items=" + displayMenuItems.size());
			
				// Sort the items and notify ListView of new data
				Collections.sort(displayMenuItems, new compareBTitems());
				// The sort works in place on whichever list displayMenuItems refers to, childItems
				// included. Ids compare as strings, so "10" sorts before "9". Rows stay correct
				// because the adapter looks up each id in photoIds.
				childItemAdapter.notifyDataSetChanged();
				myListView.invalidate();
				getActivity().runOnUiThread(new Runnable() 
				{
			        public void run() 
			        {
			        }
				});	
			}
        });
	
		if (isFragment == false)
		{
			baseView.addView(thisScreensView);
			baseView.invalidate();
		}
				
		// Marks the view as built so onResume may restore the selection.
		didCreate = true;
		return thisScreensView;
	}
	
	/**
	 * Loads data only once per fragment instance. It takes a cached file first, then a download
	 * when dataURL is set, and otherwise no screen data.
	 */
	public void onStart()
	{
		super.onStart();

		// The adapter is null only if onCreateView has not run.
		if (childItemAdapter == null)
		{
			childItemAdapter = new ChildItemAdapter();
		}
		
		if (!didLoadData)
		{
			if (saveAsFileName.length() > 1)
			{
				// A cached file wins, so the download route here runs only when no cache file
				// exists yet.
				if (BT_fileManager.doesCachedFileExist(saveAsFileName))
				{
					// the screen data file has been cached locally. Read it in and use it
					BT_debugger.showIt(fragmentName + ":onStart using cached screen data");
					String parseData = BT_fileManager.readTextFileFromCache(saveAsFileName);
					parseScreenData(parseData);
				}
				else
				{
					// The download route shows a progress dialog. It reaches parseScreenData only
					// if the downloaded text is non-empty; otherwise it shows an alert.
					if (dataURL.length() > 1)
					{
						BT_debugger.showIt(fragmentName + ":onStart downloading screen data from URL");
						// there is data for this screen in a URL. Download and use it
						refreshScreenData();
					}
					else
					{
						BT_debugger.showIt(fragmentName + ":onStart using data from app's configuration file");
						parseScreenData("");
					}
				}
			}
		}
	}

	/**
	 * Restores the position of the last tapped row once both the view and the data exist. For
	 * example, tapping row 4 and coming back calls setSelection(4).
	 */
	public void onResume()
	{
		super.onResume();
		
		// move the ListView back to the last selected row
		if (didCreate && didLoadData && (selectedIndex > -1) && (myListView != null))
		{
			// requestFocusFromTouch puts the list into touch focus so the selection shows.
			if (myListView.getAdapter().getCount() >= selectedIndex)
			{
				myListView.requestFocusFromTouch();
				myListView.setSelection(selectedIndex);
			}
		}
	}

	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Clears the worker's flag, then blocks the calling thread until the worker's run has
	 * returned.
	 */
	public void onStop()
	{
		super.onStop();
		
		if (downloadScreenDataWorker != null)
		{
			boolean retry = true;
			downloadScreenDataWorker.setThreadRunning(false);
			
			// join is retried after any exception, so this loop exits only once the worker thread
			// has ended.
			while(retry)
			{
			    try 
			    {
			    	downloadScreenDataWorker.join();  
			        retry = false;
			    } 
			    catch (Exception e) 
			    {
			    }
			}		
		}
	}

	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Created in onCreateView, or in onStart if it is still null. It is set on the list again
	 * after each load.
	 */
	private ChildItemAdapter childItemAdapter = null;
	
	/**
	 * Runs on the thread started by parseScreenData. searchString means a photoset id, a gallery
	 * id or search tags, depending on flickrType. "format=json&nojsoncallback=1" asks Flickr for a
	 * bare JSON object, which new JSONObject needs.
	 */
	public void loadFlickrPhotos()
	{
		String urlString = "";
		// Any other value is treated as a search, and a search returns at most 10 photos.
		switch (flickrType)
		{
			case FLICKR_PHOTOSET:
				// PHOTOSET
				urlString = "https://api.flickr.com/services/rest/?method=flickr.photosets.getPhotos&api_key=" + flickrApiKey + "&photoset_id=" + searchString + "&format=json&nojsoncallback=1";
				break;
			case FLICKR_GALLERY:	
				// GALLERY
				urlString = "https://api.flickr.com/services/rest/?method=flickr.galleries.getPhotos&api_key=" + flickrApiKey + "&gallery_id=" + searchString + "&format=json&nojsoncallback=1";
				break;
			case FLICKR_SEARCH:	
				// SEARCH
				urlString = "https://api.flickr.com/services/rest/?method=flickr.photos.search&api_key=" + flickrApiKey + "&tags=" + searchString + "&per_page=10&format=json&nojsoncallback=1";
				break;
			default:
				// SEARCH
				urlString = "https://api.flickr.com/services/rest/?method=flickr.photos.search&api_key=" + flickrApiKey + "&tags=" + searchString + "&per_page=10&format=json&nojsoncallback=1";
				break;
		}

		// the API key is masked in the log
		BT_debugger.showIt(fragmentName + ": request URL:" + (flickrApiKey.length() > 0 ? urlString.replace(flickrApiKey, "****") : urlString));
		
		// Blocks this worker thread until the body is read. On failure it returns "", so new
		// JSONObject throws a JSONException, which is caught. The lists are then left as they
		// were, but the rest of the runnable still runs.
		final String theJSONString = getJsonString(urlString);
		// the request ran on parseScreenData's worker thread; the list is filled on the UI thread
		myListView.post(new Runnable()
		{
			public void run()
			{
				try
				{
					JSONArray photos = null;
					JSONObject raw = new JSONObject(theJSONString);
					// Only an array at photoset.photo (a photoset) or photos.photo (a gallery or a search) is
					// collected. Any other response shape leaves the three lists unchanged.
					if (raw.has("photoset") || raw.has("photos"))
					{
						// If a response has both keys, "photoset" is used.
						JSONObject photoSet = raw.has("photoset") ? raw.getJSONObject("photoset") : raw.getJSONObject("photos");
						if (photoSet.has("photo"))
						{
							photos = photoSet.getJSONArray("photo");
						}
					}
			
					if (photos != null)
					{
						for (int i=0;i<photos.length();i++)
						{
							JSONObject tmpPhoto = photos.getJSONObject(i);
							String id = "";
							String name = "";
							String secret = "";
							String farm = "";
							String server = "";
							// org.json's getString turns numbers into text, so a numeric farm 5
							// becomes "5".
							if (tmpPhoto.has("id")){ id = tmpPhoto.getString("id");}
							if (tmpPhoto.has("secret")){secret = tmpPhoto.getString("secret");}
							if (tmpPhoto.has("farm")){farm = tmpPhoto.getString("farm");}
							if (tmpPhoto.has("server")){server = tmpPhoto.getString("server");}				
							if (tmpPhoto.has("title")){
						
								name = tmpPhoto.getString("title");
						
							}
							photoIds.add(id.length()>0 ? id : "noID");
							photoNames.add(name.length()>0 ? name : "Untitled");
							String photoURL = "https://farm" + farm + ".static.flickr.com/" + server + "/" + id + "_" + secret;
							photoURLs.add(photoURL);
							BT_debugger.showIt(fragmentName + ": adding photo:" + photoURL);
						}
					}
				}catch (JSONException e){
					e.printStackTrace();
				}

				// displayMenuItems now refers to photoIds itself, so the list shows every photo in the
				// order it was received. childItems keeps the ids for a cleared search bar.
				childItems.addAll(photoIds);
				displayMenuItems = photoIds;
		
				// Maps the tapped position to its id through displayMenuItems. It then finds the
				// last index in photoIds with that id, ignoring case, or index 0 if none matches.
				// From that index it builds the JSON for a "Cr_flickr_image" screen.
				AdapterView.OnItemClickListener listItemClickHandler = new AdapterView.OnItemClickListener()
					{
						public void onItemClick(AdapterView<?> parent, View v, int position, long id)
						{
				
								BT_item screenObjectToLoadObject = new BT_item();
						
							 // This is a position in the displayed list. After filtering it can
							 // differ from the photo's index in photoIds.
							 selectedIndex = position;
							 String IdToSearch = displayMenuItems.get(position);	
							 int indexNumberMatch = 0;
							 for (int j=0;j<photoIds.size();j++)
								{
									String tmpID = photoIds.get(j);

									if (tmpID.equalsIgnoreCase(IdToSearch)) 
									{
										indexNumberMatch = j;
									}
								}
							// All three values are read at the same index, which relies on the
							// lists staying parallel.
							String photoId = photoIds.get( indexNumberMatch);	
							String titleText = photoNames.get(indexNumberMatch);	 	
							// The detail screen gets the thumbnail's cache name as
							// backgroundImageName and the full-size URL, base plus ".jpg", as
							// imageURL.
							String fileName = FLICKR_PREFIX + photoId +".jpg";
							String photoURL = photoURLs.get(indexNumberMatch) + ".jpg"  ;				
							screenObjectToLoadObject.setItemId(photoId);
							screenObjectToLoadObject.setItemNickname(photoId);
							screenObjectToLoadObject.setItemType("Cr_flickr_image");
				
							JSONObject theJson = new JSONObject();
							try
							{
								theJson.put("itemId", screenObjectToLoadObject.getItemId());
								theJson.put("itemNickname", screenObjectToLoadObject.getItemNickname()); // this is used only for debugging
								theJson.put("itemType", screenObjectToLoadObject.getItemType());
								theJson.put("titleText", titleText);
								theJson.put("backgroundImageName", fileName);
								theJson.put("backgroundColor", detailsBackgroundColor);
								theJson.put("backgroundImageScale", "fullScreenPreserve");
								theJson.put("imageURL", photoURL);
				
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
								screenObjectToLoadObject.setJsonObject(theJson);
			
							if (screenObjectToLoadObject != null)
							{
									loadScreenObject(screenData, screenObjectToLoadObject);
							}
							else
							{
								BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
							}
				
						}
					};
			
				// Each load replaces the previous click listener.
				myListView.setOnItemClickListener(listItemClickHandler);

		
				// Setting the adapter again makes the list re-read its count from
				// displayMenuItems.
				myListView.setAdapter(childItemAdapter);
				myListView.invalidate();
	
				// Runs on the UI thread, after the lists are filled, so every photo has a URL and
				// an id.
				downloadPhotosFromFlickr();
			}
		});
		
		
	}

	/**
	 * Starts one myDownloadBitmapTask for each photo that has no cached thumbnail. execute returns
	 * at once, so the loop goes on while downloads run, and each image arrives later through
	 * onPostExecute.
	 */
	public void downloadPhotosFromFlickr()
	{
		// download the thumbnail of every photo that isn't cached yet
		BT_debugger.showIt(fragmentName + ": downloadPhotosFromFlickr");
		BT_debugger.showIt("in download photos from flicker section");
			for (int i=0;i<photoURLs.size();i++)
			{
				
				// The "_s.jpg" suffix asks for the small thumbnail. The example base above would
				// give ...123_s1_s.jpg.
				String theURL = photoURLs.get(i)+ "_s.jpg" ;
				
				// The cache name depends only on the id, so photos with the same id share one
				// file.
				String photoFileName = FLICKR_PREFIX + photoIds.get(i) + ".jpg";
				
				if (photoFileName.equalsIgnoreCase(FLICKR_PREFIX + "noId.jpg"))
				{
					// the photo has no id
					theURL = "nil";
				}
				BT_debugger.showIt("the url is "+ theURL);
				// Cached thumbnails are skipped, so a later load only fetches the ones still
				// missing.
				if (!BT_fileManager.doesCachedFileExist( photoFileName))
				{
					BT_debugger.showIt("cached file doesn't exist");
					pd=ProgressDialog.show(this.getActivity(), "Progress","downloading");
					bmOptions = new BitmapFactory.Options();
					bmOptions.inSampleSize = 1;
					imageUrl=theURL;
					mImgbm=bm;
					BT_debugger.showIt("about to go into download bitmap task");
			    	// params[0] is the URL to fetch and params[1] is the cache name to save under.
			    	myDownloadBitmapTask task = new myDownloadBitmapTask();
					task.execute(theURL, photoFileName);
					pd.dismiss();
					BT_debugger.showIt("this is the value of the image view after downloadbitmap task: " + mImgbm);
					myListView.invalidate();
				}
			}
		
	}
	
	// information for downloading a bitmap image from a URL
	 ProgressDialog pd;
	 /**
	  * bmOptions is replaced here and again in doInBackground. An inSampleSize of 1 decodes at
	  * full size.
	  */
	 BitmapFactory.Options bmOptions;
	 String imageUrl;
	 ImageView mImgView;
	 Bitmap mImgbm;
	/**
	 * Static, so every instance of this fragment shares the last decoded bitmap.
	 */
	static Bitmap bm;
	public void downloadImageFromURL(String theURL,String fileName)
	{
	}
	/**
	 * doInBackground runs on a worker thread: it downloads the photo at params[0] and saves it in
	 * the cache as params[1]. onPostExecute runs on the UI thread. The toast appears only when the
	 * URL string is empty, not when decoding fails.
	 */
	private class myDownloadBitmapTask extends AsyncTask<String, Void,String>
	{
	    /**
	     * The bitmap passed to saveImageToCache is null when the connection fails, the response is
	     * not 200, or decoding fails.
	     */
	    @Override
	    protected String doInBackground(String... params) 
	    {
	        bmOptions = new BitmapFactory.Options();
	        bmOptions.inSampleSize = 1;
	        BT_fileManager.saveImageToCache(loadBitmap(params[0], bmOptions), params[1]);
	        return params[0];
	    }
	   
	    /**
	     * Runs on the UI thread. The imageUrl parameter shadows the field of the same name and
	     * holds the URL returned by doInBackground.
	     */
	    @Override
	    public void onPostExecute(String imageUrl)
	    {
	    	pd.dismiss(); 
	        if(!imageUrl.equals(""))
	        {
	        	if (mImgView != null)
	        	{
	        		mImgView.setImageBitmap(bm);
	        	}
	        	mImgbm = bm; 
	        	// Redraws the rows so getView finds the newly cached thumbnail in place of
	        	// "noIcon.png".
	        	childItemAdapter.notifyDataSetChanged();
	        } 
	        else
	            Toast.makeText(getActivity(), "unable to download image", Toast.LENGTH_LONG).show();
	        
	    }
	   
	}
	
	/**
	 * Reads the whole body on a new thread and returns it only after join. The caller blocks, so
	 * it must not be the UI thread.
	 */
	public String getJsonString(final String theURL)
	{
		// this method is synchronous: it waits for the download thread to finish
		Thread performDownloadThread = new Thread(new Runnable()
		{
	        public void run()
	        {
	        	try
	        	{
	        		URL url = new URL(theURL);
	        		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8192);
	        		String str;
	        		try
	        		{
	        			while((str = in.readLine()) != null)
	        			{
	        				// Lines are joined with no separators, which leaves JSON's meaning
	        				// unchanged. The reader buffers 8192 characters.
	        				jsonResponse = jsonResponse + str;
	        			}
	        		}
	        		finally
	        		{
	        			in.close();
	        		}
	        	}      
	        	catch (Exception e)
	        	{
	        		// A failure leaves jsonResponse empty. The logged message masks the API key,
	        		// so the key never reaches the log.
	        		jsonResponse = "";
	        		String message = fragmentName + ":downloadTextData from URL EXCEPTION: " + e.toString() + " URL: " + theURL;
	        		if (flickrApiKey.length() > 0)
	        		{
	        			message = message.replace(flickrApiKey, "****");
	        		}
	        		BT_debugger.showIt(message);
	        	}
	         }
	     });
		performDownloadThread.start();
		try
		{
			// If the wait is interrupted, the trace is printed and whatever jsonResponse holds at
			// that point is returned.
			performDownloadThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}	
		
		return jsonResponse;
	}


	/**
	 * Any state other than SCROLL_STATE_FLING, idle or touch scroll alike, clears the flag.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (scrollState != SCROLL_STATE_FLING)
		{
			isFlinging = false;
		}
		else
		{
			isFlinging = true;
		}
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}
	
	/**
	 * Returns the text after the last dot, so "photo.jpg" gives "jpg". With no dot, lastIndexOf
	 * gives -1, so the whole name is returned.
	 */
	public String GetFileExt(String FileName)
	{
		return FileName.substring(FileName.lastIndexOf(".") + 1, FileName.length());
	}
	
	/**
	 * Draws one row per id in displayMenuItems. Each row's title and thumbnail come from the
	 * parallel lists, at the index where that id appears.
	 */
	private class ChildItemAdapter extends BaseAdapter 
   	{
	   	Drawable chevron_detailsDrawable = null;
	   	Drawable chevron_arrowDrawable = null;
	   	ImageView iconView = null;
	   	TextView titleView = null;
	   	ImageView indicatorView = null;
	   				
		 /**
		  * The count is read from whichever list displayMenuItems refers to when the list asks.
		  */
		 public int getCount() { return displayMenuItems.size(); }
		 /**
		  * A position equal to the size gives null rather than an exception.
		  */
		 public Object getItem(int position) { return position == displayMenuItems.size() ? null: displayMenuItems.get(position); }
		 public long getItemId(int position) { return position; }
		 
		 public View getView(int position, View convertView, ViewGroup parent)
		 {   
			View rowView = convertView;
			
			BT_debugger.showIt(fragmentName + ": getView");
			
			 // Takes the last case-insensitive match, or index 0 if none matches. photoIds must
			 // therefore be non-empty whenever displayMenuItems is.
			 String IdToSearch = displayMenuItems.get(position);	 
			 int indexNumberMatch = 0;
			 for (int j=0;j<photoIds.size();j++)
			 {
				String tmpID = photoIds.get(j);
			
				if (tmpID.equalsIgnoreCase(IdToSearch)) 
				{
					indexNumberMatch = j;
				}
			 }
			String photoId = photoIds.get(indexNumberMatch);
			String photoNameFromID = FLICKR_PREFIX + photoId + ".jpg";
			// Until a thumbnail is cached, the row uses the placeholder "noIcon.png".
			if (!BT_fileManager.doesCachedFileExist(photoNameFromID))
			{
				photoNameFromID = "noIcon.png";
			}
			String titleText = photoNames.get(indexNumberMatch);
			
			// "none" hides the indicator, "details" shows the details chevron, and any other value
			// shows the arrow.
			String rowAccessoryType = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "rowAccessoryType", "none");
			
			// The chevron drawables are loaded only when a new row is inflated. They are adapter
			// fields, so recycled rows reuse them.
			if (rowView == null)
			{
				chevron_detailsDrawable = BT_fileManager.getDrawableByName("bt_chevron_details.png"); 
				chevron_arrowDrawable = BT_fileManager.getDrawableByName("bt_chevron_arrow.png"); 
				// inflate the row layout
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.cr_flickr_cell, parent, false);
			}

			titleView = (TextView)rowView.findViewById(R.id.titleView); titleView.setTextSize(listTitleFontSize);
			indicatorView = (ImageView)rowView.findViewById(R.id.indicatorView);
			iconView = (ImageView)rowView.findViewById(R.id.iconView);
		
			// Tags the row with its photo id.
			rowView.setTag(photoId);
			if (listTitleFontColor.length() > 0) {	titleView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));	}
			if (listTitleFontSize > 0) {	titleView.setTextSize(listTitleFontSize);	}
			
			titleView.setText(titleText);
			
			if (rowAccessoryType.equalsIgnoreCase("none"))
			{
				indicatorView.setVisibility(View.GONE);
			}
			else
			{
				indicatorView.setVisibility(View.VISIBLE);
				if (rowAccessoryType.equalsIgnoreCase("details"))
				{
					indicatorView.setImageDrawable(chevron_detailsDrawable);
				}
				else
				{
					indicatorView.setImageDrawable(chevron_arrowDrawable);
				}
			}
			
			// if there is no title for this item, don't show the cell's arrow icon
			if (titleText.length() < 1)
			{
				indicatorView.setVisibility(View.GONE);
			}
			else if (!rowAccessoryType.equalsIgnoreCase("none"))
			{
				indicatorView.setVisibility(View.VISIBLE);
			}
			
			Drawable icon = null;
			
			// photoNameFromID is either a cached thumbnail name or "noIcon.png". This check picks
			// the cache for the first and a drawable looked up by name for the second.
			if (BT_fileManager.doesCachedFileExist(photoNameFromID))
			{
				// the icon exists in the cache. get it and apply it.
				icon = BT_fileManager.getDrawableFromCache(photoNameFromID);
			}
			else
			{
				// the icon is not in the cache. get it by name instead.
				icon = BT_fileManager.getDrawableByName(photoNameFromID);
			
			}
			if (iconView != null)
			{
				iconView.setImageDrawable(icon);
			}
			
			return rowView;
		 	}
   	}
  
	/**
	 * The string passed in is not read. Every path into this method ends in a Flickr request, on a
	 * worker thread.
	 */
	public void parseScreenData(String theJSONString)
	{
		// Setting didLoadData before the thread starts keeps onStart from loading again. Each call
		// appends to the photo lists; it does not clear them.
		BT_debugger.showIt(fragmentName + ":parseScreenData");
		didLoadData = true;
		// the Flickr request waits for its answer, so it runs off the UI thread
		new Thread(new Runnable()
		{
			public void run()
			{
				loadFlickrPhotos();
			}
		}).start();

	}
	
	/**
	 * Shows progress before downloading. The handler hides it once the worker reports back.
	 */
	public void refreshScreenData()
	{
		BT_debugger.showIt(fragmentName + ":refreshScreenData");
		showProgress(null, null);
		
		if (dataURL.length() > 1)
		{
			downloadScreenDataWorker = new DownloadScreenDataWorker();
			downloadScreenDataWorker.setDownloadURL(dataURL);
			downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
			downloadScreenDataWorker.setThreadRunning(true);
			downloadScreenDataWorker.start();
		}
		else
		{
			BT_debugger.showIt(fragmentName + ":refreshScreenData NO DATA URL for this screen? Not downloading.");
		}
	}
	
	/**
	 * Kept so onStop can stop the worker and wait for it.
	 */
	private DownloadScreenDataWorker downloadScreenDataWorker = null;
	
	/**
	 * Its saveAsFileName field shadows the fragment's field of the same name.
	 */
	public class DownloadScreenDataWorker extends Thread
	{
		boolean threadRunning = false;
		String downloadURL = "";
		String saveAsFileName = "";
		
		void setThreadRunning(boolean bolRunning)
		{
			threadRunning = bolRunning;
		}
		void setDownloadURL(String theURL)
		{
			downloadURL = theURL;
		}
		void setSaveAsFileName(String theFileName)
		{
			saveAsFileName = theFileName;
		}
		/**
		 * Records this screen as the app's current one, then downloads from the fragment's dataURL
		 * with variables merged in by mergeBTVariablesInString.
		 */
		public void run()
		{
			community2go_appDelegate.rootApp.setCurrentScreenData(screenData);
			
			String useURL = BT_strings.mergeBTVariablesInString(dataURL);
			BT_debugger.showIt(fragmentName + ": downloading screen data from " + useURL);
    	
	    	BT_downloader objDownloader = new BT_downloader(useURL);
	    	objDownloader.setSaveAsFileName(saveAsFileName);
	    	// JSONData is written here, before the message is sent, so the handler reads the
	    	// finished value.
	    	JSONData = objDownloader.downloadTextData();
	    	setThreadRunning(false);
	    	downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
		}
	}

/**
 * Uses natural String order, which is case-sensitive: "B" sorts before "a" and "10" before "9".
 */
class compareBTitems implements Comparator<String>
	{
	 public int compare(String item1, String item2)
	   {
	      return item1.compareTo(item2);
	   }  
	}


/**
 * The result is held in the static bm, which every instance shares. If an IOException occurs, bm
 * and the result are null.
 */
public static Bitmap loadBitmap(String URL, BitmapFactory.Options options)
{
    // A null stream, from a failed or non-200 connection, makes decodeStream return null.
    try {
            InputStream in = OpenHttpConnection(URL);
            bm= BitmapFactory.decodeStream(in, null, options);
            if (in != null)
            {
                in.close();
            }
    }catch (IOException e1) { bm = null; }
    return bm;

}
// returns null if the connection fails or the response is not 200
private static InputStream OpenHttpConnection(String strURL)throws IOException
{
    InputStream inputStream = null;
    // Text such as "nil" is not a valid URL, so new URL throws MalformedURLException here. That
    // exception is an IOException, and loadBitmap's catch turns it into a null bitmap.
    URL url = new URL(strURL);
    
    // openConnection does not connect yet. For a non-HTTP URL the cast below throws, the catch
    // swallows it, and the method returns null.
    URLConnection conn = url.openConnection();
   

    try{
        HttpURLConnection httpConn = (HttpURLConnection) conn;
        httpConn.setRequestMethod("GET");
        httpConn.connect();
        // Only a 200 response yields a stream; every other code leaves inputStream null.
        if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) 
        {
            inputStream = httpConn.getInputStream();
        }
    }
    catch (Exception ex){}
    return inputStream;

}
	
}
