/*
 * Main screen: builds a two-column grid of online text categories, shows a banner ad and an app
 * wall button, and may show an update check and a remote recommendation. Each resume refreshes the
 * remote config, starts a category download and registers refreshObserver for
 * OnlineTextCategoriesUpdated, so refreshBtns rebuilds the grid when the download finishes.
 * onPause unregisters it, so notifications posted while paused are missed. Banner loading, the
 * recommendation and the more button all depend on RemoteManager.inReview being false.
 */
package com.welbelix.zhizuoqi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loveplusplus.update.UpdateChecker;
import com.loveplusplus.update.UpdateDialog;
import com.welbelix.lib.NotificationCenter;
import com.welbelix.lib.RateManager;
import com.welbelix.lib.RemoteManager;
import com.welbelix.lib.UserDefaults;
import com.welbelix.lib.WeixinManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qq.e.ads.appwall.APPWall;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MainActivity extends FragmentActivity {
	Button btn_more;
	/**
	 * Rows that refreshBtns added, kept so the next refresh removes only these and leaves other
	 * children of buttonContainer alone.
	 */
	public ArrayList<View> lines = new ArrayList<View>();
	public LinearLayout buttonContainer;
	/**
	 * NotificationCenter calls this when AddTextManager posts OnlineTextCategoriesUpdated after a
	 * reload.
	 */
	Observer refreshObserver = new Observer() {
		@Override
        public void update(Observable observable, Object data) {
			refreshBtns();
        }
	};
	ViewGroup bannerContainer;
	BannerView bv;
	InterstitialAD iad;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		UpdateChecker.checkForDialog(this);
		// Shows the recommendation only outside review, when both text and link are non-empty and
		// the text differs, ignoring case, from the one stored under recommand_hint. The text is
		// stored before the dialog, so each distinct text appears once.
		if (!RemoteManager.sharedManager().inReview()) {
			if (RemoteManager.sharedManager().recommandDesc().length() > 0 && 
				RemoteManager.sharedManager().recommandUrl().length() > 0) {
				String hint = UserDefaults.standardUserDefaults().stringForKey("recommand_hint", "");
				if (!hint.equalsIgnoreCase(RemoteManager.sharedManager().recommandDesc())) {
					UserDefaults.standardUserDefaults().setObject("recommand_hint", RemoteManager.sharedManager().recommandDesc());
					UpdateDialog.show2(this, "提示", RemoteManager.sharedManager().recommandDesc(), 
									   		  RemoteManager.sharedManager().recommandUrl());
				}
			}
		}

		WeixinManager.sharedManager().regWeixin(this);

		buttonContainer = (LinearLayout) findViewById(R.id.container);
		
		// mOptions must exist before refreshBtns, which passes it to displayImage; thumbnails are
		// cached in memory and on disk and drawn with rounded corners of radius 5.
		mOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().displayer(new RoundedBitmapDisplayer(5)).build();
		// Draws the categories AddTextManager loaded from disk when it was built, before any
		// download has finished.
		refreshBtns();
		
		bannerContainer = (ViewGroup) findViewById(R.id.bannerAD);
		bv = new BannerView(this, ADSize.BANNER, "YOUR_GDT_APP_ID", "YOUR_BANNER_POS_ID");
		bv.setRefresh(30);
		bv.setADListener(new AbstractBannerADListener() {

			@Override
			public void onNoAD(int arg0) {
				Log.i("AD_DEMO", "BannerNoAD，eCode=" + arg0);
			}
			@Override
			public void onADReceiv() {
				Log.i("AD_DEMO", "ONBannerReceive");
			}
		});
		bannerContainer.addView(bv);
		// The banner view is always added, but it asks for an ad only outside review.
		if (!RemoteManager.sharedManager().inReview()) {
			bv.loadAD();
		}
		
		// The wall is created once here and shown each time the more button is pressed.
		final APPWall wall = new APPWall(this, "YOUR_GDT_APP_ID", "YOUR_APPWALL_POS_ID");
		btn_more = (Button) findViewById(R.id.btn_more);
		btn_more.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				wall.doShowAppWall();
            }
		});

		RateManager.sharedManager().updateRate(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		RemoteManager.sharedManager().updateConfig();
		AddTextManager.sharedManager().updateCategories();
		
		// Shown only outside review; nothing in this class hides it again.
		if (!RemoteManager.sharedManager().inReview()) {
			btn_more.setVisibility(View.VISIBLE);
		}
		
		// Registered on every resume and removed in onPause, so each resume and pause pair adds
		// and removes it once.
		NotificationCenter.defaultCenter().addObserver(AddTextManager.OnlineTextCategoriesUpdated, refreshObserver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
		
		NotificationCenter.defaultCenter().removeObserver(AddTextManager.OnlineTextCategoriesUpdated, refreshObserver);
	}
	
	/**
	 * Created on first use and then reused by showAD and showAsPopup.
	 */
	private InterstitialAD getIAD() {
	    if (iad == null) {
	      iad = new InterstitialAD(this, "YOUR_GDT_APP_ID", "YOUR_INTERSTITIAL_POS_ID");
	    }
	    return iad;
	  }
	
	/**
	 * Each call replaces the listener, then starts a load; the ad is shown full screen once it
	 * arrives.
	 */
	private void showAD() {
	    // 设置广告监听器
		getIAD().setADListener(new AbstractInterstitialADListener() {

	      @Override
	      public void onNoAD(int arg0) {
	        Log.i("AD_DEMO", "LoadInterstitialAd Fail:" + arg0);
	      }

	      @Override
	      public void onADReceive() {
	        iad.show();
	      }
	    });
	    iad.loadAD();
	  }

	  /**
	   * Same as showAD, but the received ad is shown as a popup window.
	   */
	  private void showAsPopup() {
		  getIAD().setADListener(new AbstractInterstitialADListener() {

			  @Override
			  public void onNoAD(int arg0) {
				  Log.i("AD_DEMO", "LoadInterstitialAd Fail:" + arg0);
			  }
			  
			  @Override
			  public void onADReceive() {
				  iad.showAsPopupWindow();
			  }
		  });
		  iad.loadAD();
	  }
	  
	  /**
	   * Rebuilds the grid from scratch: removes the rows from the last call, then inflates one row
	   * per pair of categories. With 5 categories, rows are made for i = 0, 2 and 4; the last row
	   * fills btn1 with category 4 and hides btn2 and text2 because 5 is not below 5.
	   */
	  public void refreshBtns () {
		  if (buttonContainer != null) {
			  //Remove all buttons
			  for (int i = 0; i < lines.size(); i++) {
				  View line = lines.get(i);
				  buttonContainer.removeView(line);
			  }
			  lines.clear();
			  
			  LayoutInflater inflater = getLayoutInflater();
			  ArrayList<TextGifCategory> categories = AddTextManager.sharedManager().categories;
			  // Steps by two because each row holds two categories.
			  for (int i = 0; i < categories.size(); i += 2) {
				  LinearLayout line = (LinearLayout)inflater.inflate(R.layout.makefragment_line, null);
				  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				  buttonContainer.addView(line, params);
				  lines.add(line);
				  
				  ImageView btn1 = (ImageView)line.findViewById (R.id.btn1);
				  TextView t = (TextView)line.findViewById(R.id.text1);
				  if (i < categories.size()) {
					  final TextGifCategory cate = categories.get(i);
					  ImageLoader.getInstance().displayImage(cate.strThumbURL, btn1, mOptions);
					  btn1.setOnClickListener(new View.OnClickListener() {
						  @Override
						  public void onClick(View v) {
							  startAddTextActivity(cate);
						  }
					  });
					  t.setText(cate.strCategoryName);
				  }else {
					  btn1.setVisibility(View.INVISIBLE);
					  t.setVisibility(View.INVISIBLE);
				  }
				  
				  ImageView btn2 = (ImageView)line.findViewById (R.id.btn2);
				  TextView t2 = (TextView)line.findViewById(R.id.text2);
				  // The right-hand slot is empty when the count is odd, so its views are made
				  // invisible but still take space.
				  if ((i + 1) < categories.size()) {
					  final TextGifCategory cate = categories.get(i + 1);
					  t2.setText(cate.strCategoryName);
					  ImageLoader.getInstance().displayImage(cate.strThumbURL, btn2, mOptions);
					  btn2.setOnClickListener(new View.OnClickListener() {
						  @Override
						  public void onClick(View v) {
							  startAddTextActivity(cate);
						  }
					  });
				  }else {
					  btn2.setVisibility(View.INVISIBLE);
					  t2.setVisibility(View.INVISIBLE);
				  }
			  }
		  }
	  }

	private DisplayImageOptions mOptions;
	private void startPhotoActivity() {
	}
	/**
	 * Hands the chosen category to AddTextActivity.switchActivity together with the intent.
	 */
	private void startAddTextActivity(TextGifCategory cate) {
		Intent intent = new Intent(this, AddTextActivity.class);
		AddTextActivity.switchActivity(this, intent, cate);
	}
}
