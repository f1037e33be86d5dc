/*
 * Runs the capture screen: a live camera preview rendered through TexImage on a GLSurfaceView, a
 * bar of beauty lookup filters, and capture by button or volume key. onResume opens the camera
 * through CameraHelper and onPause releases it, so the camera is held only while the activity is
 * in front. A capture hands JPEG bytes to processCameraImage, which saves a rotated PNG under the
 * app's files directory on a background thread and then opens MakeupEditor with that path. A
 * successful gallery pick opens MakeupEditor with the chosen URI instead, and both paths finish
 * this activity.
 */
package com.sytetra.android.BeMakeup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeupeditor.makeup.R;
import com.texfilter.TexFilter;
import com.texfilter.TexImage;
import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraMain extends Activity {

	public final String TAG = "CameraMain";
	/**
	 * Set in onCreate and used as the context for views, dialogs, intents and scanMedia; it holds
	 * the most recently created activity.
	 */
	public static CameraMain instance = null;
	
	private CameraHelper cameraHelper;
	
	/**
	 * A fixed path inside the app files directory; each capture overwrites it, and the path is
	 * passed to MakeupEditor.
	 */
	private String saveFile = null;
	
	// camera preview
	private ViewGroup cameraLayout;
	private GLSurfaceView glView;
	private TexImage texImage;

	private ViewGroup filterBar; 		// filter bar at the bottom of the screen
	private TextView messageView;
	
	private int selectedFilterIndex = -1;
	/**
	 * bitmaps and filterNames are filled in parallel by loadFilters, so position i in each list
	 * and the i-th icon describe the same filter.
	 */
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private List<String> filterNames = new ArrayList<String>();
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_main);

		// Assigned before initViews because the views, the helper and the listeners created there
		// use it as their context.
		instance = this;

		TexHelper.getInstance();
		// Lookup filters depend on this setup being done first; cleanUp in onDestroy ends it.
		TexHelper.init(this, "texfilter_insta");

		saveFile = getFilesDir().getAbsolutePath() + "/SefieCam";
		
		AppUtil.changeAppBrightness(instance, 0.6f);
		initViews();
	}

	public void initViews() {
		filterBar = (ViewGroup)findViewById(R.id.vFilterBar);
		messageView = (TextView)findViewById(R.id.tvMessage);
		
		ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		texImage = new TexImage(instance);
		glView = new GLSurfaceView(instance);
		texImage.setGLSurfaceView(glView);
		cameraLayout = (ViewGroup)findViewById(R.id.cameraLayout);
		// The GL view fills the camera layout, and the helper created next receives texImage so
		// camera frames are drawn on this surface.
		cameraLayout.addView(glView, fillParams);
		
		cameraHelper = new CameraHelper(instance, texImage);
		
		ImageButton btSwitch = (ImageButton) findViewById(R.id.btSwitch);
		btSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraHelper.switchCamera();
			}
		});
		
		ImageButton btCamInfo = (ImageButton) findViewById(R.id.btCamInfo);
		btCamInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		ImageButton btLoadImage = (ImageButton) findViewById(R.id.btGallery);
		btLoadImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGallery(REQUEST_PICK_IMAGE);
			}
		});
		
		final ImageButton btCamFilter = (ImageButton) findViewById(R.id.btCamFilter);
		btCamFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onKeyDown reads the same visibility state and hides the bar on Back before it
				// ever finishes the activity.
				if(filterBar.getVisibility() == View.GONE) {
					filterBar.setVisibility(View.VISIBLE);
					AnimLib.flyIn(filterBar, 500, AnimLib.Direction.BOTTOM);
					btCamFilter.setBackgroundResource(R.drawable.icon_selected);
				} else {
					filterBar.setVisibility(View.GONE);
					AnimLib.flyOut(filterBar, 500, AnimLib.Direction.BOTTOM);
					btCamFilter.setBackgroundResource(R.drawable.btn_item_state);
				}
			}
		});
		
		ImageButton btCapture = (ImageButton) findViewById(R.id.btCapture);
		btCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});

		loadFilters();
	}

	/**
	 * Fills filterNames, bitmaps and the filter bar from the beauty filter icons; entry 0 is the
	 * original picture. Labels are parsed as the editor does, e.g. "03-Gold.png" gives "Gold".
	 */
	private void loadFilters() {
		List<String> names = new ArrayList<String>();
		ResMgr.getFolderFiles("texfilter_beauty_ics", names);
		for (int i = 0; i < names.size(); i++) {
			String path = names.get(i);
			String label = path.substring(path.lastIndexOf('/') + 1);
			int pos = label.lastIndexOf('.');
			if (pos > 0) {
				label = label.substring(0, pos);
			}
			if (label.length() > 2 && label.charAt(2) == '-') {
				label = label.substring(3);
			}
			filterNames.add(label);
			bitmaps.add(ResMgr.getBitmapPath(path, 1));

			// Copied to a final local so each icon's listener keeps its own index.
			final int index = i;
			ImageView icon = new ImageView(instance);
			icon.setImageBitmap(bitmaps.get(i));
			icon.setContentDescription(label);
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFilter(index);
				}
			});
			filterBar.addView(icon);
		}
	}

	public void openGallery(int requestCode) {
		try {
			// API 19 and later use the document picker limited to openable images; older versions
			// pick from the MediaStore image collection.
			if (Build.VERSION.SDK_INT >= 19) {
				Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
				pickIntent.setType("image/*");
				startActivityForResult(pickIntent, requestCode);
			} else {
				Intent pickIntent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pickIntent, requestCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void takePhoto() {
		try {
			// camera is null after onPause has released it, and the resulting exception is caught
			// and printed. The third callback receives the JPEG data.
			cameraHelper.camera.takePicture(
					new Camera.ShutterCallback() {
						@Override
						public void onShutter() {
							// do nothing
						}
					}, 
					null, // no raw-picture callback
					new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] bytes, Camera camera) {
							// Facing is read at capture time, so a camera switch just before the
							// shot still selects the matching rotation and mirror.
							boolean isFrontCamera = cameraHelper.isFrontFacing();
							processCameraImage(saveFile, bytes, isFrontCamera);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void recycleBitmaps() {
		try {
			for (int i = 0; i < bitmaps.size(); i++) {
				bitmaps.get(i).recycle();
			}
			// Both lists are cleared together to keep their indices aligned.
			bitmaps.clear();
			filterNames.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int REQUEST_PICK_IMAGE = 3001;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "# onActivityResult");

		// A cancelled pick leaves this screen open; a picked image's URI goes to the editor in
		// CAM_MAKEUP mode and this activity finishes.
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
			Uri imageUri = data.getData();
			Intent intent = new Intent(instance, MakeupEditor.class);
			intent.putExtra("Mode", "CAM_MAKEUP");
			intent.setData(imageUri);
			startActivity(intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bypass = true;
		try {
			int action = event.getAction();
			switch (event.getKeyCode()) {
			// Either volume key captures on key down only, and both down and up events are
			// consumed, so one press takes one photo and does not change the volume.
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_DOWN) {
					takePhoto();
				}
				return bypass;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN) {
					takePhoto();
				}
				return bypass;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		cameraHelper.releaseCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraHelper.setUpCamera();
		AdsMgr.showAdsInsters(instance);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycleBitmaps();
		TexHelper.cleanUp();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bypass = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open filter bar; only a Back press with the bar hidden finishes
			// the activity.
			if (filterBar.getVisibility() == View.VISIBLE) {
				filterBar.setVisibility(View.GONE);
				AnimLib.flyOut(filterBar, 500, AnimLib.Direction.BOTTOM);
				ImageButton btCamFilter = (ImageButton) findViewById(R.id.btCamFilter);
				btCamFilter.setBackgroundResource(R.drawable.btn_item_state);
				
			} else {
				finish();
			}
		} else {
			bypass = super.onKeyDown(keyCode, event);
		}
		return bypass;
	}
	
	
	private TexFilter getLookupFilter(String file) {
		// Icons come from the texfilter_beauty_ics folder but filters load from texfilter_beauty
		// by label, e.g. label Gold maps to texfilter_beauty/Gold.png.
		String fileName = String.format("%s/%s.png", "texfilter_beauty", file);
		TexFilter filter = TexHelper.getLookupFilter(fileName);
		return filter;
	}

	private void showFilter(int index) {
		messageView.setText(filterNames.get(index));
		AnimLib.fadeOut(messageView, 2000);
		
		// index=0은 원화상
		if (index == 0) {
			texImage.setFilter(new TexFilter());
		}
		else {
			TexFilter filter = getLookupFilter(filterNames.get(index));
			// A null filter leaves the current filter on the preview.
			if (filter != null) {
				texImage.setFilter(filter);
			}
		}
	}

	private void scanMedia(final String path, final boolean updateDB) {
		// The scan runs on the UI thread via the static instance; with updateDB the image is
		// inserted into MediaStore only when no content URI already exists for the file.
		CameraMain.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					MediaScannerConnection.scanFile(
							getApplicationContext(), // context
							new String[] {path}, 	 // fileNames
							null,                    // mimeTypes
							null 					 // callback
							);

					if (updateDB) {
						File file = new File(path);
						boolean exists = BitmapHelper.isExistContentUri(instance, file);
						if (!exists) {
							MediaStore.Images.Media.insertImage(getContentResolver(), path, "", "");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public boolean saveCameraImage(String saveFile, byte[] bytes, boolean isFrontCamera) {
		boolean retVal = false;

		try {
			// Limits of 1200 by 1500 are passed to the decoder, and the decoded bitmap is recycled
			// once its rotated copy exists.
			int maxWidth = 1200;
			int maxHeight = 1500;
			Bitmap bitmap = BitmapHelper.decodeBitmapFromData(bytes, maxWidth, maxHeight);

			Matrix matrix = new Matrix();
			// Back frames are rotated 90 degrees and front frames -90, then front frames are
			// flipped horizontally; the angle is fixed and does not use the display rotation.
			if (isFrontCamera) {
				matrix.postRotate(-90);
			} else {
				matrix.postRotate(90);
			}

			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			if (isFrontCamera) {
				BitmapHelper.flipH(rotatedBitmap);
			}

			BitmapHelper.saveBitmapPNG(rotatedBitmap, saveFile);
			rotatedBitmap.recycle();

			System.gc();

			retVal = true;
		} catch (Exception e) {
			// Any failure, including a null decode result that makes getWidth throw, returns false
			// so the caller shows an error toast instead of opening the editor.
			retVal = false;
			e.printStackTrace();
		}

		return retVal;
	}
	

	public void processCameraImage(final String saveFile, final byte[] bytes, final boolean isFrontCamera) {
		Log.d(TAG, "# procSaveCameraImage...");

		// onPreExecute and onPostExecute run on the UI thread around the background save, so the
		// progress dialog is shown and dismissed there.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgress("Loading...  ");
			}

			@Override
			protected Boolean doInBackground(Void... args) {
				Boolean retVal = saveCameraImage(saveFile, bytes, isFrontCamera);
				return retVal;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				showResult(result);
			}

			// Called from onPostExecute; the activity finishes whether or not the save succeeded.
			protected void showResult(Boolean result) {
				super.onPostExecute(result);
				dismissProgress();

				if (result) {
					Intent intent = new Intent(instance, MakeupEditor.class);
					intent.putExtra("Mode", "INTERNAL");
					intent.putExtra("PhotoFile", saveFile);
					startActivity(intent);
				} else {
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
				}

				finish();
			}
	    }.execute();
	}


	private ProgressDialog progressDialog = null;
	private Dialog dialog = null;

	public void showProgress(String message) {
		// A dialog that is still showing is reused with the new message; otherwise a fresh
		// indeterminate one is created.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Cleared so the next showProgress creates a new dialog.
		progressDialog = null;
	}
	
}
