/*
 * Runs the app's start screen. On creation it records the screen size and sets up the helper
 * managers. Once storage write permission is held, it configures image loading, creates folders,
 * wires the home buttons and copies face-model files on a background task. Each resume refreshes
 * the news banner, feed tile and popup from NewsMgr and shows ads. The first resume of an instance
 * also runs a persisted launch-count check that may open a rating, update or new-version dialog.
 * The back key opens an exit dialog, and confirming it arms a reminder alarm before ending the
 * process; startup cancels that alarm again.
 */
package com.sytetra.android.BeMakeup;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.adx.custom.utils.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.makeupeditor.makeup.R;
import com.sytetra.android.BeMakeup.cloud.FbMgr;
import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.AppShare;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.LibNet;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.NewsItem;
import com.sytetra.android.BeMakeup.libapi.NewsMgr;
import com.sytetra.android.BeMakeup.libapi.PrefSave;
import com.sytetra.android.BeMakeup.libapi.ResMgr;
import com.sytetra.android.BeMakeup.libapi.SysHelper;

import java.io.File;
import java.util.List;
import java.util.Random;

@SuppressWarnings({"FieldCanBeLocal", "deprecation"})
public class AppMain extends Activity {

    static {
        // Runs once, when the class is first initialised, so the library is loaded before any
        // lifecycle method of this activity runs.
        System.loadLibrary("BeMakeup");
    }


    // Filled in onCreate from the display metrics, in pixels, and 0 until then; showXPromoApp
    // reads both values to size the promo dialog.
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    // When false, the code takes its beta paths: news and model files go under
    // SysHelper.rootFolder, the reminder alarm fires after 30 seconds, the top image opens the
    // rating dialog, and popups are not filtered by installed apps.
    public static boolean goldVersion = true;

    // Set in onCreate and used across the class as the Context, including by the version-check
    // worker thread to post back to the UI thread.
    public static AppMain instance = null;
    // Built once at class initialisation from the public DCIM directory; initAppComponents creates
    // the folder if it is missing.
    public static String saveFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/MakeupCamera/";
    // Stays null until initAppComponents runs, which happens only after the storage permission is
    // held.
    public static DisplayImageOptions displayOptions = null;

    public static boolean isGold() {
        return goldVersion;
    }

    public List<NewsItem> newsPopups = null;
    private ImageView newsPromoView;
    private ImageView topGirlView;

    // Holds the bitmap currently shown in the banner, so it can be recycled when a newly decoded
    // one replaces it.
    private Bitmap newsBitmap = null;
    // Same role as newsBitmap, for the feed tile.
    private Bitmap feedBitmap = null;
    // The badge that showRedSign positions; its tag is set to the view it marks.
    private ImageView redSignView = null;
    private Animation starAnimation = null;

    // Counts onResume passes of this instance; 0 selects the first-launch path. The persisted
    // total in doFirstLaunchCheck is a separate local of the same name.
    public int launchCount = 0;
    // Set by doFirstLaunchCheck after long offline use; it turns showUpdateDialog into the variant
    // that offers only Quit.
    public boolean forceUpdate = false;
    private long lastCheckTime = 0;

    private ProgressDialog progressDialog = null;
    // At most one loading dialog is tracked; showLoading dismisses a showing one before creating
    // the next.
    private Dialog loadingDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views by id.
        setContentView(R.layout.app_main);

        AppUtils.showRate(this);

        Log.d("AppMain", "## onCreate... " + goldVersion);
        // Assigned before Log.init and the manager inits, since each of them receives it.
        instance = this;
        Log.init(!goldVersion, instance);

        // Per-instance state is reset so a recreated activity starts with launchCount 0 and runs
        // the first-launch path again on its first resume.
        forceUpdate = false;
        newsPopups = null;
        launchCount = 0;

        // Metrics are taken for the display's current orientation, so width and height swap in
        // landscape.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        PrefSave.getInstance();
        PrefSave.init(instance);
        AppUtil.getInstance();
        AppUtil.init(instance);
        LibNet.init("bemakeup");
        AdsMgr.getInstance();
        AdsMgr.init(instance);
        AdsMgr.initGsAds("<ADMOB_APP_ID>",
                "<ADMOB_AD_UNIT_ID_1>",
                "<ADMOB_AD_UNIT_ID_2>");
        // From API 23 the write permission needs a runtime grant. Without it, request code 2001 is
        // sent and initAppComponents runs later from onRequestPermissionsResult. Until then no
        // home buttons have listeners and displayOptions is null. Older APIs grant at install, so
        // setup runs at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                initAppComponents();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2001);
            }
        } else {
            initAppComponents();
        }
    }


    public void initAppComponents() {
        // Decoded images are capped at 170x170 in memory and 256x256 on disk with no processor.
        // Three loader threads take the newest request first (LIFO), only one size of each image
        // is kept in memory, and disk files are named by MD5 of the URI.
        final ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(instance)
                .memoryCacheExtraOptions(170, 170)
                .diskCacheExtraOptions(256, 256, null)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // The shared loader must be initialised before any display call on it elsewhere in the
        // app.
        ImageLoader.getInstance().init(imageLoaderConfig);
        // RGB_565 stores 2 bytes per pixel with no alpha, half the memory of ARGB_8888.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        // SysHelper is set up here, before its save folders are created and before
        // SysHelper.rootFolder is read further down.
        SysHelper.init(instance, "com.makeupeditor.makeup");
        SysHelper.createSaveFolder(new String[]{"files", "downloads", "items"});
        BitmapHelper.getInstance();
        BitmapHelper.init(instance);
        ResMgr.loadHeader(instance, R.string.common_google_play_services_enable_button);

        FbMgr.getInstance();
        FbMgr.init(instance, goldVersion);
        File fd = new File(saveFolder);
        // mkdirs also creates missing parents; its result is not checked, so a failed create goes
        // unnoticed here.
        if (!fd.exists()) {
            fd.mkdirs();
        }

        // Views are wired only on this path, so the home buttons stay inert until storage
        // permission is granted.
        initViews();
        // Removes a reminder alarm armed by exitApp during an earlier run.
        cancelPushAlarm();
        starAnimation = AnimationUtils.loadAnimation(instance, R.anim.star_love);


        AppShare.getInstance();
        AppShare.init();

        String path = getFilesDir().getAbsolutePath();    // this resolves to /data/data/com.package.name/files
        // Non-gold builds keep news data under SysHelper.rootFolder instead of app-private
        // storage.
        if (!isGold()) {
            path = SysHelper.rootFolder + "files/";
        }

        // The folder must exist before NewsMgr.init is given the path.
        fd = new File(path);
        if (!fd.exists()) {
            fd.mkdirs();
        }

        NewsMgr.getInstance();
        NewsMgr.init(path);

        // Picked the same way as the news path, so in both build kinds the two paths are equal.
        String resFdPath = getFilesDir().getAbsolutePath();    // this resolves to /data/data/com.package.name/files
        if (!isGold()) {
            resFdPath = SysHelper.rootFolder + "files/";
        }
        fd = new File(resFdPath);
        if (!fd.exists()) {
            fd.mkdirs();
        }


        // The literal true makes the model files be rewritten on every start, even when they
        // already exist; it does not read the forceUpdate field.
        prepareFacialData(resFdPath, true);
        if (!isGold()) {
            Log.showMsg("This is beta version! " + resFdPath);
        }

        // Runs last, after the folders and managers above have been set up.
        checkIncomingIntent();
    }


    public void checkIncomingIntent() {
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            String mimeType = intent.getType();
            // Acts only when both action and MIME type are set. A launcher start carries no type,
            // so nothing happens. For image types, VIEW and EDIT open the editor and any other
            // action, such as SEND with image/jpeg, is ignored. Any non-image type shows a toast
            // and closes this screen.
            if (action != null && mimeType != null) {
                if (mimeType.startsWith("image/")) {
                    if (action.equals(Intent.ACTION_VIEW)) {
                        openEditorWithUri(intent);
                    } else if (action.equals(Intent.ACTION_EDIT)) {
                        openEditorWithUri(intent);
                    }
                } else {
                    Toast.makeText(instance, "Action is not supported!", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
        }
    }


    public void openEditorWithUri(Intent intent) {
        try {
            Uri uri = intent.getData();
            // A null URI is ignored. Any failure while starting the editor shows a toast and
            // closes this screen.
            if (uri != null) {
                Intent i = new Intent(instance, MakeupEditor.class);
                i.putExtra("Mode", "EXTERNAL");
                i.setData(uri);
                startActivity(i);
            }
        } catch (Exception e) {
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
            finish();
        }
    }


    public void initViews() {
        redSignView = (ImageView) findViewById(R.id.ivRedSign);
        TextView tvFooter = (TextView) findViewById(R.id.tvFooter);
        // The font is loaded from assets each time initViews runs.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Wedding.ttf");
        tvFooter.setTypeface(font);
        tvFooter.setVisibility(View.VISIBLE);

        newsPromoView = (ImageView) findViewById(R.id.ivNewsPromo);
        topGirlView = (ImageView) findViewById(R.id.ivTopGirl);
        // Only beta builds make the top image open the rating dialog.
        if (!isGold()) {
            topGirlView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoveDialog();
                }
            });
        }

        ImageButton btOpt = (ImageButton) findViewById(R.id.btOptions);
        btOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(instance, AppOptions.class);
                // The Mode extra tells the started screen how it was opened: Start here, INTERNAL
                // for the editor tile, EXTERNAL for shared images.
                intent.putExtra("Mode", "Start");
                startActivity(intent);
            }
        });

        View vMakeup = findViewById(R.id.vMakeup);
        vMakeup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(instance, MakeupEditor.class);
                intent.putExtra("Mode", "INTERNAL");
                startActivity(intent);
            }
        });

        View vCamera = findViewById(R.id.vCamera);
        vCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the camera grant, request code 2002 is sent, and
                // onRequestPermissionsResult starts CameraMain once it is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(instance, CameraMain.class);
                        startActivity(intent);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 2002);
                    }
                } else {
                    Intent intent = new Intent(instance, CameraMain.class);
                    startActivity(intent);
                }
            }
        });


        View vMyPhotos = findViewById(R.id.vMyPhotos);
        vMyPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(instance, GalleryPhotos.class);
                intent.putExtra("Mode", "Start");
                startActivity(intent);
            }
        });

        ImageView ivNewFeed = (ImageView) findViewById(R.id.ivNewFeed);
        TextView tvNewFeed = (TextView) findViewById(R.id.tvNewFeed);
        Random random = new Random();
        String pkg = "";
        String appName = "Candy Camera";
        // nextInt() spans the full int range, including negatives, and Java's % keeps the sign, so
        // idx % 10 lies in -9..9. Only remainders 7, 8 and 9 choose BestieCam: 1237 gives 7 and
        // picks it, while -1237 gives -7 and falls to the other branch.
        int idx = random.nextInt();
        if (idx % 10 > 6) {
            pkg = "com.yubitu.android.BestieCam";
            appName = "BestieCam";
            ivNewFeed.setImageResource(R.drawable.icon_bestiecam);
        } else {
            pkg = "com.sytetra.android.FacyCam";
            ivNewFeed.setImageResource(R.drawable.icon_facycam);
        }
        // Copied into a final local so the click listener can capture it.
        final String targetPkg = pkg;
        ivNewFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "market://details?id=" + targetPkg;
                SysHelper.openMarketStore(url);
            }
        });
        // On resume, showNewsFeed may replace this text and the icon if NewsMgr has a feed item.
        tvNewFeed.setText(appName);
    }


    public void prepareFacialData(String saveFdPath, boolean forceUpdate) {
        Log.d("AppMain", "## prepareFacialData... " + saveFdPath);
        // onPreExecute shows the spinner on the UI thread. doInBackground writes the model files
        // and sets the native cache folder off the UI thread. onPostExecute hides the spinner back
        // on the UI thread.
        new AsyncTask<Void, Void, Boolean>() {
            final String venusFd = saveFdPath + "/Venus/";

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    File fd = new File(venusFd);
                    if (!fd.exists()) {
                        fd.mkdirs();
                    }
                    String fnName = saveFdPath + "/frontalface.xml";
                    File cf = new File(fnName);
                    // Only frontalface.xml is checked for existence; the Venus archive is unpacked
                    // together with it, so both are written or both skipped.
                    if (!cf.exists() || forceUpdate) {
                        Log.d("AppMain", "- Preparing facial files: " + fnName);
                        ResMgr.writeToFile("facial_model/frontalface.xml", fnName);
                        ResMgr.unZipFiles("facial_model/venus_reg.clm", venusFd);
                    }
                    // The cache folder is passed on even when nothing was rewritten, but only when
                    // the steps before it succeed.
                    NativeFunc.setCacheFolder(saveFdPath);
                    return true;
                } catch (Exception e) {
                    // Any failure skips setCacheFolder and returns false; onPostExecute still runs
                    // and hides the spinner.
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                hideLoading();
                Log.d("AppMain", "# Preparing all facial files DONE!");

                AppUtil.deletePath(venusFd);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading("Loading...");
            }
        }.execute();
    }


    public void showRedSign(View host) {
        try {
            // Before layout the host's width is 0, so nothing is placed until it has been
            // measured.
            if (host.getWidth() > 0) {
                // Worked example: with ms 54 and a host at x 100, y 400 and width 200, px is 318,
                // giving margins 264 and 382. The badge then spans 264 to 318, overlapping the
                // host's right edge by 2ms/3 and extending ms/3 past it.
                int ms = AppUtil.dp2Px(18.0f);
                int[] location = new int[2];
                host.getLocationOnScreen(location);
                int px = location[0] + host.getWidth() + ms / 3;
                int py = location[1];

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ms, ms);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                lp.setMargins(px - ms, py - ms / 3, 0, 0);
                redSignView.setLayoutParams(lp);
                redSignView.setVisibility(View.VISIBLE);
                redSignView.setTag(host);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showPopup(boolean withBanner) {
        try {
            // withBanner is true only on the first resume of an instance, as onResume passes it.
            NewsItem item = NewsMgr.getNextPopups(withBanner);
            if (item != null) {
                Log.showMsg("Show PopUp: " + item.title + ". Rate: " + item.rate);
                // In gold builds a popup whose package is already installed is skipped.
                if (goldVersion && SysHelper.isAppInstalled(item.packageName)) {
                    Log.d("AppMain", "App installed! Skipped...");
                } else {
                    Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(item.imagePath, 1);
                    if (bitmap != null) {
                        // The decoded bitmap is handed to the dialog, which recycles it when the
                        // close button or the image is tapped.
                        showXPromoApp(bitmap, item.packageName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showNewsBanner() {
        try {
            final View newsLayout = findViewById(R.id.newsLayout);

            final NewsItem item = NewsMgr.getNextNews();
            // With no item, the banner is hidden and the top image shown. With an item whose image
            // fails to decode, both views and the current bitmap stay as they were.
            if (item != null) {
                Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(item.imagePath, 1);
                if (bitmap != null) {
                    if (newsBitmap != null) {
                        newsBitmap.recycle();
                    }
                    newsBitmap = bitmap;
                    newsLayout.setVisibility(View.VISIBLE);
                    topGirlView.setVisibility(View.GONE);
                    newsPromoView.setImageBitmap(newsBitmap);
                    newsPromoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item.link.startsWith("http://")) {
                                SysHelper.openBrowser(item.link);
                            } else {
                                SysHelper.openMarketStore(item.link);
                            }
                        }
                    });
                }
            } else {
                newsLayout.setVisibility(View.GONE);
                topGirlView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showNewsFeed() {
        try {
            final NewsItem item = NewsMgr.getNextFeeds();
            if (item != null) {
                // As in the banner, the previous feed bitmap is recycled only after a new one has
                // decoded.
                Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(item.imagePath, 1);
                if (bitmap != null) {
                    if (feedBitmap != null) {
                        feedBitmap.recycle();
                    }
                    feedBitmap = bitmap;
                    ImageView ivNewFeed = (ImageView) findViewById(R.id.ivNewFeed);
                    ivNewFeed.setImageBitmap(feedBitmap);
                    ivNewFeed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item.link.startsWith("http://")) {
                                SysHelper.openBrowser(item.link);
                            } else {
                                SysHelper.openMarketStore(item.link);
                            }
                        }
                    });
                    TextView tvNewFeed = (TextView) findViewById(R.id.tvNewFeed);
                    tvNewFeed.setText(item.title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.d("AppMain", "### onStart().....");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d("AppMain", "### onPause().....");
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AppMain", "### onResume().....");

        try {
            // The first resume runs the persisted launch check and, when online, shows a popup
            // with banner and requests the news config. The config is requested after the banner,
            // feed and popup have been drawn from what NewsMgr already holds.
            if (launchCount == 0) {
                doFirstLaunchCheck();
                showNewsBanner();
                showNewsFeed();
                if (AppUtil.hasInternet()) {
                    showPopup(true);
                    NewsMgr.doGetNewsConfig(0);
                }
            } else {
                showNewsBanner();
                showNewsFeed();
                if (AppUtil.hasInternet()) {
                    showPopup(false);
                }
            }

            ViewGroup adsNativeLayout = (ViewGroup) findViewById(R.id.adsNativeLayout);
            AdsMgr.showNativeAdContent(instance, "<ADMOB_NATIVE_CONTENT_UNIT_ID>",
                    R.layout.ad_banner_content, adsNativeLayout);
            AdsMgr.showAdsInsters(instance);
            // Reached only when nothing above threw; if a step fails, launchCount stays 0 and the
            // next resume repeats the first-launch path.
            launchCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The auth listener is set again on every resume, replacing the previous one. A successful
        // login shares a post with a fixed title and this app's store link.
        FbMgr.setContext(instance);
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            @Override
            public void onLoginSuccess(String s) {
                Toast.makeText(instance, "Welcome " + s, Toast.LENGTH_SHORT).show();
                FbMgr.shareOnWall("Selfie Makeup Camera", "https://play.google.com/store/apps/details?id=com.makeupeditor.makeup");
            }

            @Override
            public void onLoginFailed(String s) {
                Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(boolean b, String s) {
                Toast.makeText(instance, s, Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Code 2001 is the storage request from onCreate and 2002 the camera request from the
            // camera tile. An empty grantResults, as from a cancelled request, throws inside the
            // try and is only logged. Any other code is ignored.
            switch (requestCode) {
                case 2001:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(instance, "Permission granted!", Toast.LENGTH_LONG).show();
                        initAppComponents();
                    } else {
                        Toast.makeText(instance, "Permission rejected! Your app may not work properly!", Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;
                case 2002:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(instance, "Permission granted!", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(instance, CameraMain.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(instance, "Permission rejected! Your app may work improperly!", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AppMain", "# onActivityResult");
        // Only the login request code is forwarded; every other result is dropped here.
        switch (requestCode) {
            case 0xface: // Facebook login request code
                FbMgr.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            // Back is consumed, so it never finishes the activity directly; leaving goes through
            // the exit dialog.
            case KeyEvent.KEYCODE_BACK:
                showExitDialog();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    public void doFirstLaunchCheck() {
        Log.d("AppMain", "## doActionFirstLaunch... ");
        try {
            cancelPushAlarm();
            // These counters persist across runs. The local launchCount here is the all-time
            // total, not the field.
            int offlineCount = PrefSave.getInt("App_Offline_Count", 0);
            int forceCount = PrefSave.getInt("App_ShowForce_Count", 0);
            int launchCount = PrefSave.getInt("App_Launch_Total", 0);
            long now = System.currentTimeMillis();
            // A missing key returns now as its default, so firstTime equals now only on the first
            // recorded launch; that comparison stores the install time further down.
            long firstTime = PrefSave.getLong("App_Install_Time", now);

            // An online launch reports the offline streak and whether this is the first launch
            // ever, then resets both streak counters; an offline launch extends the streak.
            if (!AppUtil.hasInternet()) {
                offlineCount++;
            } else {
                LibNet.logLaunchApp(offlineCount, launchCount <= 0);
                offlineCount = 0;
                forceCount = 0;
            }
            launchCount++;
            PrefSave.setInt("App_Launch_Total", launchCount);
            PrefSave.setInt("App_Offline_Count", offlineCount);

            // Worked example: the 20th consecutive offline launch sets forceCount to 1 and shows
            // the update dialog. By the 24th it reaches 5, which sets forceUpdate.
            if (offlineCount >= 20 && !AppUtil.hasInternet()) { //User is offline for a long time
                forceCount++;
            }
            PrefSave.setInt("App_ShowForce_Count", forceCount);

            if (firstTime == now) {
                PrefSave.setLong("App_Install_Time", now);
            }
            if (offlineCount >= 20) {//User is offline for a long time
                if (forceCount >= 5) {
                    forceUpdate = true;
                }
                showUpdateDialog();
            } else {
                if (AppUtil.hasInternet()) {
                    // The checks run on the persisted total: 15, 30 and 105 show the rating
                    // dialog, while 7 and 14 check for a new version. A multiple of both, such as
                    // 105, shows only the rating dialog.
                    if (launchCount % 15 == 0) {
                        showLoveDialog();
                    } else if (launchCount % 7 == 0) {
                        checkNewVersion();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void cancelPushAlarm() {
        try {
            final Intent intent = new Intent(AppMain.instance, PushReceiver.class);
            // The PendingIntent matches the one from schedulePushAlarm because the request code
            // and target component are the same; extras are not part of that match. FLAG_IMMUTABLE
            // is required from API 31.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(AppMain.instance, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) AppMain.instance.getSystemService(Context.ALARM_SERVICE);

            alarm.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void schedulePushAlarm() {
        // The delay is in seconds: 2 * 24 * 3600 is 172800, two days. Beta builds use 30 seconds,
        // and the value is multiplied by 1000 for milliseconds below.
        long startTime = 2 * 24 * 3600L;
        if (!goldVersion) {
            startTime = 30L;
        }

        try {
            String[] messages = {AppUtil.getStringRS(R.string.app_pn_msg1),
                    AppUtil.getStringRS(R.string.app_pn_msg2),
                    AppUtil.getStringRS(R.string.app_pn_msg3),
                    AppUtil.getStringRS(R.string.app_pn_msg4),
                    AppUtil.getStringRS(R.string.app_pn_msg5)
            };
            Random random = new Random();
            int idx = random.nextInt(messages.length);
            String message = messages[idx];

            Intent intent = new Intent(instance, PushReceiver.class);
            intent.putExtra("alarm_message", message);
            // FLAG_UPDATE_CURRENT replaces the extra in an existing matching PendingIntent, so the
            // alarm carries the latest randomly chosen message.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(instance, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device when it fires. Alarms do not survive a reboot.
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + startTime * 1000, pendingIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void exitApp() {
        try {
            // The alarm is armed first because it is held by the system's AlarmManager; it
            // outlives the process kill below, after which nothing in this method runs.
            schedulePushAlarm();
            NativeFunc.exit();
            this.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void showExitDialog() {
        try {
            final Dialog dialog = new Dialog(this, R.style.dialog_style);
            dialog.setContentView(R.layout.app_dialog_ads);
            TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
            tvMessage.setText("Do you want to exit Makeup?");

            Button btAct1 = (Button) dialog.findViewById(R.id.btAct1);
            btAct1.setText("Cancel");
            btAct1.setVisibility(View.VISIBLE);
            btAct1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            Button btAct2 = (Button) dialog.findViewById(R.id.btAct2);
            btAct2.setText("Exit");
            btAct2.setVisibility(View.VISIBLE);
            btAct2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitApp();
                }
            });

            // The dialog shows a native ad below its message; Cancel only dismisses it and Exit
            // calls exitApp.
            ViewGroup adsNativeLayout = (ViewGroup) dialog.findViewById(R.id.adsNativeLayout);
            AdsMgr.showNativeAdInstall(instance, "<ADMOB_NATIVE_INSTALL_UNIT_ID>", R.layout.ad_app_install, adsNativeLayout);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void showAlertDialog(Context context, String title, String message) {
        // Takes any Context, so other screens can call it without this activity. Both close
        // buttons only dismiss, and the No and Cancel buttons are hidden.
        final Dialog dialog = new Dialog(context, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        Button btClose = (Button) dialog.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btOK = (Button) dialog.findViewById(R.id.btOK);
        btOK.setText("Close");
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btNo = (Button) dialog.findViewById(R.id.btNo);
        btNo.setVisibility(View.GONE);
        Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        btCancel.setVisibility(View.GONE);

        dialog.show();
    }


    public void showLoveDialog() {
        final Dialog dialog = new Dialog(instance, R.style.dialog_style);
        dialog.setContentView(R.layout.loveapp_dialog);
        ImageView ivStarLove = (ImageView) dialog.findViewById(R.id.ivStarLove);
        // starAnimation is set in initAppComponents, so it is assigned only after the storage
        // permission path has run.
        ivStarLove.startAnimation(starAnimation);
        Button btNo = (Button) dialog.findViewById(R.id.btNo);
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btOK = (Button) dialog.findViewById(R.id.btOK);
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // OK opens this app's own store page after dismissing.
                SysHelper.openMarketStore("market://details?id=com.makeupeditor.makeup");
            }
        });

        dialog.show();
    }


    public void showUpdateDialog() {
        String msg = "You have not update the app for a long time. Some features were out of date and may not work properly any more. Do you want to check for update now?";
        if (forceUpdate) {
            msg = "You have not update the app for a long time. Some features were out of date and may not work properly any more. Please activate your Internet connection and try again!";
        }
        final Dialog dialog = new Dialog(instance, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        // Not cancelable, so back and outside taps do nothing. In the forced variant the Update
        // button is hidden and Quit is the only way out; Quit finishes the activity.
        dialog.setCancelable(false);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(" Checking for Update");
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(msg);
        Button btClose = (Button) dialog.findViewById(R.id.btClose);
        btClose.setVisibility(View.GONE);
        if (!forceUpdate) {
            Button btOK = (Button) dialog.findViewById(R.id.btOK);
            btOK.setText("Update");
            btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (!AppUtil.hasInternet()) {
                        Toast.makeText(instance, "Not Internet connection", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(instance, "Updated Successfully!", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Button btOK = (Button) dialog.findViewById(R.id.btOK);
            btOK.setVisibility(View.GONE);
        }
        Button btNo = (Button) dialog.findViewById(R.id.btNo);
        btNo.setText("Quit");
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppMain.this.finish();
            }
        });
        Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        btCancel.setVisibility(View.GONE);
        dialog.show();
    }


    public void showNewVersionDialog(String msg, final String url, String force) {
        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("New version");
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(msg);
        Button btClose = (Button) dialog.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btOK = (Button) dialog.findViewById(R.id.btOK);
        btOK.setText("Update");
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (url.startsWith("http://")) {
                    SysHelper.openBrowser(url);
                } else if (url.startsWith("market://")) {
                    SysHelper.openMarketStore(url);
                } else {
                    String packageName = "com.makeupeditor.makeup";
                    SysHelper.openMarketStore("market://details?id=" + packageName);
                }
                dialog.dismiss();
            }
        });
        Button btNo = (Button) dialog.findViewById(R.id.btNo);
        Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        btCancel.setVisibility(View.GONE);
        // force must not be null; checkNewVersion passes "0" when the server list has no third
        // entry. Only "1" removes Close and turns No into Quit; every other value gives Later.
        if (force.equals("1")) {
            btClose.setVisibility(View.GONE);
            btNo.setText("Quit");
            btNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppMain.this.finish();
                }
            });
        } else {
            btNo.setText("Later");
            btNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }


    public void checkNewVersion() {
        Log.d("AppMain", "## doCheckNewVersion... ");
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The network call runs off the UI thread, and the dialog is posted back with
                // runOnUiThread. The list is read as message, url and, when given, force.
                final List<String> finList = LibNet.doCheckNewVersion();
                // A null result or one with fewer than two entries shows nothing; for example, a
                // two-entry list opens the dialog with force "0".
                if (finList != null && finList.size() >= 2) {
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            instance.showNewVersionDialog(finList.get(0), finList.get(1),
                                    finList.size() > 2 ? finList.get(2) : "0");
                        }
                    });
                }
            }
        };
        thread.start();
    }


    public void showXPromoApp(final Bitmap bitmap, final String pkg) {
        Log.d("AppMain", "## showXPromoApp ... ");
        try {
            final Dialog dialog = new Dialog(this, R.style.dialog_style);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup dlgLayoutHost = (ViewGroup) inflater.inflate(R.layout.xpromo_dialog, null);

            // Fits the bitmap inside the screen minus 40dp of width and 100dp of height while
            // keeping its aspect ratio. Example on 1080x1920 at density 3: the box is 960x1620. A
            // 600x800 image scaled to full height would be 1215 wide, so it is capped at 960 wide
            // and 1280 tall.
            int maxWidth = AppMain.screenWidth - AppUtil.dp2Px(40.0f);
            int maxHeight = AppMain.screenHeight - AppUtil.dp2Px(100.0f);
            int width = (int) (maxHeight / (float) bitmap.getHeight() * bitmap.getWidth());
            int height = maxHeight;
            if (width > maxWidth) {
                width = maxWidth;
                height = (int) (maxWidth / (float) bitmap.getWidth() * bitmap.getHeight());
            }
            dialog.addContentView(dlgLayoutHost, new ViewGroup.LayoutParams(width, height));
            Button btClose = (Button) dialog.findViewById(R.id.btClose);
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recycling here is safe because the dialog is dismissed right after and the
                    // bitmap is not used again.
                    bitmap.recycle();
                    dialog.dismiss();
                }
            });
            ImageView ivPromo = (ImageView) dialog.findViewById(R.id.ivPromo);
            ivPromo.setImageBitmap(bitmap);
            ivPromo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bitmap.recycle();
                    dialog.dismiss();
                    String url = "market://details?id=" + pkg;
                    SysHelper.openMarketStore(url);
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void showLoading(String message) {
        try {
            // Only one spinner dialog is kept; a showing one is dismissed before its reference is
            // replaced.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = new Dialog(instance, R.style.dialog_style);
            ProgressBar pbLoading = new ProgressBar(instance);
            loadingDialog.addContentView(pbLoading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Cancelable, so back can hide the spinner before prepareFacialData finishes.
            loadingDialog.setCancelable(true);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideLoading() {
        // The reference is kept after dismissing, and a later dismiss of an already hidden dialog
        // has no effect.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
