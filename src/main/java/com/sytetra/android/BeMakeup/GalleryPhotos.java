/*
 * Shows the photos found in AppMain.saveFolder as a grid of thumbnails and lets the user view,
 * delete or share each one. onCreate sizes the cells, wires the listeners and starts
 * loadGalleryPhotos. Its background task fills the static photoFiles list, and GalleryAdapter is
 * attached afterwards on the UI thread. The adapter, the click handlers and the delete dialog all
 * index that same static list by grid position, so the list and the grid must change together, as
 * the delete path does with notifyDataSetChanged. The static instance field is the Context for
 * dialogs, loader callbacks and FbMgr.
 */
package com.sytetra.android.BeMakeup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.makeupeditor.makeup.R;
import com.sytetra.android.BeMakeup.cloud.FbMgr;
import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.PicFile;
import com.sytetra.android.BeMakeup.libapi.SysHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryPhotos extends Activity
{
	public static String TAG = "GalleryPhotos";
	/**
	 * Set in onCreate; listeners and dialogs use it as their Context, so it refers to the most
	 * recently created gallery.
	 */
	public static GalleryPhotos instance = null;
	/**
	 * Shared static list of photos: the load task replaces it wholesale and everything else reads
	 * it by position, so a grid position is an index into it.
	 */
	public static List<PicFile> photoFiles = new ArrayList<PicFile>();
	private ProgressDialog progressDialog = null;
	private Dialog dialog = null;
	public GridView gridView;
	public GalleryAdapter adapter = null;
	public int thumbWidth, thumbHeight;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_photos);

		instance = this;
		
		// Three columns share the screen width minus 60 dp of spacing, and each cell is 3:4; with
		// a screenWidth of 1080 and dp2Px(60) returning 180, each cell is 300 by 400.
		thumbWidth = (AppMain.screenWidth - AppUtil.dp2Px(60)) / 3;
		thumbHeight = thumbWidth * 4 / 3;
		// Hands this Activity to FbMgr, which the Facebook entry in showPhotoMenu later calls.
		FbMgr.setContext(instance);
		
		initLayout();
		// initLayout runs first so that gridView exists when the load task's onPostExecute sets
		// the adapter.
		loadGalleryPhotos();
	}

	private void initLayout()
	{
		Log.d(TAG, "## initLayout... ");

		// Both the back area and the close button only finish the Activity.
		ViewGroup vBack = (ViewGroup) findViewById(R.id.vBack);
		vBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		Button btClose = (Button) findViewById(R.id.btClose);
		btClose.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
						
		gridView = (GridView) findViewById(R.id.gridGallery);
		gridView.setFastScrollEnabled(true);
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id)
			{
				// A position past the end of photoFiles, or any failure while opening the viewer,
				// is swallowed here, so the tap does not crash the gallery.
				try
				{
					String photoPath = photoFiles.get(position).getPath();
					openViewer(position, photoPath);
				}
				catch (Exception exp)
				{
				}
			}
		});
		// Returning true consumes the long press so that the normal item click does not also fire.
		gridView.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id)
			{
				showPhotoMenu(v, position);
				return true;
			}
		});
	}

	// Open full screen image viewer
	public void openViewer(int position, String photoPath)
	{
		try
		{
			// The position goes out as a String extra, not an int, so the receiver has to read it
			// back as a string.
			Intent intent = new Intent(instance, ImageViewer.class);
			intent.putExtra("Mode", "Gallery");
			intent.putExtra("Position", String.valueOf(position));
			intent.putExtra("PhotoFile", photoPath);
			startActivity(intent);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(TAG, "### onStart().....");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG, "### onPause().....");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "### onResume().....");		
		
		// Both ad calls run on every resume, including returns from ImageViewer or a share screen.
		ViewGroup vAds = (ViewGroup) findViewById(R.id.adsLayout);
		AdsMgr.showAdsBanner(instance, vAds); 
		AdsMgr.showAdsInsters(instance);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes directly and returns true, so the default key handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	
	//Load list photos from gallery
	public void loadGalleryPhotos()
	{
		Log.d(TAG, "## loadGalleryPhotos().....");

		(new AsyncTask<String, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(String... params)
			{
				return loadPhotos(params);
			}

			@Override
			protected void onPostExecute(Bitmap result)
			{
				onPhotosLoaded(result);
			}

			@Override
			protected void onPreExecute()
			{
				// Runs on the UI thread before the background work, so the progress dialog is
				// showing while the folder is scanned.
				showLoading("Loading...   ");
			}

			protected Bitmap loadPhotos(String... params)
			{
				System.gc();
				// Scans AppMain.saveFolder on the background thread and replaces the shared list
				// in a single assignment.
				photoFiles = AppUtil.getPicFiles(AppMain.saveFolder);
				return null;
			}

			protected void onPhotosLoaded(Bitmap result)
			{
				hideLoading();
				
				// A fresh adapter for the newly loaded list; it reads photoFiles directly, so no
				// data is passed in.
				adapter = new GalleryAdapter(instance);
				gridView.setAdapter(adapter);
			}
		}).execute("");
	}

	// Delete photo from MediaStore
	public void removeFromMediaStore(String fileName)
	{
		try
		{
			// On API 14 and above the file is scanned to get its MediaStore Uri, and that Uri is
			// then deleted through the ContentResolver; a null Uri skips the delete.
			if (Build.VERSION.SDK_INT >= 14)
			{
				MediaScannerConnection.scanFile(instance,
						new String[] { fileName }, null,
						new MediaScannerConnection.OnScanCompletedListener()
						{
							@Override
							public void onScanCompleted(String path, Uri uri)
							{
								if (uri != null)
								{
									instance.getContentResolver().delete(uri,
											null, null);
								}
							}
						});
			}
			else
			{
				// Older releases get a media-mounted broadcast for the file URI instead, which
				// makes the media scanner run again.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
						.parse("file://" + fileName)));
			}
		}
		catch (Exception exp)
		{
		}
	}

	/**
	 * Asks for confirmation, then deletes the photo at position; only Yes acts, and Close and
	 * Cancel both just dismiss.
	 */
	public void showDeleteDialog(final int position)
	{
		Log.d(TAG, "## showDeleteDialog().....");

		final Dialog dialog = new Dialog(instance, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		tvTitle.setText(" Delete photo?");
		TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
		tvMessage.setText("Are you sure to delete this photo ?");
		tvMessage.setGravity(Gravity.LEFT);

		Button btClose = (Button) dialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		Button btOK = (Button) dialog.findViewById(R.id.btOK);
		btOK.setVisibility(View.VISIBLE);
		btOK.setText("Yes");
		btOK.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				try
				{
					// position was captured when the menu opened, so it is read against photoFiles
					// as it stands at the moment Yes is pressed.
					String photoPath = photoFiles.get(position).getPath();
					File photo = new File(photoPath);
					// A file that stays is an error: the entry keeps its place in the grid.
					if (!photo.delete() && photo.exists())
						throw new IOException("Cannot delete " + photoPath);

					// The entry leaves the list only once the file is gone, and then the grid
					// redraws from the shorter list; removeFromMediaStore catches its own errors,
					// so the Deleted toast still shows.
					photoFiles.remove(position);
					adapter.notifyDataSetChanged();

					removeFromMediaStore(photoPath);
					Toast.makeText(instance, "Deleted", Toast.LENGTH_SHORT)
							.show();
				}
				catch (Exception exp)
				{
					Toast.makeText(instance, "Error occurred!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button btNo = (Button) dialog.findViewById(R.id.btNo);
		// This dialog uses only Yes and Cancel, so the No button of the shared app_dialog layout
		// is hidden.
		btNo.setVisibility(View.GONE);

		Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
		btCancel.setVisibility(View.VISIBLE);
		btCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	// Show photo actions menu
	protected void showPhotoMenu(View v, final int position)
	{
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.menu_share_photo);
		dialog.setCanceledOnTouchOutside(true);
		
		// The path is read once, when the menu opens, and the view and share actions all use it.
		final String photoPath = photoFiles.get(position).getPath();
		View vDelete = dialog.findViewById(R.id.vDelete);
		vDelete.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the confirmation before dismissing the menu; the file is deleted only if
				// the user then taps Yes.
				showDeleteDialog(position);
				dialog.dismiss();
			}
		});

		View vView = dialog.findViewById(R.id.vView);
		vView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openViewer(position, photoPath);
				dialog.dismiss();
			}
		});

		View vInsta = dialog.findViewById(R.id.vInsta);
		vInsta.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				SysHelper.shareToInstagram(instance, photoPath);
			}
		});
		
		View vGPlus = dialog.findViewById(R.id.vGPlus);
		vGPlus.setVisibility(View.GONE);
		
		View vFacebook = dialog.findViewById(R.id.vFacebook);
		vFacebook.setVisibility(View.VISIBLE);
		vFacebook.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				try
				{
					// A post is made only when already signed in; otherwise the user is asked to
					// log in and nothing is sent.
					if (FbMgr.isSignedIn())
					{
						FbMgr.postPhotoToWall(photoPath, "Selfie Makeup Camera");
					}
					else
					{
						Toast.makeText(instance, "Please login Facebook!",
								Toast.LENGTH_LONG).show();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		View vMore = dialog.findViewById(R.id.vMore);
		vMore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SysHelper.sharePhotoChooser(instance, photoPath);
				dialog.dismiss();
			}
		});
		
		Button btClose = (Button) dialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		// Anchors the menu window's top-left corner at the pressed cell's screen position; the
		// attributes are changed before show, so they apply when the window appears.
		LayoutParams params = dialog.getWindow().getAttributes();
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = location[0];
		params.y = location[1];

		dialog.show();
	}

	public void showLoading(String message)
	{
		// A dialog that is already showing is reused and only its message changes; otherwise a new
		// indeterminate dialog is created.
		if (progressDialog == null || !progressDialog.isShowing())
		{
			progressDialog = new ProgressDialog(GalleryPhotos.this);
			progressDialog.setIndeterminate(true);
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void hideLoading()
	{
		if (progressDialog != null)
			progressDialog.dismiss();
		// Cleared so that the next showLoading builds a new dialog.
		progressDialog = null;
	}

	/////////////////////////////////////////////////////////////////////////////////
	
	public class ViewHolder
	{
		/**
		 * Cached child views of one grid cell, kept as the cell's tag so that recycled cells skip
		 * findViewById.
		 */
		ImageView photoView;
		ImageView boxView;
		ProgressBar progressBar;
	}
	
	public class GalleryAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater inflater;
		private DisplayImageOptions displayOptions;
		/**
		 * When true, every cell shows the ivBox overlay; nothing in this file sets it.
		 */
		public boolean showOverlay = false;

		public GalleryAdapter(Context context)
		{
			this.context = context;
			this.inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Thumbnails are cached in memory only and decoded as RGB_565, which uses two bytes
			// per pixel instead of four and has no alpha.
			this.displayOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(false).bitmapConfig(Config.RGB_565).build();
		}

		@Override
		public int getCount()
		{
			return photoFiles.size();
		}

		@Override
		public Object getItem(int position)
		{
			return getPhotoPath(position);
		}

		public String getPhotoPath(int position)
		{
			return photoFiles.get(position).getPath();
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are just positions, so they shift after a delete.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// New cells are inflated at the computed thumbnail size; recycled cells reuse the
			// holder stored in their tag.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.gallery_item_shadow, null);
				convertView.setLayoutParams(new GridView.LayoutParams(thumbWidth, thumbHeight));

				holder = new ViewHolder();
				holder.photoView = (ImageView) convertView.findViewById(R.id.ivPhoto);

				holder.boxView = (ImageView) convertView.findViewById(R.id.ivBox);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.prgBar);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.photoView.setTag(position);

			if (showOverlay)
			{
				holder.boxView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.boxView.setVisibility(View.GONE);
			}

			final String photoPath = photoFiles.get(position).getPath();
			ImageLoader.getInstance().displayImage("file://" + photoPath, holder.photoView, displayOptions,
					new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener()
					{
						@Override
						public void onLoadingStarted(String imageUri, View view)
						{
							super.onLoadingStarted(imageUri, view);
							holder.progressBar.setVisibility(View.VISIBLE);
							// Clears the recycled cell's previous picture while the spinner is
							// shown.
							holder.photoView.setImageDrawable(null);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
						{
							// The spinner is hidden once the image has loaded.
							holder.progressBar.setVisibility(View.GONE);
						}
					});

			return convertView;
		}
	}
}
