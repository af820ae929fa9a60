/*
 * Shows the user's saved captures in a list that switches between two filters: saved favourites,
 * or all media from the photo, video, text and audio folders. Each filter tap restyles the two
 * filter tabs, records the choice in selectedFilter and rebuilds filesList from the files on disk,
 * then sorts it and binds a fresh adapter. A row tap looks at the capture type stored on the row's
 * share icon tag and opens the matching editor, or loads a pinboard for a favourite.
 */
package com.cyvotro.adelaide_gaol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_gaol.helpers.MyCollectionListAdapter;
import com.cyvotro.adelaide_gaol.item_models.CaptureAudioObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureFavouriteObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureObject;
import com.cyvotro.adelaide_gaol.item_models.CapturePhotoObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureTextObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureVideoObject;
import com.cyvotro.adelaide_gaol.nav_drawer.NavDrawerBaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class CollectionActivity extends NavDrawerBaseActivity implements LoadPinboardTask.LoadPinboardInterface {

	private final static String TAG = "CollectionActivity";

    RelativeLayout layoutFilterFavourite;
    RelativeLayout layoutFilterMedia;
    ListView listCollection;


    // Filters
    private final static int FILTER_FAVOURITES = 1;
    private final static int FILTER_MEDIA = 2;
    /**
     * Holds FILTER_FAVOURITES or FILTER_MEDIA once onCreate has run; any other value makes
     * updateFileList keep the previous filesList.
     */
    private int selectedFilter;

    /**
     * Rebuilt by updateFileList on every filter change; getFilesList appends to this field rather
     * than making its own list, so it must be reset before the first folder is read.
     */
    ArrayList<CaptureObject> filesList;
    
    ApplicationGlobals appglobals;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);
		
		super.onCreateDrawer();


        appglobals = (ApplicationGlobals) getApplication();

        // A null siteBeaconList sends the user back to the splash screen, which also finishes this
        // activity.
        if (appglobals.siteBeaconList == null) {
            redirectToSplash();
        }
		
		listCollection = (ListView) findViewById(R.id.listCollection);
		
		layoutFilterFavourite = (RelativeLayout) findViewById(R.id.layoutFilterFavourite);
		layoutFilterMedia = (RelativeLayout) findViewById(R.id.layoutFilterMedia);

        // Selecting favourites here also gives selectedFilter and filesList their first values, so
        // the first list shown is the favourites list.
        filterFavourites(layoutFilterFavourite);
			
	}
	
	/**
	 * Click handler for the back image: closes this screen and slides it out to the right while
	 * the screen underneath stays still.
	 */
	public void itemSelected(View v){
		switch(v.getId()) {
			case R.id.imageBack:
				finish();
		    	overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
		  		break;
		}
	}
	
	/**
	 * Highlights the media tab, darkens the favourites tab and reloads the list; filterFavourites
	 * below does the mirror image.
	 */
	public void filterMedia(View v){
		
		layoutFilterFavourite.setBackgroundResource(R.color.black_333333);
		layoutFilterMedia.setBackgroundResource(R.color.collection_filter_background);
		selectedFilter = FILTER_MEDIA;
		updateFileList();
	}
	
	public void filterFavourites(View v){
		
		layoutFilterMedia.setBackgroundResource(R.color.black_333333);
		layoutFilterFavourite.setBackgroundResource(R.color.collection_filter_background);
		selectedFilter = FILTER_FAVOURITES;
		updateFileList();
	}

	
	/**
	 * Fetch all Capture objects from their respective folders
	 */
	private ArrayList<CaptureObject> getFilesList(String captureType) {


		File file = appglobals.getPublicDataFolder(captureType);
		// listFiles returns null when the folder can't be listed, which the next check treats the
		// same as an empty folder.
		File[] listFile = file.listFiles();
		if(listFile != null && listFile.length > 0) {
			for(File f : listFile) {
				// Subfolders are skipped. Each plain file becomes one capture object, with its
				// class chosen by an exact match on the folder path, so a path not in this chain
				// adds nothing.
				if(!f.isDirectory()) {
		        	if(captureType.contentEquals("/Capture/Photo/"))
						filesList.add(new CapturePhotoObject(this, f));
					else if (captureType.contentEquals("/Capture/Video/"))
						filesList.add(new CaptureVideoObject(this, f));
					else if (captureType.contentEquals("/Capture/Text/"))
						filesList.add(new CaptureTextObject(this, f));
					else if (captureType.contentEquals("/Capture/Audio/"))
						filesList.add(new CaptureAudioObject(this, f));
					else if (captureType.contentEquals("/Capture/Favourites/"))
                    {
                        // The favourite is rebuilt from its file by restoreFavouriteObject, and
                        // the object that call returns, not the empty one made here, is what gets
                        // added.
                        CaptureFavouriteObject restoredObject = new CaptureFavouriteObject();
                        restoredObject = restoredObject.restoreFavouriteObject(this, f);
						filesList.add(restoredObject);
                    }
				}
			}
		}
		
		// Returns the shared list with this folder's entries appended; the callers rely only on
		// that side effect.
		return filesList;
	}
	
	public void updateFileList() {
		// Get list of files stored on the device
		switch (selectedFilter) {
			case FILTER_FAVOURITES:
				filesList = new ArrayList<>();
                getFilesList("/Capture/Favourites/");
	            break;	
	        // Media mode merges the four folders into one list in this order; the sort further
	        // down then reorders them.
	        case FILTER_MEDIA:
				filesList = new ArrayList<>();

	        	getFilesList("/Capture/Photo/");						// Load captured photos
				getFilesList("/Capture/Video/");						// Load captured videos
				getFilesList("/Capture/Text/");							// Load captured text files
				getFilesList("/Capture/Audio/");						// Load captured audio

	        	break;
	        default:	
	        	break;
		}		
		
		// An empty result hides the list and leaves its old adapter and click listener in place.
		if (filesList.isEmpty()) {
			listCollection.setVisibility(View.GONE);
		} else {
			listCollection.setVisibility(View.VISIBLE);
				
		    // Sort list items
			Collections.sort(filesList);
			
			// Add local files into list
			MyCollectionListAdapter adapter = new MyCollectionListAdapter(this, filesList);
			listCollection.setAdapter(adapter);
			
			// Open capture object when list item is clicked 
			listCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position,
		                long id) {
		        	// All holders are cleared first so that, when an edit method runs, only the
		        	// holder for the tapped row is set.
		        	capturePhotoObjectHolder = null;
		        	captureVideoObjectHolder = null;
		        	captureTextObjectHolder = null;
		        	captureAudioObjectHolder = null;
                    captureFavouriteObject = null;


		            // The row's capture object is read from the tag on its imageShare view, and
		            // the first type that matches decides the action.
		            if (view.findViewById(R.id.imageShare).getTag() instanceof CapturePhotoObject) {
		            	
		    			capturePhotoObjectHolder = (CapturePhotoObject)view.findViewById(R.id.imageShare).getTag();
		    			editCapturedPhoto();
		            } else if (view.findViewById(R.id.imageShare).getTag() instanceof CaptureVideoObject) {

		    			captureVideoObjectHolder = (CaptureVideoObject)view.findViewById(R.id.imageShare).getTag();
		    			editCapturedVideo();
		            } else if (view.findViewById(R.id.imageShare).getTag() instanceof CaptureTextObject) {
		            	
		    			captureTextObjectHolder = (CaptureTextObject)view.findViewById(R.id.imageShare).getTag();
		    			editTextItem();
		            } else if (view.findViewById(R.id.imageShare).getTag() instanceof CaptureAudioObject) {
		            	
		    			captureAudioObjectHolder = (CaptureAudioObject)view.findViewById(R.id.imageShare).getTag();
		    			editAudioItem();
		            } else if (view.findViewById(R.id.imageShare).getTag() instanceof CaptureFavouriteObject) {

                        // Open individual location pinboard
                        captureFavouriteObject = (CaptureFavouriteObject)view.findViewById(R.id.imageShare).getTag();

                        // A location favourite opens the map topic pinboard for its parent topic.
                        // Otherwise a favourite with a beacon loads that beacon's pinboard, and
                        // any other favourite loads the collection topic pinboard for its parent
                        // topic.
                        if(captureFavouriteObject.isLocationId()){
                            appglobals.selectedTopicID = captureFavouriteObject.getParentTopicId();
                            loadPinboard("map_topic", null);
                        } else if(captureFavouriteObject.getMyBeacon() != null)
                            loadPinboard("collection_beacon", captureFavouriteObject.getMyBeacon());
                        else{
                            appglobals.selectedTopicID = captureFavouriteObject.getParentTopicId();
                            loadPinboard("collection_topic", null);

                        }



		            }		            		            
		        }
			});
		}	
	}


    /**
     * Redirect user to splash screen
     */
    private void redirectToSplash(){

        // Starts the splash screen and finishes this activity so that Back doesn't return here.
        Intent i = new Intent(this, VideoSplashActivity.class);
        startActivity(i);
        finish();
    }

}
