/*
 * Runs the photo makeup screen. It loads a photo from the intent, a file path or the image picker,
 * hands it to native code and finds face landmarks. The user can then apply preset looks, makeup
 * layers, beauty tools and decorations, and save or share the result. Each main-bar button calls
 * openEditor with a numeric mode; that mode's tool bar gets its item strip from a background
 * loader and fillItemBar, and closeEditor returns to the main bars. The shared items list, the
 * landmarks array and the editor view's photo bitmap are read and rewritten by many steps, so a
 * photo must be loaded and faces detected before editors or thumbnails use them.
 */
package com.sytetra.android.BeMakeup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.makeupeditor.makeup.R;
import com.sytetra.android.BeMakeup.cloud.FbMgr;
import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.AppShare;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.ResMgr;
import com.sytetra.android.BeMakeup.libapi.SysHelper;
import com.sytetra.android.BeMakeup.libapi.UriToUrl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MakeupEditor extends Activity{
	
    /**
     * Points to the most recently created editor. The static showTipsDialog and many listeners and
     * dialogs use it as their context.
     */
    public static MakeupEditor instance = null;
    /**
     * When true, a successful detection paints landmark numbers, eye outlines and the face box
     * straight into the photo bitmap.
     */
    public static boolean landmarkMode = false;
    /**
     * Static, so it keeps its value across editor screens in the same process. While true,
     * loadLooks highlights the second look, applies look index 1 and then clears the flag. Photos
     * opened in EXTERNAL mode and non-gold installs turn it off.
     */
    public static boolean naturalDefault = true;
	/**
	 * Chooses what the sign-in callback in onResume does. True shares the app message, false posts
	 * the saved photo with comment. The save panel's button sets it to false and the unlock dialog
	 * sets it to true before signing in.
	 */
	private boolean fbSharePending = true;
    /**
     * Text posted with the saved photo. It is read from the save panel's comment box, or falls
     * back to the app share string when the box is empty.
     */
    private String comment = "";
    
	/**
	 * Full path of the last save, built from AppMain.saveFolder plus savedFileName. It is null
	 * until the first save, and the share buttons and the photo post read it.
	 */
	public String savedPath = null;
	/**
	 * Generated on the first save and then reused, so later saves during the same screen write to
	 * the same file name.
	 */
	public String savedFileName = null;
    private MEditorView editorView = null;
	/**
	 * Items in the tool editor's strip. Each loader recycles the old bitmaps and clears this list
	 * before refilling it, and closeEditor does the same, so the list owns those bitmaps.
	 */
	private List<MakeupItem> items= new ArrayList<MakeupItem>();
    private ViewGroup itemsBox;
    
    /**
     * Its tag is looksBar while the looks strip is shown and null while it is hidden. The makeup
     * tab reads the tag to decide whether to bring the strip back.
     */
    private ViewGroup looksButton;
    /**
     * Stays null until loadLooks finishes the first time. The looks button treats null as looks
     * never loaded.
     */
    private ViewGroup looksBar = null;
    /**
     * Lock overlays created for locked looks. clearLockIcons removes their lock background once
     * the feature is unlocked.
     */
    private List<ImageView> lockIcons = new ArrayList<ImageView>();
	/**
	 * Round face thumbnail for the saved dialog. buildFaceThumb creates it once and redraws it on
	 * every save.
	 */
	private Bitmap cardBitmap = null;
	private boolean ready = true;
	private Button keyPointButton;
	private Button detailsButton;
	
	public ViewGroup photoLayout;
	public ViewGroup mainLayout;
	public ViewGroup editLayout;
	public ViewGroup saveLayout;
	
	private ViewGroup topBar;
	private ViewGroup mainBar;
	private ViewGroup makeupBar;
	private ViewGroup beautyBar;
	private ViewGroup decorBar;
	private ViewGroup etTopBar;
	private ViewGroup itemsBar;
		
	private ViewGroup botFuncBar;
	private ViewGroup botLipsBar;
	private ViewGroup botBlushBar;
	private ViewGroup botBrowBar;
	private ViewGroup botEyeBar;
	private ViewGroup botHairBar;
	private ViewGroup botJewelBar;
	
	private TextView etTitleText;
	private TextView etLabelText;
	private TextView valueText;
	private TextView messageText;
	private VSeekBar mainSeekBar;
	private SeekBar funcSeekBar;
	private ImageButton helpButton;
	private ImageButton switchButton;
		
	private ImageButton extraButton;
	private ImageButton extraButton2;
	
    /**
     * Tab and tint colors: accent marks the selected tab or active looks button, gray and white
     * mark unselected states, and light gray marks an extra button in its off state.
     */
    private final int accentColor = Color.rgb(241,41,115);
    private final int grayColor = Color.rgb(113,113,113);
    private final int whiteColor = Color.rgb(251,251,251);
    private final int lightGrayColor = Color.rgb(145,145,145);
    
	/**
	 * Filled by native face detection. Slots 0 to 135 hold 68 points as x,y pairs, with point n at
	 * [2n] and [2n+1]. Slots 136 to 139 hold the face box as left, top, right, bottom.
	 */
	public float[] landmarks = new float[140];
    /**
     * Numeric mode of the open tool editor, or -1 when none is open. closeEditor reads it to leave
     * mode 26 out of the native end call.
     */
    public int editMode = -1;
    /**
     * Set by selections, Done and added text or stickers, and cleared by a successful save. Back
     * navigation offers to save only while it is true.
     */
    private boolean modified = false;
    /**
     * Request codes for startActivityForResult. As final ints with constant initialisers they are
     * constant variables, which lets onActivityResult use them as case labels.
     */
    public final int reqPick = 5001;
    public final int reqAsset = 5002;
    public final int reqText = 5003;
    public final int reqExtra = 5004;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.makeup_editor);
        // Set before initViews, because the views, listeners and dialogs created there use
        // instance as their context.
        instance = this;
        
        // Any exception during setup is only printed, so the screen stays open without a photo.
        try {
			initViews();
        	// The texture helper is created and initialised with its filter folder before any
        	// photo is loaded.
        	TexHelper.getInstance();
        	TexHelper.init(this, "texfilter_insta");
			AppUtil.changeAppBrightness(instance, 0.6f);
			 
			Intent localIntent = getIntent();	
			Bundle extras = localIntent.getExtras();
			String mode = (String) extras.get("Mode");
			String inputPhoto = (String) extras.get("PhotoFile");

			// EXTERNAL and CAM_MAKEUP both take the photo from the intent's data URI and fall back
			// to the picker when it is absent. They differ only in the tag passed to loadPhoto,
			// and only EXTERNAL turns off the default natural look.
			if(mode != null && (mode.equals("EXTERNAL"))){
				Uri photoUri = localIntent.getData();
				if(photoUri == null){
					pickImage(reqPick);
				}else {
					loadPhoto("EXTERNAL", photoUri); 
				}
			}else if(mode != null && (mode.equals("CAM_MAKEUP"))){
				Uri photoUri = localIntent.getData();
				if(photoUri == null){
					pickImage(reqPick);
				}else {
					loadPhoto("CAMERA", photoUri); 
				}
			} else{
				// Any other mode loads the PhotoFile path, or opens the picker when no path was
				// sent.
				if(inputPhoto != null){
					loadPhoto(inputPhoto, null); 
				}else{
					pickImage(reqPick); 
				}
			}
				
  		}catch (Exception e) {
		    e.printStackTrace();
		}

    }
    
	/**
	 * Looks up the layouts, adds the editor view to photoLayout and wires the top buttons, then
	 * builds each bar. initEtBar runs after editorView exists because it gives the view its hint
	 * image.
	 */
	public void initViews() { 	
//Init Widget
		photoLayout = (ViewGroup) findViewById(R.id.photoLayout);
		mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
		editLayout = (ViewGroup) findViewById(R.id.editLayout);
		saveLayout = (ViewGroup) findViewById(R.id.saveLayout);
		
		topBar = (ViewGroup) findViewById(R.id.vTopBar);
		mainBar = (ViewGroup) findViewById(R.id.vMainBar);
		makeupBar = (ViewGroup) findViewById(R.id.vMakeupBar);
		beautyBar = (ViewGroup) findViewById(R.id.vBeautyBar);
		decorBar = (ViewGroup) findViewById(R.id.vDecorBar);
		
		// Built in code rather than inflated. The three star bitmaps feed the animation started on
		// selection.
		editorView = new MEditorView(instance);
		Bitmap[] animBms = { BitmapFactory.decodeResource(getResources(), R.drawable.star2_blue), 
				BitmapFactory.decodeResource(getResources(), R.drawable.star2_red),
				BitmapFactory.decodeResource(getResources(), R.drawable.star2_yellow)
			};
		editorView.setAnimBitmaps(animBms);
		editorView.setEtMode(0);
		// Only onPhotoSelected reacts: it shows the view's message, starts the animation with 20,
		// marks the photo modified and redraws the photo layout.
		editorView.setListener(new ZoomImageView.PhotoListener() {

			@Override
			public void onPhotoChanged() {
			}

			@Override
			public void onPhotoCleared() {
			}

			@Override
			public void onPhotoSelected(String mess) {
				showMessage(mess);
				editorView.startAnim(20);
				modified = true;
				photoLayout.invalidate();
			}
		});
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		photoLayout.addView(editorView, params);
	
//Home button
		ViewGroup backButton = (ViewGroup) findViewById(R.id.vBack);
		// Back offers to save while there are unsaved changes. Otherwise it frees the view's
		// resources and closes the screen.
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showClickAds();
				if(modified ) {
					showSaveChangeDialog();
				}else {
					editorView.releaseResources();
					finish();
				}
			}
		});

//Share button
		ImageButton shareButton = (ImageButton)findViewById(R.id.btShare);
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showClickAds();
				// Option 1 saves first and then opens the share chooser on the saved file.
				saveSharePhoto(1);
			}
		});

//Save button
		ImageButton saveButton = (ImageButton)findViewById(R.id.btSave);
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showClickAds();
				// Option 0 saves and then shows the save panel with its dialog.
				saveSharePhoto(0);
			}
		});

//Compare button
		final Button compareButton = (Button)findViewById(R.id.btCompare);
		// While the button is held, the view skips drawing and the bitmap is refreshed from native
		// mode 0. On release drawing resumes and mode 1 is refreshed. Returning true keeps the
		// gesture, so the UP event arrives here.
		compareButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 if(event.getAction() == MotionEvent.ACTION_DOWN){
			        	compareButton.setBackgroundResource(R.drawable.btn_round_on);
			        	editorView.setSkipDraw(true);
			        	refreshPhoto(0);
			        }else if(event.getAction() == MotionEvent.ACTION_UP){
			        	compareButton.setBackgroundResource(R.drawable.btn_round_off);
			        	editorView.setSkipDraw(false);
			        	refreshPhoto(1);
			        }
				return true;
			}
		});
		
//Details button		
		detailsButton = (Button)findViewById(R.id.btDetails);
		detailsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
			}
		});
		initMakeupTabs();
		initLooksBar();
		initBeautyBar();
		initDecorBar();
		initSaveBar();			
		initEtBar();
		initLipBar();
		initBlushBar();
		initBrowBar();
		initHairBar();
		initJewelBar();
	}
	
	/**
	 * Wires the tool-editor screen: title and label, the bottom sub-tab bars, the item strip, both
	 * seek bars and the tool buttons. Help, the two extra buttons and the switch send action codes
	 * 0 to 4 to the view's onToolAction.
	 */
	public void initEtBar() {
		etTopBar = (ViewGroup) findViewById(R.id.vEtTopBar);
		etTitleText = (TextView) findViewById(R.id.tvEtTitle);		
		etLabelText = (TextView) findViewById(R.id.tvEtLabel);
		
		botFuncBar = (ViewGroup) findViewById(R.id.vEtBotFunc);
		botLipsBar = (ViewGroup) findViewById(R.id.vEtBotLips);
		botBlushBar = (ViewGroup) findViewById(R.id.vEtBotBlush);
		botBrowBar = (ViewGroup) findViewById(R.id.vEtBotBrow);
		botEyeBar = (ViewGroup) findViewById(R.id.vEtBotElib);
		botHairBar = (ViewGroup) findViewById(R.id.vEtBotHair);
		botJewelBar = (ViewGroup) findViewById(R.id.vEtBotJewel);

		itemsBar = (ViewGroup) findViewById(R.id.vEtItemsBar);
		itemsBox = (ViewGroup) findViewById(R.id.vEtItemsBox);
		
		valueText = (TextView) findViewById(R.id.tvShowVal);
		messageText = (TextView) findViewById(R.id.tvShowMsg);
		
		ImageView hintView = (ImageView) findViewById(R.id.ivEtHint);
		editorView.setHintView(hintView);
		
		keyPointButton = (Button)findViewById(R.id.btKeyPoint);
		keyPointButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The tag holds the toggle state. A null tag on first use counts as OFF.
				String tag = (String)keyPointButton.getTag();
				if(tag == null || tag.equals("OFF")) {
					keyPointButton.setBackgroundResource(R.drawable.btn_round_on);
					keyPointButton.setTag("ON");
					editorView.showKeyPoints(true);
				}else {			
					keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
					keyPointButton.setTag("OFF");
					editorView.showKeyPoints(false);
				}
			}
		});
	
//Compare button
		final Button compareButton = (Button)findViewById(R.id.btEtCompare);
		// Works like the main compare button, but release refreshes from native mode 2 instead of
		// 1.
		compareButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 if(event.getAction() == MotionEvent.ACTION_DOWN){
			        	compareButton.setBackgroundResource(R.drawable.btn_round_on);
			        	editorView.setSkipDraw(true);
			        	refreshPhoto(0);
			        }else if(event.getAction() == MotionEvent.ACTION_UP){
			        	compareButton.setBackgroundResource(R.drawable.btn_round_off);
			        	editorView.setSkipDraw(false);
			        	refreshPhoto(2);
			        }
				return true;
			}
		});
		
		helpButton = (ImageButton)findViewById(R.id.btEtHelp);
		helpButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showClickAds();
				editorView.onToolAction(0);
			}
		});
		
		extraButton =(ImageButton) findViewById(R.id.btEtExtra);
		extraButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showClickAds();
				editorView.onToolAction(1);
			}
		});
		
		extraButton2 =(ImageButton) findViewById(R.id.btEtExtra2);
		extraButton2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showClickAds();
				editorView.onToolAction(2);
			}
		});
		
		// The extra buttons start with the active look's tint; setExtraButtonState changes it later.
		extraButton.setColorFilter(new LightingColorFilter(grayColor, 1)); 
		extraButton2.setColorFilter(new LightingColorFilter(grayColor, 1)); 
				
		switchButton = (ImageButton)findViewById(R.id.btEtSwitch);
		switchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showClickAds();
				// A null tag is the first state. Each tap flips the icon and the tag and sends
				// action 3 or 4 in turn.
				if(switchButton.getTag() == null) {
					switchButton.setTag("NUM2");
					switchButton.setImageResource(R.drawable.switch_num2);
					editorView.onToolAction(3);
				}else {
					switchButton.setTag(null);
					switchButton.setImageResource(R.drawable.switch_num1);
					editorView.onToolAction(4);
				}
			}
		});
		
		mainSeekBar = (VSeekBar) findViewById(R.id.sbMain);
		// The vertical main bar reports on channel 1 and the horizontal function bar on channel 2,
		// so the view can tell them apart. The value label shows only while dragging.
		mainSeekBar.setListener(new VSeekBar.Listener() {
			@Override
			public void onSeekStopped(int progress) {
				valueText.setVisibility(View.GONE);
				editorView.onSeekStopped(1, progress);
			}

			@Override
			public void onSeekChanged(int progress) {
				valueText.setText(""+progress);
				valueText.setVisibility(View.VISIBLE);
				
				editorView.onSeekChanged(1, progress);
			}
		});
		
		funcSeekBar = (SeekBar) findViewById(R.id.sbFunc);
		funcSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				valueText.setVisibility(View.GONE);
				editorView.onSeekStopped(2, progress);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags are forwarded, so progress set from code does not trigger an
				// edit.
				if(fromUser){
					valueText.setText(""+progress);
					valueText.setVisibility(View.VISIBLE);
					editorView.onSeekChanged(2, progress);
				}
			}
		});
		
//Cancel button
		ImageButton cancelButton = (ImageButton)findViewById(R.id.btEtCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showClickAds();
				// Cancel discards the current edit. Done keeps it and also marks the photo
				// modified.
				closeEditor(false);
			}
		});
		
//Done button
		ImageButton doneButton = (ImageButton)findViewById(R.id.btEtDone);
		doneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showClickAds();
				closeEditor(true);
				modified = true;
				Toast.makeText(instance, "Done", Toast.LENGTH_SHORT).show();
			}
		});
		

	}
	
	/**
	 * Links each bar to its tab icon, and each icon to its label, through view tags. A tab switch
	 * can then reset the previous tab's colors without knowing which tab it was. mainBar's tag
	 * holds the bar now shown, and the makeup bar starts selected.
	 */
	public void initMakeupTabs() {
		ImageView icon = (ImageView) findViewById(R.id.ivMbMakeup);
		TextView text = (TextView) findViewById(R.id.tvMbMakeup);
		makeupBar.setTag(icon);
		icon.setTag(text);	
		
		icon = (ImageView) findViewById(R.id.ivMbBeauty);
		text = (TextView) findViewById(R.id.tvMbBeauty);
		beautyBar.setTag(icon);
		icon.setTag(text);		
	
		icon = (ImageView) findViewById(R.id.ivMbDecor);
		text = (TextView) findViewById(R.id.tvMbDecor);
		decorBar.setTag(icon);
		icon.setTag(text);
		
//Toggle Main Bars
		findViewById(R.id.vMbMakeup).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ImageView icon;
				TextView text;
				showClickAds();
				
				// Tapping the tab that is already shown does nothing.
				ViewGroup mTag = (ViewGroup)mainBar.getTag();
				if(mTag != makeupBar){
					if(mTag != null) {
						mTag.setVisibility(View.GONE);
						
						icon = (ImageView) mTag.getTag();
						icon.setBackgroundColor(whiteColor);
						text = (TextView)icon.getTag();
						text.setTextColor(grayColor);
						
						AnimLib.flyOut(mTag, 500, AnimLib.Direction.BOTTOM);
					}
				
					// The looks strip comes back only if it was open when the user left this tab.
					if(looksButton.getTag() != null ){
						looksBar.setVisibility(View.VISIBLE);
						AnimLib.flyIn(looksBar, 500, AnimLib.Direction.BOTTOM);
					}
					
					makeupBar.setVisibility(View.VISIBLE);
					icon = (ImageView) findViewById(R.id.ivMbMakeup);
					icon.setBackgroundColor(accentColor);
					text = (TextView) findViewById(R.id.tvMbMakeup);
					text.setTextColor(accentColor);
					mainBar.setTag(makeupBar);
					
					AnimLib.flyIn(makeupBar, 500, AnimLib.Direction.BOTTOM);
				}	
			}	
		});	
		
		makeupBar.setVisibility(View.VISIBLE);
		icon = (ImageView) findViewById(R.id.ivMbMakeup);
		icon.setBackgroundColor(accentColor);
		text = (TextView) findViewById(R.id.tvMbMakeup);
		text.setTextColor(accentColor);
		mainBar.setTag(makeupBar);
		
		findViewById(R.id.vMbBeauty).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ImageView icon;
				TextView text;
				showClickAds();
				
				ViewGroup mTag = (ViewGroup) mainBar.getTag();
				if(mTag != beautyBar) {
					if(mTag != null) {
						mTag.setVisibility(View.GONE);
						
						icon = (ImageView) mTag.getTag();
						icon.setBackgroundColor(whiteColor);
						text = (TextView)icon.getTag();
						text.setTextColor(grayColor);
						
						AnimLib.flyOut(mTag, 500, AnimLib.Direction.BOTTOM);
					}
					
					// The looks strip belongs to the makeup tab, so it is hidden when the beauty
					// tab opens.
					if(looksBar != null && looksBar.getVisibility() == View.VISIBLE) {
						looksBar.setVisibility(View.GONE);
						AnimLib.flyOut(looksBar, 500, AnimLib.Direction.BOTTOM);
					}
					
					beautyBar.setVisibility(View.VISIBLE);
					icon = (ImageView) findViewById(R.id.ivMbBeauty);
					icon.setBackgroundColor(accentColor);
					text = (TextView) findViewById(R.id.tvMbBeauty);
					text.setTextColor(accentColor);
					mainBar.setTag(beautyBar);
			
					AnimLib.flyIn(beautyBar, 500, AnimLib.Direction.BOTTOM);
				}
			}
		});		
				
		findViewById(R.id.vMbDecor).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ImageView icon;
				TextView text;
				showClickAds();
				
				ViewGroup mTag = (ViewGroup)mainBar.getTag();
				if(mTag != decorBar) {
					if(mTag != null) {
						mTag.setVisibility(View.GONE);
						
						icon = (ImageView) mTag.getTag();
						icon.setBackgroundColor(whiteColor);
						text = (TextView)icon.getTag();
						text.setTextColor(grayColor);
						
						AnimLib.flyOut(mTag, 500, AnimLib.Direction.BOTTOM);
					}

					if(looksBar != null && looksBar.getVisibility() == View.VISIBLE) {
						looksBar.setVisibility(View.GONE);
						AnimLib.flyOut(looksBar, 500, AnimLib.Direction.BOTTOM);
					}
					
					decorBar.setVisibility(View.VISIBLE);
					icon = (ImageView) findViewById(R.id.ivMbDecor);
					icon.setBackgroundColor(accentColor);
					text = (TextView) findViewById(R.id.tvMbDecor);
					text.setTextColor(accentColor);
					mainBar.setTag(decorBar);
					
					AnimLib.flyIn(decorBar, 500, AnimLib.Direction.BOTTOM);
				}
				
				
			}
		});
		
		// Beauty and decor start unselected, with white icon backgrounds.
		icon = (ImageView) findViewById(R.id.ivMbBeauty);
		icon.setBackgroundColor(whiteColor);
		icon = (ImageView) findViewById(R.id.ivMbDecor);
		icon.setBackgroundColor(whiteColor);
	}
	
	/**
	 * Wires the save panel shown after a save. Back and Done only hide the panel and Home closes
	 * the screen. The share buttons use savedPath, so they rely on a finished save.
	 */
	public void initSaveBar() {
// Back button
		ImageButton backButton = (ImageButton) findViewById(R.id.btSvBack);
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				saveLayout.setVisibility(View.GONE);
			}
		});
		
// Home button
		ImageButton homeButton = (ImageButton) findViewById(R.id.btSvHome);
		homeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				editorView.releaseResources();
				finish();
			}
		});
		
// Done button
		ImageButton doneButton = (ImageButton) findViewById(R.id.btSvDone);
		doneButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				showClickAds();
				saveLayout.setVisibility(View.GONE);
			}
		});	
		
		final EditText commentEdit = (EditText) findViewById(R.id.etSvComment);
		commentEdit.setText(comment);
		
		final Button fBookButton = (Button) findViewById(R.id.btSvFacebook);
		fBookButton.setVisibility(View.VISIBLE);
		fBookButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				if(!SysHelper.hasInternet()){			
					Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				try {	
					// The comment is read when the button is tapped, and an empty box falls back
					// to the app share message.
					comment = commentEdit.getText().toString();
					
					if(comment.length() <= 0) {
						comment = AppUtil.getStringRS(R.string.app_share_msg);
					}
					
					// Without a session, fbSharePending is cleared so that the login callback in
					// onResume posts this photo once sign-in succeeds.
					if(FbMgr.isSignedIn()) {
						FbMgr.postPhotoToWall(savedPath, comment);
					}else {
						fbSharePending = false;
						FbMgr.signIn();
					}
					
				}catch (Exception e) {
				    e.printStackTrace();
				}
			}
		});
		Button gPlusButton = (Button) findViewById(R.id.btSvGPlus);
		gPlusButton.setVisibility(View.GONE);
		
		Button instaButton = (Button) findViewById(R.id.btSvInsta);		
		instaButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SysHelper.shareToInstagram(instance, savedPath);
			}
		});
		
		Button shMoreButton = (Button) findViewById(R.id.btSvShmore);
		shMoreButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SysHelper.sharePhotoChooser(instance, savedPath);
			}
		});
	}
	
	
	/**
	 * Wires the makeup bar. The looks button loads the looks on first use and later toggles the
	 * strip, keeping its tint and tag in step. The other buttons open editors with a mode and a
	 * sub-tab option.
	 */
	public void initLooksBar(){
		final ImageView iconView = (ImageView) findViewById(R.id.ivMkLooks);
		final TextView textView = (TextView) findViewById(R.id.tvMkLooks);
		iconView.setColorFilter(new LightingColorFilter(grayColor, 1)); 
		textView.setTextColor(grayColor);
		
		looksButton = (ViewGroup) findViewById(R.id.vMkLooks);
		looksButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				
				// looksBar is null until the first load completes, so this tap starts it;
				// loadLooks itself shows the strip.
				if(looksBar == null) {
					loadLooks(0);
				}else if(looksBar.getVisibility() == View.VISIBLE){
					looksBar.setVisibility(View.GONE);
					AnimLib.fadeOut(looksBar, 600);
					
					looksButton.setTag(null);
					iconView.setColorFilter(new LightingColorFilter(grayColor, 1)); 
					textView.setTextColor(grayColor);
				}else{
					looksBar.setVisibility(View.VISIBLE);
					AnimLib.fadeIn(looksBar, 1200);
					
					looksButton.setTag(looksBar);
					iconView.setColorFilter(new LightingColorFilter(accentColor, 1)); 
					textView.setTextColor(accentColor);
				}
			}
		});
		
		// Lipstick opens lips mode 1 on sub-tab 1 and teeth opens it with option 3. openEditor
		// maps any option other than 1 to the teeth tab.
		final int[] tags = new int[] {1, 3};
		int[] ids = new int[] {R.id.vMkLipstick, R.id.vMkTeeth};
		for(int i=0; i< ids.length; i++){
			final int idd = i;
			findViewById(ids[i]).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showClickAds();
					openEditor(1, tags[idd]);
				}
			});
		}
		
		findViewById(R.id.vMkBlusher).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(2, 1);
			}
		});
		
		findViewById(R.id.vMkEyebrow).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(3, 1);
			}
		});
		
		// Each eye button opens its own editor mode, 4 to 9 in list order, on the texture sub-tab.
		final int[] eyeTags = new int[] {4, 5, 6, 7, 8, 9};
		int[] eyeIds = new int[] {R.id.vMkEyelash, R.id.vMkEyeline, R.id.vMkEyelid, R.id.vMkEyeShad, R.id.vMkGlitter, R.id.vMkEyeball};
		for(int i=0; i< eyeIds.length; i++){
			final int idd = i;
			findViewById(eyeIds[i]).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showClickAds();
					openEditor(eyeTags[idd], 1);
				}
			});
		}
		
		findViewById(R.id.vMkHair).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
			}
		});
		
		findViewById(R.id.vMkJewelry).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
			}
		});
	}
	
	/**
	 * Sub-tabs 1 to 3 load lipstick colors, gloss textures or teeth whitening. botFuncBar's tag
	 * remembers the highlighted tab, and tapping that tab again returns early so the strip is not
	 * reloaded.
	 */
	public void initLipBar(){
		final int[] tags = new int[] {1,2,3};
		int[] ids = new int[] { R.id.vEtLipStick, R.id.vEtLipGloss, R.id.vEtTeethWhiten};
		for(int i=0; i<ids.length; i++){
			final int idd = i;
			final ViewGroup itemView = (ViewGroup) findViewById(ids[i]);
			itemView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showClickAds();
					ViewGroup eTag = (ViewGroup) botFuncBar.getTag();
					if(eTag != itemView) {
						if(eTag != null) {
							eTag.setBackgroundResource(R.drawable.btn_item_state);
						}
					}else return;
					botFuncBar.setTag(itemView);
					itemView.setBackgroundResource(R.drawable.bar_select);
					loadLipsItems(1, tags[idd]);
				}
			});
		}
	}
	
	/**
	 * Sub-tab 1 loads blusher textures and sub-tab 2 blusher colors, with the same tag-based
	 * highlight as the lips bar.
	 */
	public void initBlushBar(){
		final int[] tags = new int[] {1,2};
		int[] ids = new int[] { R.id.vEtBlushTex, R.id.vEtBlushColor };
		for(int i=0; i<ids.length; i++){
			final int idd = i;
			final ViewGroup itemView = (ViewGroup) findViewById(ids[i]);
			itemView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showClickAds();	
					ViewGroup eTag = (ViewGroup) botFuncBar.getTag();
					if(eTag != itemView) {
						if(eTag != null) {
							eTag.setBackgroundResource(R.drawable.btn_item_state);
						}
					}else return;
					
					botFuncBar.setTag(itemView);
					itemView.setBackgroundResource(R.drawable.bar_select);
					loadBlushItems(2, tags[idd]);
				}
			});
		}
	}
	
	/**
	 * Sub-tabs 1 to 3 load brow textures, hair colors, or nothing for the clean tool.
	 */
	public void initBrowBar(){
		final int[] tags = new int[] {1,2,3};
		int[] ids = new int[] { R.id.vEtBrowTex, R.id.vEtBrowColor, R.id.vEtBrowClean};
		for(int i=0; i<ids.length; i++){
			final int idd = i;
			final ViewGroup itemView = (ViewGroup) findViewById(ids[i]);
			itemView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showClickAds();
					ViewGroup eTag = (ViewGroup) botFuncBar.getTag();
					if(eTag != itemView) {
						if(eTag != null) {
							eTag.setBackgroundResource(R.drawable.btn_item_state);
						}
					}else return;
					botFuncBar.setTag(itemView);
					itemView.setBackgroundResource(R.drawable.bar_select);
					loadBrowItems(3, tags[idd]);
				}
			});
		}
	}
	
	/**
	 * Called by openEditor for every eye mode, so the tab listeners are bound again with the
	 * current mode each time. A subTab other than -1 highlights the texture tab for 1 or the color
	 * tab for any other value, then loads its items at once.
	 */
	public void initEyeBar(final int mode, int subTab){
		try {
			final int[] tags = new int[] {1,2};
			int[] ids = new int[] { R.id.vEtEyeTex, R.id.vEtEyeColor};
			for(int i=0; i<ids.length; i++){
				final int idd = i;
				final ViewGroup itemView = (ViewGroup) findViewById(ids[i]);
				itemView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						showClickAds();
						ViewGroup eTag = (ViewGroup) botFuncBar.getTag();
						if(eTag != itemView) {
							if(eTag != null) {
								eTag.setBackgroundResource(R.drawable.btn_item_state);
							}
						}else return;
						botFuncBar.setTag(itemView);
						itemView.setBackgroundResource(R.drawable.bar_select);
						loadEyeItems(mode, tags[idd]);
					}
				});
			}
			if(subTab != -1) {
				ViewGroup tabView;
				if(subTab == 1) {
					tabView = (ViewGroup) findViewById(R.id.vEtEyeTex);
				} else {
					tabView = (ViewGroup) findViewById(R.id.vEtEyeColor);
				}
				
				tabView.setBackgroundResource(R.drawable.bar_select);
				botFuncBar.setTag(tabView);
				loadEyeItems(mode, subTab);
			}
			
			// Double eyelid and glitter have no color tab
			ViewGroup eyeColorView = (ViewGroup) findViewById(R.id.vEtEyeColor);
			if(mode == 6 || mode == 8) {
				eyeColorView.setVisibility(View.GONE);
			}else {
				eyeColorView.setVisibility(View.VISIBLE);
			}
		}catch (Exception e) {
		    e.printStackTrace();
		}	
	}
	
	public void initHairBar(){
	}
	
	public void initJewelBar(){
	}
	
	/**
	 * Rebuilds the strip for a lips sub-tab off the main thread. The background step recycles and
	 * refills items. The UI step fills the strip, sets the seek bar from the view's defaults and
	 * resets the key point button to OFF.
	 */
	public void loadLipsItems(final int mode, final int kind) {
		Log.d("MakeupEditor", "# doInitEtBarLips... ");
		new AsyncTask<Void, Void, Boolean>() {
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(instance);
				// Cleared first, since the background step recycles the bitmaps these views show.
				itemsBox.removeAllViews();
			};
					
			@Override
			protected Boolean doInBackground(Void... params) {			
				return loadItems(params);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				onItemsLoaded(result);
			}
						
			protected Boolean loadItems(Void... params){
				try {
					// Recycling before the clear frees each bitmap's pixel memory right away
					// instead of waiting for collection.
					for(int i=0; i < items.size(); i++){
						MakeupItem item = items.get(i);
						if(item.bitmap != null ) {
							item.bitmap.recycle();
						}
						item.bitmap = null;		
					}
					
					items.clear();
					List<String> names = new ArrayList<String>();
					// Decode mode passed to ResMgr.getBitmapPath; gloss textures switch it to 1.
					int folderMode = 4;
				
					if(kind == 1){
						// Palette items carry only a color. The label Color is what fillItemBar
						// checks when it draws a tinted swatch.
						for(int i=0; i<Helpers.lipColors.length; i++){
							MakeupItem item = new MakeupItem();
							item.index = i;
							item.label = "Color";
							item.color = Color.parseColor(Helpers.lipColors[i]);
							item.bitmap = null;
							items.add(item);
						}
					}else if(kind == 2){
						ResMgr.getFolderFiles("makeup_gloss_ics", names);	
						folderMode = 1;
					}
	
					for(int i=0; i < names.size(); i++) {
						String mPath = names.get(i);
						MakeupItem item = new MakeupItem();
						item.index = i;
						item.path = mPath;
						item.bitmap = ResMgr.getBitmapPath(mPath, folderMode);
						
						// The label is the file name without its extension; a name with no dot, or
						// whose only dot comes first, is kept whole. Example: a/b/red.png gives
						// red.
						String pStr = mPath.substring(mPath.lastIndexOf('/')+1);	
						int pos = pStr.lastIndexOf('.');		
						if(pos > 0) {
							item.label = pStr.substring(0, pos);
						}else  {
							item.label = pStr;
						}
						
						// Gloss items keep a path in makeup_gloss instead of the icon folder they
						// were listed from.
						if(kind == 2){
							item.path = "makeup_gloss/" + pStr;
						}
						items.add(item);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// Failures are only printed, so the UI step always runs, and an empty list hides
				// the strip.
				return true;
			}	
			protected void onItemsLoaded(Boolean result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();
				// x sets the starting seek value and y is the strip position that is highlighted.
				Point vals = editorView.getEditDefaults(kind);		
				if(items.size() > 0){
					fillItemBar(mode, vals.y);
					itemsBar.setVisibility(View.VISIBLE);
				}else{
					itemsBar.setVisibility(View.GONE);	
				}
				setSeekProgress(vals.x);
				editorView.showKeyPoints(false);		
				
				keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
				keyPointButton.setTag("OFF");
				keyPointButton.setVisibility(View.VISIBLE);
				
				// Teeth whitening hides the key point toggle.
				if(kind == 3){
					keyPointButton.setVisibility(View.GONE);
				}						
			}
		}.execute();
	}
	
	/**
	 * Same flow as loadLipsItems for the blusher sub-tabs. Every texture item's path points into
	 * makeup_blusher.
	 */
	public void loadBlushItems(final int mode, final int kind) {
		Log.d("MakeupEditor", "# doInitEtBarBlush... ");
		new AsyncTask<Void, Void, Boolean>() {
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(instance);
				itemsBox.removeAllViews();
			};

			@Override
			protected Boolean doInBackground(Void... params) {			
				return loadItems(params);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				onItemsLoaded(result);
			}
						
			protected Boolean loadItems(Void... params){
				try {
					for(int i=0; i < items.size(); i++){
						MakeupItem item = items.get(i);
						if(item.bitmap != null ) {
							item.bitmap.recycle();
						}
						item.bitmap = null;		
					}
					items.clear();
					List<String> names = new ArrayList<String>();
					int folderMode = 4;
				
					if(kind == 2){
						for(int i=0; i<Helpers.blushColors.length; i++){
							MakeupItem item = new MakeupItem();
							item.index = i;
							item.label = "Color";
							item.color = Color.parseColor(Helpers.blushColors[i]);
							item.bitmap = null;
							items.add(item);
						}
					}else if(kind == 1){		
						ResMgr.getFolderFiles("makeup_blusher_ics", names);
						folderMode = 1;
					}
	
					for(int i=0; i < names.size(); i++){
						String mPath = names.get(i);
						MakeupItem item = new MakeupItem();
						item.index = i;
						item.bitmap = ResMgr.getBitmapPath(mPath, folderMode);
						
						String pStr = mPath.substring(mPath.lastIndexOf('/')+1);	
						int pos = pStr.lastIndexOf('.');		
						if(pos > 0){
							item.label = pStr.substring(0, pos);
						}else {
							item.label = pStr;
						}
						item.path = "makeup_blusher/" + pStr;
						items.add(item);
					}
				}catch(Exception e){
					e.printStackTrace();
				}	
				return true;
			}	
			protected void onItemsLoaded(Boolean result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();
				Point vals = editorView.getEditDefaults(kind);		
				if(items.size() > 0){
					fillItemBar(mode, vals.y);
					itemsBar.setVisibility(View.VISIBLE);
				}else{
					itemsBar.setVisibility(View.GONE);	
				}
				setSeekProgress(vals.x);
				editorView.showKeyPoints(false);		
				
				keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
				keyPointButton.setTag("OFF");
				keyPointButton.setVisibility(View.VISIBLE);
			}
		}.execute();
	}
		
	/**
	 * Same flow for the brow sub-tabs. Textures always decode with mode 1. Kind 3 loads no items,
	 * which hides the strip and the key point button.
	 */
	public void loadBrowItems(final int mode, final int kind) {
		Log.d("MakeupEditor", "# doInitEtBarEbrow... ");
		new AsyncTask<Void, Void, Boolean>() {
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(instance);
				itemsBox.removeAllViews();
			};

			@Override
			protected Boolean doInBackground(Void... params) {	
				return loadItems(params);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				onItemsLoaded(result);
			}
						
			protected Boolean loadItems(Void... params){
				try {
					for(int i=0; i < items.size(); i++){
						MakeupItem item = items.get(i);
						if(item.bitmap != null ) {
							item.bitmap.recycle();
						}
						item.bitmap = null;		
					}
					items.clear();
					List<String> names = new ArrayList<String>();
					if(kind == 1){
						ResMgr.getFolderFiles("makeup_eyebrow_ics", names);
					}else if(kind == 2){
						for(int i=0; i<Helpers.hairColors.length; i++){
							MakeupItem item = new MakeupItem();
							item.index = i;
							item.label = "Color";
							item.color = Color.parseColor(Helpers.hairColors[i]);
							item.bitmap = null;
							items.add(item);
						}
					}
	
					for(int i=0; i < names.size(); i++){
						String mPath = names.get(i);
						MakeupItem item = new MakeupItem();
						item.index = i;
						item.bitmap = ResMgr.getBitmapPath(mPath, 1);
						
						String pStr = mPath.substring(mPath.lastIndexOf('/')+1);	
						int pos = pStr.lastIndexOf('.');		
						if(pos > 0){
							item.label = pStr.substring(0, pos);
						}else {
							item.label = pStr;
						}
						item.path = "makeup_eyebrow/" + pStr;
						items.add(item);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}	
				return true;
			}	
			protected void onItemsLoaded(Boolean result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();
				Point vals = editorView.getEditDefaults(kind);		
				if(items.size() > 0){
					fillItemBar(mode, vals.y);
					itemsBar.setVisibility(View.VISIBLE);
				}else{
					itemsBar.setVisibility(View.GONE);	
				}
				setSeekProgress(vals.x);
				editorView.showKeyPoints(false);		
				
				keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
				keyPointButton.setTag("OFF");
				keyPointButton.setVisibility(View.VISIBLE);
				
				if(kind == 3){
					keyPointButton.setVisibility(View.GONE);
				}	
			}
		}.execute();	
	}
	
	/**
	 * Same flow for the six eye modes. Kind 1 lists the folder for the given mode. Kind 2 builds a
	 * color palette for modes 4, 5, 7 and 9, and loads nothing for 6 or 8.
	 */
	public void loadEyeItems(final int mode, final int kind) {
		Log.d("MakeupEditor", "# doInitEtBarElib... ");
		new AsyncTask<Void, Void, Boolean>() {
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(instance);
				itemsBox.removeAllViews();
			};

			@Override
			protected Boolean doInBackground(Void... params) {	
				return loadItems(params);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				onItemsLoaded(result);
			}
						
			protected Boolean loadItems(Void... params){
				// Kind 1 textures keep mode 4, except eyelid textures, which switch to 1; the
				// decode below also treats the first item specially.
				int folderMode = 4;
				try {
					for(int i=0; i < items.size(); i++){
						MakeupItem item = items.get(i);
						if(item.bitmap != null ) {
							item.bitmap.recycle();
						}
						item.bitmap = null;		
					}
					items.clear();
					List<String> names = new ArrayList<String>();
					if(kind == 1){
						if(mode == 4) {
							ResMgr.getFolderFiles("makeup_eyelash", names);		
						}else if(mode == 5) { 
							ResMgr.getFolderFiles("makeup_eyeliner", names);	
						}else if(mode == 6) { 
							ResMgr.getFolderFiles("makeup_eyedlid_ics", names);	
							folderMode = 1;
						}else if(mode == 7) {
							ResMgr.getFolderFiles("makeup_eyeshad", names);
						}else if(mode == 8) {
							ResMgr.getFolderFiles("makeup_eglitter", names);
						}else if(mode == 9) {
							ResMgr.getFolderFiles("makeup_eyeball", names);
						}
					}else if(kind == 2){
						if(mode == 4) {
							for(int i=0; i<Helpers.eyeshadowColors.length; i++){
								MakeupItem item = new MakeupItem();
								item.index = i;
								item.label = "Color";
								item.color = Color.parseColor(Helpers.eyeshadowColors[i]);
								item.bitmap = null;
								items.add(item);
							}
							folderMode = 1;			
						} else if(mode == 5) {
							for(int i=0; i<Helpers.eyelinerColors.length; i++){
								MakeupItem item = new MakeupItem();
								item.index = i;
								item.label = "Color";
								item.color = Color.parseColor(Helpers.eyelinerColors[i]);
								item.bitmap = null;
								items.add(item);
							}
							folderMode = 1;		
						}else if(mode == 7) {
							for(int i=0; i<Helpers.contourColors.length; i++){
								MakeupItem item = new MakeupItem();
								item.index = i;
								item.label = "Color";
								item.color = Color.parseColor(Helpers.contourColors[i]);
								item.bitmap = null;
								items.add(item);
							}
							folderMode = 1;		
						}else {
							if(mode == 9) {
								for(int i=0; i<Helpers.nailColors.length; i++){
									MakeupItem item = new MakeupItem();
									item.index = i;
									item.label = "Color";
									item.color = Color.parseColor(Helpers.nailColors[i]);
									item.bitmap = null;
									items.add(item);
								}
							}
							folderMode = 1;	
						}
					}else {
						folderMode = 1;
					}
					for(int i=0; i < names.size(); i++){
						String mPath = names.get(i);
						MakeupItem item = new MakeupItem();
						item.index = i;
						// The first texture always decodes with mode 1, whatever folderMode is.
						// Example: eyelash items 0, 1 and 2 decode with modes 1, 4 and 4.
						item.bitmap = ResMgr.getBitmapPath(mPath, i==0?1:folderMode);
						item.path = mPath;

						String pStr = mPath.substring(mPath.lastIndexOf('/')+1);	
						int pos = pStr.lastIndexOf('.');		
						if(pos > 0){
							item.label = pStr.substring(0, pos);
						}else {
							item.label = pStr;
						}
						// Eyelid items keep a path in makeup_eyedlid instead of the icon folder.
						if(mode == 6) {
							item.path = "makeup_eyedlid/" + pStr;
						}
						items.add(item);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}	
				return true;
			}	
			protected void onItemsLoaded(Boolean result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();
								
				Point vals = editorView.getEditDefaults(kind);		
				if(items.size() > 0){
					fillItemBar(mode, vals.y);
					itemsBar.setVisibility(View.VISIBLE);
				}else{
					itemsBar.setVisibility(View.GONE);	
				}
				setSeekProgress(vals.x);
				editorView.showKeyPoints(false);		
				
				keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
				keyPointButton.setTag("OFF");
				keyPointButton.setVisibility(View.VISIBLE);	
			}
		}.execute();	
	}
	
	/**
	 * Wires the beauty buttons to editor modes 20 to 27. Each passes option -1, so
	 * loadBeautySubItems fills the strip for these modes.
	 */
	public void initBeautyBar(){
		findViewById(R.id.vBbAutoRet).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(20, -1);
			}
		});
		
		findViewById(R.id.vBbSmooth).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(21, -1);
			}
		});
		
		findViewById(R.id.vBbWhiten).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(22, -1);
			}
		});
		
		findViewById(R.id.vBbFilter).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(27, -1);
			}
		});
		
		findViewById(R.id.vBbReshape).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(23, -1);
			}
		});
		
		findViewById(R.id.vBbSlim).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(24, -1);
			}
		});
		
		findViewById(R.id.vBbBlemish).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(25, -1);
			}
		});
		
		View taller = findViewById(R.id.vBbTaller);
		taller.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				// While the feature is locked, this button opens the unlock dialog instead of
				// editor mode 26.
				if(AppShare.isFeaLock(AppShare.LOCK_FEATURE)) {
					showShareAppDialog();
				}else {
					openEditor(26, -1);
				}
			}
		});
		
		// The background is chosen from the lock state at setup time.
		if(AppShare.isFeaLock(AppShare.LOCK_FEATURE)) taller.setBackgroundResource(R.drawable.btn_lock_state);
		else taller.setBackgroundResource(R.drawable.btn_item_state);
		
	}
	
	/**
	 * Wires the decoration buttons to editor modes: earring 30, hair band 31, necklet 32, hat 33,
	 * bow 34, glasses 35, magazine frame 42 and flare 43.
	 */
	public void initDecorBar() {
		final View earView = findViewById(R.id.vDcEarring);
		earView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(30, -1);
			}
		});
		
		final View hairView = findViewById(R.id.vDcHBand);
		hairView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(31, -1);
			}
		});
		
		final View bouView = findViewById(R.id.vDcBou);
		bouView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(34, -1);
			}
		});
		
		final View hatView = findViewById(R.id.vDcHat);
		hatView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(33, -1);
			}
		});
		
		final View glassView = findViewById(R.id.vDcGlass);
		glassView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(35, -1);
			}
		});
		
		final View neckletView = findViewById(R.id.vDcNecklet);
		neckletView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(32, -1);
			}
		});
		
		final View stickerView = findViewById(R.id.vDcSticker);
		stickerView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				
			}
		});
		
		final View textView = findViewById(R.id.vDcText);
		textView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
								
			}
		});
		
		final View magazineView = findViewById(R.id.vDcFrame);
		magazineView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(42, -1);
			}
		});
		
		final View flareView = findViewById(R.id.vDcFlare);
		flareView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
				openEditor(43, -1);
			}
		});
		
		final View drawView = findViewById(R.id.vDcDraw);
		drawView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAds();
			
			}
		});
	}
	
	/**
	 * Runs native landmark detection on the photo that loadPhoto already handed to native code,
	 * filling landmarks. Drawing stays suspended and a loading view shows until it ends. On
	 * success the looks strip loads; otherwise an error dialog offers a new pick or a return home.
	 */
	public void detectFaces(final Bitmap src){
		Log.d("MakeupEditor", "# doFacialDetection... ");
		new AsyncTask<Void, Void, Integer>() {
			// Replaced by the no-faces string when detection finds nothing; an exception keeps
			// this default text.
			String errorMessage = "Error occurred!";
	
			protected void onPreExecute() {
				super.onPreExecute();
				// Drawing is suspended while the loading view shows, and it resumes in the UI step
				// after success or failure.
				editorView.setSkipDraw(true);		
				AppUtil.showLoading(instance);
		   };
					
			@Override
			protected Integer doInBackground(Void... params) {
				return runDetection(params);
			}
					
			@Override
			protected void onPostExecute(Integer result){
				onDetectionDone(result);
			}
			
			protected Integer runDetection(Void... params) {
				int num = 0;
				try {			
					// Returns the number of faces found and writes the points into landmarks,
					// whose length is passed as the capacity.
					num = NativeFunc.facialDetect(landmarks, landmarks.length);	
					if(num > 0) {							
						editorView.setFaceLandmarks(landmarks);
					}else{
						errorMessage = AppUtil.getStringRS(R.string.detect_no_faces);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return num;
			}
					
			protected void onDetectionDone(Integer result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();
				editorView.setSkipDraw(false);
         							
				if(result > 0) {
					loadLooks(0);
					// The debug overlay is painted only in landmark mode, after the looks load has
					// started.
					if(landmarkMode)
						drawLandmarks(landmarks);
				}else {					
					showErrorDialog(errorMessage);
				}
			}
		}.execute();
	}
	
	/**
	 * Paints a debug overlay straight into the photo bitmap, so the marks become part of any later
	 * save. It numbers the 68 points and links the eye corners. It also marks the corner and lid
	 * midpoints, outlines both eyes with drawSmoothPath and frames the face box.
	 */
	public void drawLandmarks(final float[] points) {
		try {
			Canvas canvas = new Canvas(editorView.photoBitmap);
			Paint paint = new Paint();
	 
			paint.setAntiAlias(true);
			paint.setColor(Color.GREEN);
			paint.setStrokeWidth(1.5f);
			paint.setStyle(Paint.Style.STROKE);

			Paint text= new Paint();
			text.setAntiAlias(true);
	        text.setDither(true);
			text.setColor(Color.BLUE);
			text.setStyle(Paint.Style.STROKE);
			
			// Point l sits at points[2l] and points[2l+1].
			for(int l=0; l< 68; l++) {
				float x = points[l*2];
				float y = points[l*2+1];
				canvas.drawCircle(x, y, 3, paint);

				text.setColor(Color.WHITE);
				canvas.drawPoint(x, y, text );
		
				text.setColor(Color.BLUE);
				canvas.drawText("" + l, x+4, y-3, text);
			}
			
			text.setColor(Color.GRAY);
			// Slots 72/73 and 78/79 are points 36 and 39, the ends of the first eye contour. Slots
			// 84/85 and 90/91 are points 42 and 45 of the second.
			canvas.drawLine(points[72], points[73], points[78], points[79], text);
			canvas.drawLine(points[84], points[85], points[90], points[91], text);
				
			float xx = (points[72]+ points[78]) / 2;
			float yy = (points[73]+ points[79]) / 2;
			text.setColor(Color.WHITE);
			canvas.drawCircle(xx, yy, 3, paint);
			canvas.drawPoint(xx, yy, text);
			
			xx = (points[84]+ points[90]) / 2;
			yy = (points[85]+ points[91]) / 2;
			text.setColor(Color.WHITE);
			canvas.drawCircle(xx, yy, 3, paint);
			canvas.drawPoint(xx, yy, text);

			// Midpoints of neighbouring contour points: 37 with 38, 40 with 41, 43 with 44, and 46
			// with 47.
			float[] cpt = new float[8];			
			cpt[0] = (points[74] + points[76]) / 2;
			cpt[1] = (points[75] + points[77]) / 2;
			cpt[2] = (points[80] + points[82]) / 2;
			cpt[3] = (points[81] + points[83]) / 2;
			
			cpt[4] = (points[86] + points[88]) / 2;
			cpt[5] = (points[87] + points[89]) / 2;
			cpt[6] = (points[92] + points[94]) / 2;
			cpt[7] = (points[93] + points[95]) / 2;
	
			text.setColor(Color.WHITE);
			for(int p=0; p<4; ++p){
				float x = cpt[p*2];
				float y = cpt[p*2+1];
				canvas.drawCircle(x, y, 3, paint);
				canvas.drawPoint(x, y, text);
			}
		
//Draw Smooth Path		
			List<PointF> majorPoints = new ArrayList<PointF>();
			// Points 36 to 41 form the first eye contour and points 42 to 47 the second.
			for(int i=36; i< 42; ++i) {
				float x = points[i*2];
				float y = points[i*2+1];
				majorPoints.add(new PointF(x, y));
			}
			drawSmoothPath(canvas, majorPoints, paint);
			
			List<PointF> minorPoints = new ArrayList<PointF>();
			for(int i=42; i< 48; ++i) {
				float x = points[i*2];
				float y = points[i*2+1];
				minorPoints.add(new PointF(x, y));
			}
			drawSmoothPath(canvas, minorPoints, paint);
			
//Draw Bounding Box
			float left = points[136];
			float top = points[137];
			float right = points[138];
			float bottom = points[139];
			RectF rect = new RectF(left, top, right, bottom);
			canvas.drawRect(rect, paint);
			editorView.invalidate();	
		}catch (Exception e) {
		    e.printStackTrace();
		}	
	}
	
	/**
	 * Draws a closed curve through the list, with one cubic segment per neighbouring pair and a
	 * last segment back to the start. The second control point sits at the x midpoint. Its y is
	 * the smaller of the two when the segment moves right and the larger otherwise. Example: from
	 * (0,10) to (20,4) the control point is (10,4). An empty list throws, and the exception is
	 * caught.
	 */
	public void drawSmoothPath(Canvas canvas, List<PointF> list, Paint paint) {
		try {
			float midY;
			Path path = new Path();
			PointF start = list.get(0);
			path.moveTo(start.x, start.y);
			for(int i=1; i <= list.size(); ++i) {
				PointF p1 = list.get(i-1);
				PointF p2;
				if(i == list.size()) {
					p2 = start;
				}else {
					p2 = list.get(i);
				}
				float xc = (p1.x + p2.x) / 2;
				
				if(p2.x > p1.x) midY = Math.min(p2.y, p1.y);
				else midY = Math.max(p2.y, p1.y);
				
				path.cubicTo(p1.x, p1.y, xc, midY, p2.x, p2.y);
			}
			path.lineTo(start.x, start.y);
			canvas.drawPath(path, paint);
		}catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Copies the native photo for the given mode into the view's bitmap and redraws it. The work
	 * is posted to the UI thread, so it runs there even when called from another thread.
	 */
	public void refreshPhoto(final int mode){
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Helpers.nativeGetPhoto(editorView.photoBitmap, mode);
					editorView.invalidate();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Records the lock feature as shared, then strips the lock background from every overlay made
	 * so far. Looks loaded later read the lock state again in loadLooks.
	 */
	public void clearLockIcons(){
		try {
			AppShare.setShared(AppShare.LOCK_FEATURE);
			for(int i=0; i<lockIcons.size(); ++i) {
				View icon = lockIcons.get(i);
				// The lock image was set as the overlay's background, so clearing the background
				// removes it.
				icon.setBackgroundDrawable(null);
			}	
		}catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	public int getSeekProgress(){
		return mainSeekBar.getProgress();
	}
	
	/**
	 * A negative value hides the bar. Any other value is raised to at least 3 before it is set, so
	 * 0 shows 3 and 40 stays 40.
	 */
	public void setSeekProgress(int val){
		if(val < 0){
			mainSeekBar.setVisibility(View.GONE);
		}else{
			int newVal = Math.max(val, 3);
			mainSeekBar.setNewProgress(newVal);
			mainSeekBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void setSeekVisible(boolean val){
		mainSeekBar.setVisibility(val? View.VISIBLE : View.GONE);
	}
	
	/**
	 * A number of 1 picks the first extra button and any other value the second. True gives the
	 * gray tint with the pressable background; false gives the lighter tint with the plain
	 * background.
	 */
	public void setExtraButtonState(int number, boolean val) {
		try {
			ImageButton btn;	
			if(number == 1)
				btn = extraButton;			
			else btn = extraButton2;
			
			if(val) {
				btn.setColorFilter(new LightingColorFilter(grayColor, 1)); 
				btn.setBackgroundResource(R.drawable.btn_light_state);
				
			}else {
				btn.setColorFilter(new LightingColorFilter(lightGrayColor, 1)); 
				btn.setBackgroundResource(R.drawable.btn_light);
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
//Show Message
	public void showMessage(String mess){
		// The text fades out over 1200 ms after it is set.
		messageText.setText(mess);
		AnimLib.fadeOut(messageText, 1200);
	}
	
	/**
	 * Opens the system image picker, and the result reaches onActivityResult under requestCode.
	 * KitKat and newer use the document picker, limited to openable images.
	 */
	public void pickImage(int requestCode) {
		try {
			Intent intent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(intent, requestCode);
			} else {
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, requestCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws the detected face, with padding, into dst for the first look's icon. The box grows by
	 * an eighth of its width on each side, a quarter of its height above and an eighth below, then
	 * is clamped to the photo. Example: box (100,200)-(300,500) gives source (75,125)-(325,537).
	 * SRC_IN keeps dst's alpha, so the face fills only the icon's opaque shape.
	 */
	public void cropFace(Bitmap dst) {
		try {
			Canvas canvas = new Canvas(dst);
			Paint paint = new Paint();
		    paint.setFilterBitmap(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			
			int bw = editorView.photoBitmap.getWidth();
			int bh = editorView.photoBitmap.getHeight();
			int ww = (int)(landmarks[138] - landmarks[136]);
			int wh = (int)(landmarks[139] - landmarks[137]);
			int left = (int)landmarks[136] - (ww/8);
			int top = (int)landmarks[137] - (wh/4);
			int right = (int)landmarks[138] + (ww/8);
			int bottom = (int)landmarks[139] + (wh/8);
			Rect srcRect = new Rect(Math.max(left, 0), Math.max(top, 0), Math.min(right, bw), Math.min(bottom, bh));
			Rect dstRect = new Rect(0, 0, dst.getWidth(), dst.getHeight());				
			canvas.drawBitmap(editorView.photoBitmap, srcRect, dstRect, paint);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads preset looks off the main thread into its own list, separate from the tool items, and
	 * builds the looks strip. Mode 0 reads the looks folder, puts the user's face into the first
	 * icon and locks items after the tenth while the feature is locked. The UI step then
	 * highlights an item, may apply the natural look, and shows the strip.
	 */
	public void loadLooks(final int mode){
		Log.d("MakeupEditor", "# doInitAutoLooksBar... ");
		new AsyncTask<Void, Void, Boolean>() {
			List<MakeupItem> items = new ArrayList<MakeupItem>();
			protected void onPreExecute() {
				super.onPreExecute();
				ImageView iconView = (ImageView) findViewById(R.id.ivMkLooks);
				TextView textView = (TextView) findViewById(R.id.tvMkLooks);
				iconView.setColorFilter(new LightingColorFilter(accentColor, 1)); 
				textView.setTextColor(accentColor);
				
				AppUtil.showLoading(instance);
			};
					
			@Override
			protected Boolean doInBackground(Void... params) {			
				return loadItems(params);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				onItemsLoaded(result);
			}
						
			protected Boolean loadItems(Void... params){
				try {
					List<String> names = new ArrayList<String>();
					
					if(mode == 0) {
						ResMgr.getFolderFiles("makeup_looks_ics", names);	
					}
					
					for(int i=0; i < names.size(); i++){
						String mpath = names.get(i);
						MakeupItem mitem = new MakeupItem();
						mitem.index = i;
						mitem.path = mpath;
						mitem.bitmap = ResMgr.getBitmapPath(mpath, 1); 
						
						if((mode == 0) && (i==0)) {
							cropFace(mitem.bitmap);
						}
							
						// File names start with a two-digit index and a separator
						String pStr = mpath.substring(mpath.lastIndexOf('/')+4);
						int pos = pStr.lastIndexOf('.');	
						if(pos > 0){
							mitem.label = pStr.substring(0, pos);
						}else {
							mitem.label = pStr;
						}
						
						mpath = mpath.substring(mpath.lastIndexOf('/')+1);
						// The first two characters of the file name become the look index used by
						// fillLooksBox and applyItem. Example: a/05_Natural.png gives index 5 and
						// label Natural.
						String indexStr = mpath.substring(0, 2);
						mitem.index = AppUtil.parseInt(indexStr);
						mitem.locked = false;
						
						// Locking goes by list position, not by index: from the eleventh item on,
						// looks are locked while the feature is locked.
						if(mode == 0 && i > 9) {
							if(AppShare.isFeaLock(AppShare.LOCK_FEATURE)) {
								mitem.locked = true;
							}
						}			
						items.add(mitem);		
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return true;
			}	
			protected void onItemsLoaded(Boolean result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();
				// Non-gold installs never start with the natural look.
				if(!AppMain.isGold()) naturalDefault = false;
				int selectIdx = naturalDefault?1:0;

				fillLooksBox(mode, items, selectIdx);				
				if(mode == 0) {
					looksBar = (ViewGroup) findViewById(R.id.vMkLooksBar);
					if(naturalDefault) {
						// Applies look index 1 while list position 1 is highlighted, then clears
						// the flag so this happens once.
						editorView.applyLook(1, "Natural");
						naturalDefault = false;
					}
					looksButton.setTag(looksBar);
					looksBar.setVisibility(View.VISIBLE);
					AnimLib.fadeIn(looksBar, 1200);
				}
				mainLayout.invalidate();
			}
		}.execute();
	}
	
	/**
	 * Builds the looks strip as labelled groups of tappable icons. Each group gets the next name
	 * from groupNames, and each of the first three groups is followed by a blank spacer. The
	 * selection is kept in layoutBox's tag. Locked items get an overlay that is also stored in
	 * lockIcons.
	 */
	public void fillLooksBox(final int mode, final List<MakeupItem> items, int selectIdx) {
		try {	
			final int imgSize = AppUtil.dp2Px(60);
			final int iconSize = AppUtil.dp2Px(45);
			LinearLayout.LayoutParams imgParams = null;
			LinearLayout.LayoutParams tParams;	
			LinearLayout layout = null;
			LinearLayout groupLayout = null;
			
			final ViewGroup layoutBox = (ViewGroup) findViewById(R.id.vMkLooksBox);
			final int imgPadding = AppUtil.dp2Px(2);
			String[] groupNames = new String[] {"Photo", "Lifetime", "Costume", "Others"};
			
			int groupIndex = 0;
			imgParams = new LinearLayout.LayoutParams(imgSize, imgSize);
			imgParams.setMargins(AppUtil.dp2Px(2), 0, AppUtil.dp2Px(2), 0);
			
			for(int i=0; i < items.size(); ++i){
				final MakeupItem item = items.get(i);
				
				// A group opens at each index that is a multiple of 10, or equal to 1. Example
				// with indices 0, 1, 2 and 10: 0 opens Photo, 1 opens Lifetime and 10 opens
				// Costume. A fifth group returns early, so the rest of the items are not shown.
				if(item.index % 10 == 0 || item.index == 1) {
					if(groupIndex >= groupNames.length) return;
					
					tParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					tParams.setMargins(0,0,0,AppUtil.dp2Px(1));
					
					groupLayout = new LinearLayout(instance);
					groupLayout.setOrientation(LinearLayout.VERTICAL);
					groupLayout.setLayoutParams(tParams);
					
					layout = new LinearLayout(instance);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					layout.setLayoutParams(tParams);
				
					tParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					TextView groupView = new TextView(instance);
					groupView.setGravity(Gravity.CENTER);
					groupView.setLayoutParams(tParams);
					groupView.setTextColor(Color.parseColor("#464646"));
					groupView.setTextSize(11); 
					groupView.setText(groupNames[groupIndex]);
					groupView.setBackgroundColor(Color.parseColor("#fbbcd7"));
					
					groupLayout.addView(layout);
					groupLayout.addView(groupView);
					layoutBox.addView(groupLayout);
					++groupIndex;		
					
					if(groupIndex < 4) {
						tParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
						TextView partView = new TextView(instance);
						partView.setGravity(Gravity.CENTER);
						partView.setLayoutParams(tParams);
						partView.setTextColor(Color.parseColor("#464646"));
						partView.setText(" ");
						layoutBox.addView(partView);
					}
				}
		
				final LinearLayout itemBox = new LinearLayout(instance);
				itemBox.setOrientation(LinearLayout.VERTICAL);
				itemBox.setGravity(Gravity.CENTER);
				itemBox.setLayoutParams(imgParams);
				itemBox.setClickable(true);
				itemBox.setBackgroundResource(R.drawable.btn_item_state);
				itemBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showClickAds();
						try {
							// Tapping the highlighted look again does nothing. Otherwise the old
							// highlight is reset before the new look is applied.
							ViewGroup eTag = (ViewGroup) layoutBox.getTag();
							if(eTag != null) {
								if(eTag == itemBox) return;
								else eTag.setBackgroundResource(R.drawable.btn_item_state);
							}
							
							layoutBox.setTag(itemBox);
							itemBox.setBackgroundResource(R.drawable.item_select);
							
							applyItem(mode, item);
							
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
				
				if(selectIdx == i) {
					layoutBox.setTag(itemBox);
					itemBox.setBackgroundResource(R.drawable.item_select);
				}
		 
				ImageView imgView = new ImageView(instance);
				imgView.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
				if(mode >= 0) {
					imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgView.setPadding(0, imgPadding, 0, imgPadding);
					imgView.setImageBitmap(item.bitmap);
				}		
				itemBox.addView(imgView);
				
				TextView textView = new TextView(instance);
				textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				textView.setMaxLines(1);
				textView.setTextColor(Color.parseColor("#464646"));
				textView.setTextSize(10); 
				textView.setText(item.label);
				itemBox.addView(textView);
				
				// A locked item's box sits under a lock image inside a RelativeLayout. applyItem
				// opens the unlock dialog for locked items while the feature stays locked.
				if(item.locked){
					RelativeLayout lockLayout = new RelativeLayout(instance);
					lockLayout.setLayoutParams(imgParams);
					
					final ImageView lockView = new ImageView(instance);
					lockView.setBackgroundResource(R.drawable.btn_lock_state);
					
					lockIcons.add(lockView);
					final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					lockLayout.addView(itemBox, params);
					lockLayout.addView(lockView, params);
					layout.addView(lockLayout);
					
				}else {
					layout.addView(itemBox);
				}
			}	
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Item loader for beauty, jewelry and decoration modes 20 to 43. It picks an asset folder and
	 * a decode mode for each mode and loads the items in the background. The UI step fills the
	 * strip and sets up the seek bar and extra button for the mode.
	 */
	public void loadBeautySubItems(final int mode, final int option){
		Log.d("MakeupEditor", "# doInitEtSubItems... ");
		new AsyncTask<Void, Void, Boolean>() {
			// Set for flare and jewelry modes, whose seek bar then starts from the view's default
			// value.
			boolean correctFull = false;
		
			protected void onPreExecute() {
				super.onPreExecute();
				itemsBox.removeAllViews();
				mainSeekBar.setVisibility(View.GONE);
				AppUtil.showLoading(instance);
			};
					
			@Override
			protected Boolean doInBackground(Void... params) {			
				return loadItems(params);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				onItemsLoaded(result);
			}
						
			protected Boolean loadItems(Void... params){
				// Decode mode 8 stays for modes 42 and 43; the listed beauty modes switch to 1, the
				// jewelry modes to 4, and any other mode to 2.
				int folderMode = 8;
				// When positive, the first file is decoded with mode 1 instead of folderMode.
				int startIdx = 0;
				
				try {
					for(int i=0; i < items.size(); i++){
						MakeupItem item = items.get(i);
						if(item.bitmap != null ) {
							item.bitmap.recycle();
						}
						item.bitmap = null;		
					}
					items.clear();
					List<String> names = new ArrayList<String>();
						
					if(mode == 20) {
						ResMgr.getFolderFiles("beauty_retouch_ics", names);
						folderMode = 1;
					}else if(mode == 21 || mode == 22 || mode == 24 || mode == 23 || mode == 25 || mode == 26) {
						folderMode = 1;
					}else if(mode == 27) {
						ResMgr.getFolderFiles("texfilter_beauty_ics", names);	
						folderMode = 1;
					}else if(mode == 42) {
						ResMgr.getFolderFiles("decor_frames", names);	
						startIdx = 1;
					}else if(mode == 43) {
						ResMgr.getFolderFiles("decor_scenes", names);	
						correctFull = true;
						startIdx = 1;
					}else if(mode == 30) {
						ResMgr.getFolderFiles("jewel_earring", names);
						correctFull = true;
						folderMode = 4;
						startIdx = 1;
					}else if(mode == 31) {
						ResMgr.getFolderFiles("jewel_hairband", names);
						correctFull = true;
						folderMode = 4;
						startIdx = 1;
					}else if(mode == 32) {
						ResMgr.getFolderFiles("jewel_necklet", names);
						correctFull = true;
						folderMode = 4;
						startIdx = 1;
					}else if(mode == 34) {
						ResMgr.getFolderFiles("jewel_bou", names);
						correctFull = true;
						folderMode = 4;
						startIdx = 1;
					}else if(mode == 33) {
						ResMgr.getFolderFiles("jewel_hat", names);
						correctFull = true;
						folderMode = 4;
						startIdx = 1;
					}else if(mode == 35) {
						ResMgr.getFolderFiles("jewel_glasses", names);
						correctFull = true;
						folderMode = 4;
						startIdx = 1;
					}else {
						folderMode = 2;
					}
	
					for(int i=0; i < names.size(); i++){
						String mpath = names.get(i);
						MakeupItem mitem = new MakeupItem();
						mitem.index = i;
						mitem.path = mpath;
						
						int decodeMode = folderMode;
						if(i==0 && startIdx > 0){ 
							decodeMode = 1;
						}
						mitem.bitmap = ResMgr.getBitmapPath(mpath, decodeMode);
						
						String pStr = mpath.substring(mpath.lastIndexOf('/')+1);
						int pos = pStr.lastIndexOf('.');	
						if(pos > 0){
							mitem.label = pStr.substring(0, pos);
						}else {
							mitem.label = pStr;
						}
						// Drops a two-character prefix and its dash, so 05-Rose becomes Rose.
						// Labels without a dash at position 2 are kept as they are.
						if(mitem.label.length() > 2) {
							if(mitem.label.charAt(2) == '-') {
								mitem.label = mitem.label.substring(3);
							}
						}
						items.add(mitem);		
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return true;
			}	
			protected void onItemsLoaded(Boolean result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();
				Point vals = editorView.getEditDefaults(mode);
				if(items.size() > 0) {
					itemsBar.setVisibility(View.VISIBLE);
					fillItemBar(mode, vals.y);
				}else {
					itemsBar.setVisibility(View.GONE);
				}	
				
				// Every mode starts at 50, and some modes change that below. Modes 21, 22, 23 and
				// 26 pass 2, which setSeekProgress raises to 3.
				mainSeekBar.setNewProgress(50);
				if(mode == 21 || mode == 22 || mode == 23 ||  mode == 26) {
					setSeekProgress(2);
				}else if(mode == 24) {
					// Mode 24 keeps 50 and shows the first extra button with the undo icon,
					// starting in the light, off state.
					extraButton.setVisibility(View.VISIBLE);
					extraButton.setImageResource(R.drawable.ic_extra_undo);	
					setExtraButtonState(1, false);
				}else if(mode == 25) {
					// Mode 25 starts the bar at 60 and shows the same undo button.
					setSeekProgress(60);
					extraButton.setVisibility(View.VISIBLE);
					extraButton.setImageResource(R.drawable.ic_extra_undo);	
					setExtraButtonState(1, false);
				}else if(correctFull) {
					setSeekProgress(vals.x);
				}
				
				keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
				keyPointButton.setTag("OFF");
				// The key point toggle is hidden for every mode this loader handles.
				keyPointButton.setVisibility(View.GONE);
								
			}
		}.execute();
	}
	
	/**
	 * Adds one tappable box per item to the strip. Makeup, jewelry and decor modes use larger 45dp
	 * icons and no text label. Modes 21 to 26 act as action buttons that keep no selection. select
	 * is the position highlighted at start, and each tap hands the item to editorView.applyItem.
	 */
	public void fillItemBar(final int mode, final int select){
		try {	
			int imgSize = AppUtil.dp2Px(55);
			int iconSize = AppUtil.dp2Px(35);
			
			boolean isLarge = false;
			
			if(mode == 1 || mode == 2 || mode == 3 
				|| mode == 4 || mode == 5 || mode == 6  
				|| mode == 7 || mode == 8 || mode == 9
				|| mode == 42 || mode == 43
				|| mode == 30 || mode == 31 || mode == 32 
				|| mode == 33 || mode == 34 || mode == 35) {
				isLarge = true;		
			}
			
			if(isLarge) {
				imgSize =  AppUtil.dp2Px(55);	
				iconSize = AppUtil.dp2Px(45);	
			}
			
			boolean selectSelf = false;
			if(mode == 21 || mode == 22 || mode == 24  
				|| mode == 23 || mode == 25 || mode == 26) {
				selectSelf = true;
			}
			
			final int itemMargin = AppUtil.dp2Px(10);
			LinearLayout.LayoutParams tParams;
			
			for(int i=0; i < items.size(); ++i){
				final MakeupItem item = items.get(i);
				final LinearLayout itemBox = new LinearLayout(instance);
				itemBox.setOrientation(LinearLayout.VERTICAL);
				itemBox.setGravity(Gravity.CENTER);
				tParams  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, imgSize );
				itemBox.setLayoutParams(tParams);
				itemBox.setPadding(itemMargin, 0, itemMargin, 0);
				itemBox.setClickable(true);
				
				if(selectSelf) itemBox.setBackgroundResource(R.drawable.btn_item_state);
				
				final boolean isACT = selectSelf;
				final boolean isLRG = isLarge;
				
				final ViewGroup layoutBox = itemsBox;
				itemBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showClickAds();
						try {	
							// Selectable strips keep the chosen box in itemsBox's tag, and tapping
							// it again returns without reapplying.
							if(!isACT){
								ViewGroup eTag = (ViewGroup) layoutBox.getTag();
								if(eTag != null) {
									if(eTag == itemBox) return;
									else eTag.setBackgroundDrawable(null);
								}

								layoutBox.setTag(itemBox);
								if(isLRG) itemBox.setBackgroundResource(R.drawable.item_active);
								else itemBox.setBackgroundResource(R.drawable.item_select);
							}
							editorView.applyItem(item);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
					
				if(select == i) {
					if(isLarge) itemBox.setBackgroundResource(R.drawable.item_active);
					else itemBox.setBackgroundResource(R.drawable.item_select);
										
					layoutBox.setTag(itemBox);
				}
		 
				ImageView imgView = new ImageView(instance);
				tParams  = new LinearLayout.LayoutParams(iconSize, iconSize);
				imgView.setLayoutParams(tParams);
				imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
				// Magazine frames after the first show over a backdrop and stretch to fill their
				// box; other icons get a 2dp inset.
				if(i>0 && mode == 42) {
					imgView.setBackgroundResource(R.drawable.decor_bg);
					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				}else {
					int border = AppUtil.dp2Px(2); 
					imgView.setPadding(border, border, border, border);
				}
				
				if(item.bitmap != null){
					imgView.setImageBitmap(item.bitmap);
				}else if(item.label.equals("Color")){
					if(mode == 1){
						if(i==0) {
							imgView.setImageResource(R.drawable.ic_makeup_none);
						}else {
							imgView.setImageResource(R.drawable.ic_mask_lipstick);
							imgView.setColorFilter(new LightingColorFilter(item.color, 0)); 		
						}
					}else if(mode == 2){
						imgView.setImageResource(R.drawable.ic_mask_blusher);	
						imgView.setColorFilter(new LightingColorFilter(item.color, 0)); 
					}else if(mode == 3){
						imgView.setImageResource(R.drawable.ic_mask_eyebrow);	
						imgView.setColorFilter(new LightingColorFilter(item.color, 0)); 
					}else if(mode == 4 || mode == 5) {
						imgView.setImageResource(R.drawable.ic_mask_eyeslib);			
						imgView.setColorFilter(new LightingColorFilter(item.color, 0)); 
					}else if(mode == 7) {
						imgView.setImageResource(R.drawable.ic_mask_eyeshad);			
						imgView.setColorFilter(new LightingColorFilter(item.color, 0)); 
					}else if(mode == 9) {
						imgView.setImageResource(R.drawable.ic_mask_eyeball);			
						imgView.setColorFilter(new LightingColorFilter(item.color, 0)); 
					}else if(mode == 10) {
						imgView.setImageResource(R.drawable.ic_mask_hair);			
						imgView.setColorFilter(new LightingColorFilter(item.color, 0)); 
					}else {
						imgView.setImageResource(R.drawable.ic_mask_circle);
						imgView.setColorFilter(new LightingColorFilter(item.color, 0)); 
					}
				}
				
				itemBox.addView(imgView);
				
				// Only small-icon strips show a text label under the icon.
				if(!isLarge) {
					tParams  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					TextView textView = new TextView(instance);
					textView.setLayoutParams(tParams);
					textView.setMaxLines(1);
					textView.setTextColor(Color.rgb(72, 72, 72));
					textView.setTextSize(11); 
					textView.setText(item.label);
					itemBox.addView(textView);
				}
				itemsBox.addView(itemBox);		
			}	
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the photo after flushing pending edits into it: PNG when type is 1 and JPEG
	 * otherwise. It then redraws the face thumbnail, reloads the bitmap from native mode 1 and
	 * clears modified. Out-of-memory and other failures are caught and return false.
	 */
	public boolean saveBitmap(String path, int type){
		try {	
			editorView.flushEdits();
			
			if(type == 1){	
				BitmapHelper.saveBitmapPNG(editorView.photoBitmap, path);		
			}else{
				BitmapHelper.saveBitmapJPG(editorView.photoBitmap, path);
			}
			// True tells buildFaceThumb that the edits are already flushed.
			buildFaceThumb(true);	
			Helpers.nativeGetPhoto(editorView.photoBitmap, 1);
			modified = false;
			return true;
		}catch (OutOfMemoryError e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Asks the media scanner to index the file on the UI thread. For shares it also inserts the
	 * file into the image store when no content URI exists for it.
	 */
	private void scanMedia(final String path, final boolean asShare){
		instance.runOnUiThread(new Runnable() {
			public void run() {
				try {
					MediaScannerConnection.scanFile(getApplicationContext(), new String[]{ path }, null, null);
					if(asShare && !BitmapHelper.isExistContentUri(instance, new File(path))){
						MediaStore.Images.Media.insertImage(getContentResolver(), path, "", "");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});	
	}
	
	/**
	 * Dialog for a failed detection. It cannot be cancelled and its close and cancel buttons are
	 * hidden, so the user must pick another photo or return home.
	 */
	public void showErrorDialog(String msg){
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);		
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		
		String title = AppUtil.getStringRS(R.string.app_header);
		((TextView)dialog.findViewById(R.id.tvTitle)).setText(title);
		((ImageView)dialog.findViewById(R.id.ivIcon)).setImageResource(R.drawable.ic_main_beauty);
		((TextView)dialog.findViewById(R.id.tvMessage)).setText(msg);
		
		Button closeButton = (Button) dialog.findViewById(R.id.btClose);
		closeButton.setVisibility(View.GONE);
		closeButton.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 				dialog.dismiss();
			}
		});
		
		Button okButton = (Button) dialog.findViewById(R.id.btOK);
		okButton.setText("Re-Select");
		okButton.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 				dialog.dismiss();
 				pickImage(reqPick);
			}
		});
			
		Button noButton = (Button) dialog.findViewById(R.id.btNo);
		noButton.setText("Home");
		noButton.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 				dialog.dismiss();
 				finish();
			}
		});
		Button cancelButton = (Button) dialog.findViewById(R.id.btCancel);
		cancelButton.setVisibility(View.GONE);			
		dialog.show();
	}
	
	/**
	 * Asks before leaving with unsaved changes. Yes saves and closes through saveSharePhoto(2), No
	 * frees resources and closes without saving, and close or cancel keep the screen open.
	 */
	public void showSaveChangeDialog(){
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);		
		dialog.setCanceledOnTouchOutside(false);
		
		((TextView)dialog.findViewById(R.id.tvTitle)).setText("Save change?");
		((ImageView)dialog.findViewById(R.id.ivIcon)).setImageResource(R.drawable.btn_save);
		((TextView)dialog.findViewById(R.id.tvMessage)).setText(" Do you want to save the changes? ");
		
		Button topButton;
		topButton = (Button) dialog.findViewById(R.id.btClose);
		topButton.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 				dialog.dismiss();
			}
		});
		
		Button okButton = (Button) dialog.findViewById(R.id.btOK);
		okButton.setText("Yes");
		okButton.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 				dialog.dismiss();
			 	saveSharePhoto(2);
			}
		});
		
		Button noButton = (Button) dialog.findViewById(R.id.btNo);
		noButton.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
				editorView.releaseResources();
 				dialog.dismiss();
 				finish();
			}
		});
		
		Button cancelButton = (Button) dialog.findViewById(R.id.btCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
				dialog.dismiss();
			}
		});
				
		dialog.show();
	}
	
	/**
	 * Static and built on instance, so an editor must have been created before a tip is shown.
	 */
	public static void showTipsDialog(String msg, int res){
Log.d("MakeupEditor", "## showTipsDialog ... ");
		final Dialog dialog = new Dialog(instance, R.style.dialog_style);
		dialog.setContentView(R.layout.editor_tips_dialog);		
		
		TextView titleView = ((TextView)dialog.findViewById(R.id.tvTitle));
		ImageView iconView = ((ImageView)dialog.findViewById(R.id.ivTips));

		titleView.setText(msg);
		iconView.setImageResource(res);	
		
		Button topButton;
		topButton = (Button) dialog.findViewById(R.id.btTopX);
		topButton.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 				dialog.dismiss();
			}
		});
		
		Button okButton = (Button) dialog.findViewById(R.id.btClose);	
		okButton.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 				dialog.dismiss();
			}
		});
	
		dialog.show();
	}
	
	/**
	 * Offers ways to unlock the locked features. Rating clears the locks as soon as the store is
	 * opened, and the share path unlocks via onResult.
	 */
	protected void showShareAppDialog(){
Log.d("MakeupEditor", "## showShareAppDialog ... ");
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.share_app_dialog);		
		
		ImageView iconView  = ((ImageView)dialog.findViewById(R.id.ivIcon));
		// Tapping the dialog icon opens the store page but does not change the locks.
		iconView.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 				String marketUrl = "market://details?id=com.makeupeditor.makeup";
				SysHelper.openMarketStore(marketUrl);
			}
		});
		
		Button topButton = (Button) dialog.findViewById(R.id.btClose);
		topButton.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 				dialog.dismiss();
			}
		});
	
		Button rateButton = (Button) dialog.findViewById(R.id.btRate);	
		rateButton.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 				if(!SysHelper.hasInternet()){			
					Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
					return;
				}
			
 				clearLockIcons(); 
				String marketUrl = "market://details?id=com.makeupeditor.makeup";
				SysHelper.openMarketStore(marketUrl);
				dialog.dismiss();
			}
		});
		
		// The rate button shows only when AppShare allows the five-star prompt.
		if(AppShare.isShow5Star()) {
			rateButton.setVisibility(View.VISIBLE);
		}else {
			rateButton.setVisibility(View.GONE);
		}
		
		Button facebookButton = (Button) dialog.findViewById(R.id.btFacebook);	
		facebookButton.setVisibility(View.VISIBLE);
		facebookButton.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 				if(!SysHelper.hasInternet()){			
					Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
					return;
				}
  				if(FbMgr.isSignedIn()){
					String appLink = "https://play.google.com/store/apps/details?id=com.makeupeditor.makeup";
					FbMgr.shareOnWall(AppUtil.getStringRS(R.string.app_share_msg), appLink);
				}else {
					// Setting the flag makes the login callback in onResume share the app message
					// once sign-in completes.
					fbSharePending = true;
					FbMgr.signIn();
				}
				dialog.dismiss();
			}
		});
		
		Button gPlusButton = (Button) dialog.findViewById(R.id.btGPlus);
		gPlusButton.setVisibility(View.GONE);
		dialog.show();
	}
	
	/**
	 * Renders the text with the asset font, color and shadow flag into a bitmap, and marks the
	 * photo modified when rendering returns a bitmap. An exception shows an error toast.
	 */
	public void addText(String text, String font, int color, boolean shadow){
		try{
			Bitmap seal = BitmapHelper.text2Bitmap(text, Typeface.createFromAsset(instance.getAssets(), font), color, shadow);	
			if(seal != null){	
				modified = true;
			}
		}catch (Exception e) {
			e.printStackTrace();	
			Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Paths with the file scheme are decoded from storage; others go through ResMgr with decode
	 * mode 1. A decoded bitmap marks the photo modified.
	 */
	public void addSticker(String path){
		try {
			Bitmap seal = null;
			if(path.startsWith(SysHelper.FILE_SCHEME)){
				seal = BitmapHelper.decodeBitmapFromFile(path, 1);
			}else {
				seal = ResMgr.getBitmapPath(path, 1); 	
			}
			if(seal != null){			
				modified = true;
			}
		}catch (Exception e) {
			e.printStackTrace();	
			Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Decodes the photo in the background, from uri when one is given and from filePath otherwise,
	 * with the size arguments 1200 and 1500. It applies the file's orientation and passes the
	 * bitmap to native code. On the UI thread the bitmap becomes the view's photo and detection
	 * starts; null shows an error toast.
	 */
	public void loadPhoto(final String filePath, final Uri uri) {
		Log.d("MakeupEditor", "# doLoadNewPhoto  filePath = " + filePath);		
		new AsyncTask<Void, Void, Bitmap>() {
			protected void onPreExecute() {
				super.onPreExecute();
				// Here EXTERNAL is a mode tag, not a path, and it turns off the automatic natural
				// look.
				if(filePath != null && filePath.equals("EXTERNAL")) {
					naturalDefault = false;
				}
				AppUtil.showLoading(instance);			
			};
							
			@Override
			protected Bitmap doInBackground(Void... params){
				return loadBitmap(params);
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				onBitmapLoaded(result);
			}
						
			protected Bitmap loadBitmap(Void... params) {
				Bitmap src = null;
				String path = null;
				try {
					if(uri != null) src = BitmapHelper.decodeBitmapFromURI(uri, 1200, 1500);	
					else src  = BitmapHelper.decodeBitmapFromFile(filePath, 1200, 1500);
					
					// Orientation is read from a file path, so a URI is resolved first. When no
					// path is found, the bitmap keeps its decoded orientation.
					if(uri != null) path = UriToUrl.get(instance, uri);		
					else path = filePath;
					if(path != null)
						src = BitmapHelper.modifyOrientation(src, path);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				try {
					System.gc();
					System.gc();	
					if(src != null) {
	        			Helpers.nativeInitPhoto(src);
	        		}
				} catch (Exception e) {
					e.printStackTrace();
				} 		
				return src;
			}
			protected void onBitmapLoaded(Bitmap bm) {
				super.onPostExecute(bm);
				AppUtil.hideLoading();					
				if(bm != null){
					if(!AppMain.isGold())
						Log.showMsg(String.format("Image W=%d, H=%d", bm.getWidth(), bm.getHeight()));
					editorView.setPhoto(bm);
					detectFaces(bm);
				}else{					
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
				}
			}
		}.execute();	
	}
		
	/**
	 * Saves in the background as PNG into the save folder. On success it asks the media scanner to
	 * index the file and continues by option: 0 shows the save panel and dialog, 1 opens the share
	 * chooser, and 2 confirms and closes the screen.
	 */
	public void saveSharePhoto(final int option) {
		Log.d("MakeupEditor", "# procSaveSharePhoto... ");
		new AsyncTask<Void, Void, Boolean>() {
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(instance);
			};
					
			@Override
			protected Boolean doInBackground(Void... params) {
				return saveInBackground(params);
			}
			@Override
			protected void onPostExecute(Boolean result){
				onSaveDone(result);
			}
			protected Boolean saveInBackground(Void... params){
				Boolean ret = false;
				try {
					if(savedFileName == null){
						// Names take the form Photo_ followed by two-digit year, month, day,
						// 12-hour clock hour, minutes and seconds, then .png.
						SimpleDateFormat sdf = new SimpleDateFormat("yyMMddhhmmss'.png'");		
						savedFileName = "Photo_" + sdf.format(new Date()); 
					}
					savedPath = AppMain.saveFolder + savedFileName;
					// Type 1 selects PNG, matching the extension in the name.
					ret = saveBitmap(savedPath, 1);	
				}catch(Exception e){
					e.printStackTrace();
				}
				return ret;
			}
						
			protected void onSaveDone(Boolean result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();
						
				if(result.booleanValue()){
					modified = false;
					editorView.invalidate();
					scanMedia(savedPath, false);	
					if(option == 0){
						showSavedDialog();
					} else if(option == 1) {
						SysHelper.sharePhotoChooser(instance, savedPath);
					} else if(option == 2) {
						Toast.makeText(instance, "Saved Successfully", Toast.LENGTH_LONG).show();
						// The view's resources are freed before finishing, like the other exits
						// that close the screen.
						editorView.releaseResources();
						finish();
					}
				}else{
					Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
	
	/**
	 * Draws a square around the face into a round, transparent card. The square centers on
	 * landmark 27, with a half side of 1.1 times the vertical distance down to landmark 8.
	 * Example: y values 400 and 600 give a half side of 220, so a 440-pixel square. An opaque oval
	 * is painted first, and SRC_IN keeps the photo only inside it.
	 */
	public void buildFaceThumb(boolean isInside){
		try {
			int size = AppUtil.dp2Px(200);
			if(cardBitmap == null) {
				cardBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			}
			
			Canvas canvas = new Canvas(cardBitmap);
			// Cleared to transparent so the reused card keeps nothing from the previous save.
			cardBitmap.eraseColor(0);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);
			paint.setStyle(Paint.Style.FILL);
			RectF dstRect = new RectF(0, 0, size, size);
			canvas.drawOval(dstRect, paint);
			
			int cx = (int) landmarks[27*2];
			int cy = (int) landmarks[27*2+1];		
			int halfSide = (int) ((landmarks[8 * 2+1] - cy)*1.1f);
			Rect srcRect = new Rect(cx-halfSide, cy-halfSide, cx+halfSide, cy+halfSide );
						
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// isInside true means the caller already flushed the edits, as saveBitmap does.
			if(!isInside){
				editorView.flushEdits();
			}
			canvas.drawBitmap(editorView.photoBitmap, srcRect, dstRect, paint);	
			Helpers.nativeGetPhoto(editorView.photoBitmap, 1);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the save panel with the folder and file name and shows it, then opens a dialog with
	 * the face card and a native ad. The panel stays visible after the dialog closes, until its
	 * buttons or the back key hide it.
	 */
	public void showSavedDialog(){
		try{
			TextView folderText = (TextView) findViewById(R.id.tvSvFolder);
			TextView fileText = (TextView) findViewById(R.id.tvSvFile);
			
			folderText.setText("Saved in: " + AppMain.saveFolder);
			fileText.setText("File: " + savedFileName);
			saveLayout.setVisibility(View.VISIBLE);
			
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			dialog.setContentView(R.layout.app_dialog_ads);
			
			final ImageView logoView = (ImageView) dialog.findViewById(R.id.ivLogo);
			logoView.setVisibility(View.VISIBLE);
			logoView.setImageBitmap(cardBitmap);
			
			((TextView)dialog.findViewById(R.id.tvMessage)).setText("Your photo was saved.");
			Button doneButton = (Button) dialog.findViewById(R.id.btAct1);
			doneButton.setText("Done");
			doneButton.setVisibility(View.VISIBLE);
			doneButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			ViewGroup nativeLayout = (ViewGroup) dialog.findViewById(R.id.adsNativeLayout);
			String adsId = "YOUR_NATIVE_AD_UNIT_ID";
			AdsMgr.showNativeAdInstall(instance, adsId, R.layout.ad_app_install, nativeLayout);
			
			dialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards the click to AdsMgr's interstitial handling.
	 */
	public void showClickAds() {	
		AdsMgr.showClickAdsInsters(instance);
	}
	
	/**
	 * Locked items open the unlock dialog while the feature stays locked. Index 0 clears the look,
	 * and any other index is applied by index and label.
	 */
	public void applyItem(int mode, final MakeupItem item){
		try {
			if(item.locked && AppShare.isFeaLock(AppShare.LOCK_FEATURE)) {
				showShareAppDialog();
			}else if(item.index == 0){
				editorView.clearLook();					
			}else {
				editorView.applyLook(item.index, item.label);
			}
		}catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Switches from the main bars to the tool editor for a mode. It hides every optional control
	 * and bottom bar and removes the highlight from the last sub-tab. It sets the photo into
	 * native mode 1 and starts the view and native editors, then runs the setup for the mode. For
	 * makeup modes, option picks the sub-tab, and -1 loads no items.
	 */
	public void openEditor(int mode, int option) {
		try {
			editMode = mode;
			mainLayout.setVisibility(View.GONE);
			editLayout.setVisibility(View.VISIBLE);
			AnimLib.fadeIn(editLayout, 1200);

			extraButton.setVisibility(View.GONE);
			extraButton2.setVisibility(View.GONE);
			switchButton.setVisibility(View.GONE);	
				
			funcSeekBar.setVisibility(View.GONE);
			
			botFuncBar.setVisibility(View.GONE);
			botLipsBar.setVisibility(View.GONE);
			botEyeBar.setVisibility(View.GONE);
			botBlushBar.setVisibility(View.GONE);
			botBrowBar.setVisibility(View.GONE);
			botHairBar.setVisibility(View.GONE);
			botJewelBar.setVisibility(View.GONE);
			ViewGroup eTag = (ViewGroup) botFuncBar.getTag();
			if(eTag != null) {
				eTag.setBackgroundResource(R.drawable.btn_item_state);
			}
			Helpers.nativeSetPhoto(editorView.photoBitmap, 1);
			
			editorView.startEditor(mode);
			NativeFunc.onStartEditor(mode);

			ViewGroup tabView;
			switch(mode){			
			case 1:
				// Any option other than 1, such as 3 from the teeth button, selects the teeth tab.
				if(option == 1) {
					tabView = (ViewGroup) findViewById(R.id.vEtLipStick);
				}else {
					tabView = (ViewGroup) findViewById(R.id.vEtTeethWhiten);
				}
				
				etTitleText.setText("Lips Makeup");
				botLipsBar.setVisibility(View.VISIBLE);	
				if(option != -1) {
					if(tabView != null) {
						tabView.setBackgroundResource(R.drawable.bar_select);
						botFuncBar.setTag(tabView);
					}
					loadLipsItems(mode, option);
				}
				break;
			case 2:
				etTitleText.setText("Blusher Makeup");
				botBlushBar.setVisibility(View.VISIBLE);
				if(option != -1) {
					if(option == 1) {
						tabView = (ViewGroup) findViewById(R.id.vEtBlushTex);
					}else {
						tabView = (ViewGroup) findViewById(R.id.vEtBlushColor);
					}
					tabView.setBackgroundResource(R.drawable.bar_select);
					botFuncBar.setTag(tabView);
					
					loadBlushItems(mode, option);
				}
				break;
				
			case 3:
				etTitleText.setText("Eyebrow Makeup");
				botBrowBar.setVisibility(View.VISIBLE);
				if(option != -1) {
					if(option == 1) {
						tabView = (ViewGroup) findViewById(R.id.vEtBrowTex);
					}else {
						tabView = (ViewGroup) findViewById(R.id.vEtBrowColor);
					}
					tabView.setBackgroundResource(R.drawable.bar_select);
					botFuncBar.setTag(tabView);
					
					loadBrowItems(mode, option);
				}
				break;

			case 4:
				etTitleText.setText("Eyelash Makeup");
				botEyeBar.setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.ivEtEyeTex)).setBackgroundResource(R.drawable.ic_makeup_eyelash);
				// initEyeBar binds the eye tabs to this mode and loads the sub-tab when option is
				// not -1.
				initEyeBar(4, option);
				
				break;
			case 5:
				etTitleText.setText("Eyeliner Makeup");
				botEyeBar.setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.ivEtEyeTex)).setBackgroundResource(R.drawable.ic_makeup_eyeliner);
				initEyeBar(5, option);
				
				break;
			case 6:
				etTitleText.setText("Double Eyelid");
				botEyeBar.setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.ivEtEyeTex)).setBackgroundResource(R.drawable.ic_makeup_eyelid);
				initEyeBar(6, option);
				
				break;
			case 7:
				etTitleText.setText("Eye Shadow Makeup");
				botEyeBar.setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.ivEtEyeTex)).setBackgroundResource(R.drawable.ic_makeup_eyeshad);
				initEyeBar(7, option);
				
				break;
			case 8:
				etTitleText.setText("Eye Glitter");
				botEyeBar.setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.ivEtEyeTex)).setBackgroundResource(R.drawable.ic_makeup_eglitter);
				initEyeBar(8, option);
				
				break;
			case 9:
				etTitleText.setText("Eyeball Makeup");
				botEyeBar.setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.ivEtEyeTex)).setBackgroundResource(R.drawable.ic_makeup_eyeball);
				initEyeBar(9, option);
				
				break;
			
			case 20:
				etTitleText.setText("Beauty Retouch");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Auto Retouch");
				loadBeautySubItems(mode, -1);
				break;
				
			case 21: 
				etTitleText.setText("Beauty Smooth");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Smoothing");
				loadBeautySubItems(mode, -1);
				break;
				
			case 22:
				etTitleText.setText("Beauty Sharpen");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Sharpening");
				loadBeautySubItems(mode, -1);
				break;
				
			case 23:
				etTitleText.setText("Face Reshape");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Reshape");
				loadBeautySubItems(mode, -1);
				break;
				
			case 24:
				etTitleText.setText("Beauty Slimming");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Slimming");
				loadBeautySubItems(mode, -1);
				break;
					
			case 25:
				etTitleText.setText("Blemish Removal");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Blemish");
				loadBeautySubItems(mode, -1);
				break;
				
			case 26:
				etTitleText.setText("Shape Leg - Taller");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Stretch Taller");
				loadBeautySubItems(mode, -1);
				break;
				
			case 27:
				etTitleText.setText("Beauty Filters");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Filters");
				loadBeautySubItems(mode, -1);
				break;
				
			case 42:		
				etTitleText.setText("Magazine Cover");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Magazine");
				loadBeautySubItems(mode, -1);
				break;				
			case 43:		
				etTitleText.setText("Flare Shining");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Flare shine");			
				loadBeautySubItems(mode, -1);
				break;
				
			case 30:		
				etTitleText.setText("Earring Jewelry");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Earring");				
				loadBeautySubItems(mode, -1);
				break;
							
			case 31:
				etTitleText.setText("Hair-band Jewelry");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Hair-band");
				loadBeautySubItems(mode, -1);
				break;
				
			case 32:
				etTitleText.setText("Necklet Jewelry");	
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Necklet");			
				loadBeautySubItems(mode, -1);
				break;
				
			case 33:
				etTitleText.setText("Hat Jewelry");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Hats");
				loadBeautySubItems(mode, -1);
				break;
				
			case 34:
				etTitleText.setText("Bow Jewelry");
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Bows");
				loadBeautySubItems(mode, -1);
				break;
				
			case 35:
				etTitleText.setText("Glass Jewelry");	
				botFuncBar.setVisibility(View.VISIBLE);
				etLabelText.setText("Glasses");			
				loadBeautySubItems(mode, -1);
				break;
			}	
		}catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Returns to the main bars. ok true keeps the edit and false discards it. The item strip and
	 * its bitmaps are then released.
	 */
	public void closeEditor(boolean ok){
		try {
			editLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			AnimLib.fadeIn(mainLayout, 1200);
			
			editorView.endEditor(ok);
			// Mode 26 is left out of the native end call; every other mode passes 1 to keep or 0
			// to discard.
			if(editMode != 26) {
				NativeFunc.onEndEditor(ok?1:0);
			}
			// On discard the bitmap is reloaded from native mode 1, replacing what the view showed
			// during editing.
			if(!ok) Helpers.nativeGetPhoto(editorView.photoBitmap, 1);
		
			// editMode goes back to -1 before the items are freed, marking that no editor is open.
			editMode = -1;
			itemsBox.removeAllViews();
			for(int i=0; i < items.size(); i++){
				MakeupItem item = items.get(i);
				if(item.bitmap != null ) {
					item.bitmap.recycle();
				}
				item.bitmap = null;		
			}
			items.clear();
			editorView.invalidate();
			System.gc();
		}catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Back closes the innermost layer first. An open editor is discarded, then the save panel is
	 * hidden, then unsaved changes prompt a save, and only after that does the screen close.
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {		
			if(editLayout.getVisibility() == View.VISIBLE) {
				closeEditor(false);
			}else if(saveLayout.getVisibility() == View.VISIBLE) {	
				saveLayout.setVisibility(View.GONE);	
			}else if(modified) {
				showSaveChangeDialog();
			}else {
				editorView.releaseResources();
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
		
	/**
	 * Touches reach the editor view only while the save panel is hidden.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){ 
		if(saveLayout.getVisibility() == View.GONE) {
			editorView.handleTouch(event);
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Removes the editor view and recycles its photo when the screen is destroyed. The field is
	 * set to null so later readers see no photo.
	 */
	public void releaseBitmaps(){
		try {
			photoLayout.removeAllViews();
			
			if(editorView.photoBitmap != null) {
				editorView.photoBitmap.recycle();
				editorView.photoBitmap= null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
Log.d("MakeupEditor", "### onStart().....");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseBitmaps();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Binds FbMgr to this screen again on every resume, with callbacks that read fbSharePending,
	 * savedPath and comment, then shows an interstitial.
	 */
	@Override
	protected void onResume() {
		super.onResume();
Log.d("MakeupEditor", "### onResume().....");
		FbMgr.setContext(instance);
		FbMgr.setAuthListener(new FbMgr.AuthListener() {
		
			@Override
			public void onLoginSuccess(String message) {
				Toast.makeText(instance, "Welcome " + message, Toast.LENGTH_SHORT).show();
				
				// True shares the app message; false posts the saved photo with the comment typed
				// in the save panel.
				if(fbSharePending) {
					String appLink = "https://play.google.com/store/apps/details?id=com.makeupeditor.makeup";
					FbMgr.shareOnWall(AppUtil.getStringRS(R.string.app_share_msg), appLink);
				}else {
					FbMgr.postPhotoToWall(savedPath, comment);
				}
			}
		
			@Override
			public void onLoginFailed(String message) {
				Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
			}
		
			@Override
			public void onResult(boolean result, String message) {				
				// A successful result also unlocks the locked features and removes their lock
				// icons.
				if(!result) {
					Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();				
				}else {
					Toast.makeText(instance, message + ". Feature unlocked!", Toast.LENGTH_SHORT).show();
					clearLockIcons();
				}
			}
		});
		
        AdsMgr.showAdsInsters(instance);
	}
		
	/**
	 * Routes results by request code. A cancelled photo pick closes the screen, and text and
	 * sticker results mark the photo modified.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MakeupEditor", "# onActivityResult");
		
		String errorStr = "Error occurred!";
		Bundle extras;
		
		switch(requestCode){				
		case reqAsset:
			if (resultCode == Activity.RESULT_OK) {		
				try {
					extras = data.getExtras(); 
					String aType = (String)extras.get("AssetType"); 		
				    String stickerPath = (String)extras.get("FilePath");
				    addSticker(stickerPath);				
				   
				} catch (Exception e) {
					Toast.makeText(instance, errorStr, Toast.LENGTH_LONG).show();
				} 
			}
			break;
			
		case reqText:
			if (resultCode == Activity.RESULT_OK) {		
				try {
					extras = data.getExtras(); 
				    String text = (String)extras.get("Text"); 
				    String font = (String)extras.get("Font"); 
				    String color = (String)extras.get("Color");
				    String shadow = (String)extras.get("Shadow");	
				  	
				    // Color arrives as a decimal integer string, and Shadow is on only when it
				    // equals 1. A missing or malformed value throws and shows the error toast.
				    addText(text, "fonts/"+font, Integer.parseInt(color), shadow.equals("1")); 
				    
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
				} 
			}
			break;
				
		case reqPick:
			if (resultCode == Activity.RESULT_OK) {
				// Picked photos load by URI with a null mode tag, so the natural look setting is
				// kept.
				loadPhoto(null, data.getData()); 
			}else{
				finish();
			}
			break;
			
		case reqExtra:		
			break;
			
		// Forwarded to FbMgr so its sign-in flow can complete.
		case 64206:
			FbMgr.onActivityResult(requestCode, resultCode, data);
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * One entry of a tool or looks strip. Color items have a color, the label Color and no bitmap.
	 * Image items hold a bitmap owned by the list that holds them and an asset path; looks also
	 * carry an index parsed from the file name and a locked flag.
	 */
	class MakeupItem{
		   public int index;
		   public int color;
		   public String label;
		   public boolean locked;
		   public String path;
		   public Bitmap bitmap;
	}
}
