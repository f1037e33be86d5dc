/*
 * Runs the app's options screen. onCreate loads the layout, stores the activity in the static
 * instance field, then calls initLayout to attach a click listener to each row or button. Those
 * listeners and the FbMgr callbacks reach the activity through that static field, so it must be
 * set before initLayout runs. The sign-in row's label, button text and share button follow
 * FbMgr.isSignedIn(). initLayout sets them once, the sign-out click resets them directly, and
 * updateFacebookState refreshes them after a login callback or the matching activity result.
 * onResume registers the FbMgr context and auth listener again and shows the ads each time the
 * screen comes back to the foreground.
 */
package com.sytetra.android.BeMakeup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.makeupeditor.makeup.R;
import com.sytetra.android.BeMakeup.cloud.FbMgr;
import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.AppShare;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.SysHelper;

public class AppOptions extends Activity
{
	/**
	 * Static reference to the live activity, used as the Context for toasts, intents and FbMgr.
	 * Each onCreate overwrites it, and nothing here clears it.
	 */
	public static AppOptions	instance	=	null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
		Log.d("AppMain", "## onCreate ...");
		
		this.setContentView(R.layout.app_options);
		
		// Assigned before initLayout so the listeners built there, and the FbMgr setup in
		// onResume, see a non-null instance.
		instance	=	this;
	    initLayout();
    }
	
	public void initLayout()
	{
		Log.d("AppMain", "## initLayout ... ");
		
		// Back Button:
		
		ViewGroup  vBack = (ViewGroup)findViewById(R.id.vBack);
		// The back row and the close button both just finish the activity and return to whatever
		// launched it.
		OnClickListener onBack = new  OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  finish();
		  }
		};
		vBack.setOnClickListener(onBack);
		
		// Close Button:
		
		Button  btClose = (Button)findViewById(R.id.btClose);
		OnClickListener onClose = new  OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  finish();
		  }
		};
		btClose.setOnClickListener(onClose);
	
		// Facebook Fans Button:
		
		ViewGroup  vFbFans = (ViewGroup)findViewById(R.id.vFbFans);
		OnClickListener onFbFans = new  OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  SysHelper.showFacebookLike();
		  }
		};
		vFbFans.setOnClickListener(onFbFans);

		// Google+ Fans Button:
		
		ViewGroup  vGFans = (ViewGroup)findViewById(R.id.vGFans);
		OnClickListener onGFans = new  OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  SysHelper.showGPlusLike();
		  }
		};
		vGFans.setOnClickListener(onGFans);
		
		// G+ Button:
		
		ViewGroup  vGPlus 	 = (ViewGroup)findViewById(R.id.vGPlus);
		TextView  tvGPlus 	 = (TextView)findViewById(R.id.tvGPlus);
		Button     btGPlus 	 = (Button)findViewById(R.id.btGPlus);
		Button     btGShare = (Button)findViewById(R.id.btGShare);
		
		// The G+ row and its widgets are hidden in every case. setVisibility is called on each
		// one, so all four ids must exist in the layout.
		vGPlus.setVisibility(View.GONE);
		tvGPlus.setVisibility(View.GONE);
		btGPlus.setVisibility(View.GONE);
		btGShare.setVisibility(View.GONE);
		
		// Facebook Button:
		
		ViewGroup  vFacebook 	= (ViewGroup)findViewById(R.id.vFacebook);
		// Declared final so the anonymous listeners below can change these views after sign-out.
		final TextView  tvFacebook 	= (TextView)findViewById(R.id.tvFacebook);
		final Button     btFacebook = (Button)findViewById(R.id.btFacebook);
		final Button     btFbShare = (Button)findViewById(R.id.btFbShare);
		
		vFacebook.setVisibility(View.VISIBLE);
		
		// Sets the starting state. When signed in it shows the user name, Logout and the share
		// button; otherwise it shows the default label and Login, and hides share.
		if (FbMgr.isSignedIn())
		{
			tvFacebook.setText(FbMgr.getUserName());
			btFacebook.setText("Logout");
			btFbShare.setVisibility(View.VISIBLE);
		}
		else
		{
			tvFacebook.setText("Facebook");
			btFacebook.setText("Login");
			btFbShare.setVisibility(View.GONE);
		}
		
		
		OnClickListener onFacebook = new OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  // Connectivity is checked first. With no connection a toast appears and neither
			  // sign-in nor sign-out runs.
			  if (SysHelper.hasInternet() == false)
			  {
					Toast.makeText(AppOptions.instance, "No Internet connection", Toast.LENGTH_SHORT).show();			  
					return;
			  }
			  
			  // Sign-out updates the views right away. Sign-in leaves them unchanged here; they
			  // change only when the auth listener or onActivityResult calls updateFacebookState.
			  if (FbMgr.isSignedIn())
			  {
				  FbMgr.signOut();
				  tvFacebook.setText("Facebook");
				  btFacebook.setText("Login");
				  btFbShare.setVisibility(View.GONE);
			  } 
			  else
			  {
				  FbMgr.signIn();  
			  }
		  }
		};
		btFacebook.setOnClickListener(onFacebook);
		
		OnClickListener onFbShare = new OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  // Same connectivity guard as sign-in, placed before the wall share with its fixed
			  // title and store address.
			  if (SysHelper.hasInternet() == false)
			  {
					Toast.makeText(AppOptions.instance, "No Internet connection", Toast.LENGTH_SHORT).show();			  
					return;
			  }
			  
			  FbMgr.shareOnWall("Selfie Makeup Camera", "https://play.google.com/store/apps/details?id=com.makeupeditor.makeup");
		  }
		};
		btFbShare.setOnClickListener(onFbShare);
		
		// Instagram Button:
		
		ViewGroup  vInsta 		 = (ViewGroup)findViewById(R.id.vInsta);
		TextView  tvInsta 		 = (TextView)findViewById(R.id.tvInsta);
		Button     btInsta 	 	 = (Button)findViewById(R.id.btInsta);
		
		// The Instagram row and its widgets are hidden in every case, like the G+ row.
		vInsta.setVisibility(View.GONE);
		tvInsta.setVisibility(View.GONE);
		btInsta.setVisibility(View.GONE);
		
		// About Button:
		
		ViewGroup  vAbout = (ViewGroup)findViewById(R.id.vAbout);
		OnClickListener onAbout = new  OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  showAboutDialog();
		  }
		};
		vAbout.setOnClickListener(onAbout);
		
		// Help Button:
		
		ViewGroup  vHelp = (ViewGroup)findViewById(R.id.vHelp);
		OnClickListener onHelp = new  OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
		  }
		};
		vHelp.setOnClickListener(onHelp);
		
		// Rate Us Button:
		
		ViewGroup  vRateUs = (ViewGroup)findViewById(R.id.vRateUs);
		OnClickListener onRateUs = new  OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  SysHelper.openMarketStore("market://details?id=com.makeupeditor.makeup");
		  }
		};
		vRateUs.setOnClickListener(onRateUs);
		
		// More Apps Button:
		
		ViewGroup  vMoreApps = (ViewGroup)findViewById(R.id.vMoreApps);
		OnClickListener onMoreApps = new  OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
		  }
		};
		vMoreApps.setOnClickListener(onMoreApps);
		
		// Contact Button:
		
		ViewGroup  vContact = (ViewGroup)findViewById(R.id.vContact);
		OnClickListener onContact = new  OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  // Launching the chooser is wrapped in try, so a failure only prints a stack trace
			  // and the click handler does not crash.
			  try
			  {
				  Intent intent = new Intent(Intent.ACTION_SEND);
				  intent.setType("text/plain");
		          intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@makeup-app.example"});
		          intent.putExtra(Intent.EXTRA_SUBJECT, "Selfie Makeup Camera support"); 
		          intent.putExtra(Intent.EXTRA_TEXT, "..."); 
		          instance.startActivity(Intent.createChooser(intent, "Send Message"));
			  }
			  catch(Exception e)
			  {
				  e.printStackTrace();
			  }
		  }
		};
		vContact.setOnClickListener(onContact);
		
		
		// Legal Button:
		
		ViewGroup  vLegal = (ViewGroup)findViewById(R.id.vLegal);
		OnClickListener onLegal = new  OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  // Opens InAppBrowser with the WebUrl extra set to LegalNotices. The privacy row uses
			  // the same extra with PrivacyPolicy.
			  Intent intent = new Intent(AppOptions.instance, InAppBrowser.class);
			  intent.putExtra("WebUrl", "LegalNotices");
			  startActivity(intent);
		  }
		};
		vLegal.setOnClickListener(onLegal);
		
		// Privacy Button:
		
		ViewGroup  vPrivacy = (ViewGroup)findViewById(R.id.vPrivacy);
		OnClickListener onPrivacy = new  OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  Intent intent = new Intent(AppOptions.instance, InAppBrowser.class);
			  intent.putExtra("WebUrl", "PrivacyPolicy");
			  startActivity(intent);
			  
			  // After starting the browser, shows a message and calls AppShare.resetShared() when
			  // AppMain.isGold() returns false.
			  if (AppMain.isGold() == false)
			  {
				  Log.showMsg("Shared reset!");
				  AppShare.resetShared();
			  }
		  }
		};
		vPrivacy.setOnClickListener(onPrivacy);
		
		// Reset Button:
		
		ViewGroup vReset = (ViewGroup)findViewById(R.id.vReset);
		OnClickListener onReset = new  OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  // Reads the AppMain.goldVersion field directly, not isGold(). Only non-gold builds
			  // reset shared state, but the Done toast and finish run in every case.
			  if (AppMain.goldVersion == false)
			  {
				  Log.showMsg("This is beta version! Reset Shared feature!");
				  AppShare.resetShared();
			  }
			  
			  Toast.makeText(AppOptions.instance, "Done", Toast.LENGTH_LONG).show();
			  finish();
		  }
		};
		vReset.setOnClickListener(onReset);
	}
	
	public void showAboutDialog()
	{
		Log.d("AppMain", "## showAboutDialog ... ");
		
		// The dialog has its own layout. Its close button is looked up on the dialog, because
		// R.id.btClose also names the activity's own close button, which only dismisses the dialog
		// here.
		final Dialog dialog =	new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.about_dialog);
		
		// layout:
		
		Button  btClose = (Button)dialog.findViewById(R.id.btClose);
		OnClickListener onClose = new OnClickListener()
		{
		  @Override
		  public void onClick(View  v)
		  {
			  dialog.dismiss();
		  }
		};
		btClose.setOnClickListener(onClose);

		// show dialog:
		
		dialog.show();
	}
	
	// Activity Events

	@Override
	protected void onStart()
	{
	   super.onStart();
		Log.d("AppMain", "### onStart().....");
	}
		
	@Override
	protected void onPause()
	{
	   super.onPause();
		Log.d("AppMain", "### onPause().....");
	}
		
	@Override
	protected void onResume()
	{
	   super.onResume();
		Log.d("AppMain", "### onResume().....");
		
		// Init Facebook Manager:
		
		FbMgr.setContext(instance);
		FbMgr.setAuthListener(new FbMgr.AuthListener()
		{
			// A successful login greets the user and refreshes the sign-in row; a failed login
			// only shows a toast and leaves the row unchanged.
			@Override
			public void onLoginSuccess(String name)
			{
				Toast.makeText(AppOptions.instance, "Welcome " + name, Toast.LENGTH_SHORT).show();  
				updateFacebookState();
			}
			
			@Override
			public void onLoginFailed(String error)
			{
				Toast.makeText(AppOptions.instance, "Login Failed", Toast.LENGTH_SHORT).show();  
			}
			
			@Override
			public void onResult(boolean success, String message)
			{
				Toast.makeText(AppOptions.instance, message, Toast.LENGTH_SHORT).show();  
			}
		});
		
		// Init Ads Manager:
		
		final ViewGroup ads_layout = (ViewGroup)findViewById(R.id.adsLayout);
		
		 // The banner is placed in adsLayout, and the interstitial is requested on each resume as
		 // well.
		 AdsMgr.showAdsBanner(instance, ads_layout);
		 AdsMgr.showAdsInsters(instance);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		Log.d("AppMain", "# onActivityResult");
		
		// Only request code 64206 is passed to FbMgr, followed by a view refresh; every other
		// request code is ignored.
		switch (requestCode)
		{
			case 64206:
				FbMgr.onActivityResult(requestCode, responseCode, intent);
				updateFacebookState();
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Changes the views only when signed in, since the signed-out state is applied by the sign-out
	 * click itself. Any exception from the view lookups or FbMgr is printed and swallowed so the
	 * calling callback keeps running.
	 */
	public void updateFacebookState()
	{
		try
		{
			if (FbMgr.isSignedIn())
			{
				final TextView  tvFacebook 	= (TextView)findViewById(R.id.tvFacebook);
				final Button     btFacebook = (Button)findViewById(R.id.btFacebook);
				final Button     btFbShare = (Button)findViewById(R.id.btFbShare);
				
				tvFacebook.setText(FbMgr.getUserName());
				btFacebook.setText("Logout");
				btFbShare.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}
}
