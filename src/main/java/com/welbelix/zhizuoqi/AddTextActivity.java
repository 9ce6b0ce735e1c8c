/*
 * Screen where the user types text onto a chosen text GIF template, previews the result and shares
 * it. The category arrives through a static field set by switchActivity; the grid lists its
 * templates, tapping one calls refreshGif, and the edit box feeds modifyName, which stores the
 * text on the current TextGifInfo and regenerates. NotificationCenter observers refresh the grid
 * when the category updates and the preview when a generated GIF arrives. Banner and interstitial
 * ads load only outside review mode.
 */
package com.welbelix.zhizuoqi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.welbelix.lib.EGOLoader;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.MMAlert;
import com.welbelix.lib.NotificationCenter;
import com.welbelix.lib.RemoteManager;
import com.welbelix.lib.WeixinManager;
import com.welbelix.libgif.BitmapUtil;
import com.welbelix.libgif.GifViewManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AddTextActivity extends Activity {
	/**
	 * Replaced by category.gifs in updateCategory; the adapter holds the same list reference.
	 */
	private ArrayList<TextGifInfo> gifs=new ArrayList<TextGifInfo>();
	
	private GridView mGridView;
	private ThumbAdapter myAdapter;
	private TextGifCategory category;
	private Handler mHandler;
	private TextGifInfo curGif;
	/**
	 * -1 means no template selected yet; the first update or edit selects index 0.
	 */
	private int curIndex;
	private EditText mInputEdit;
	private View mInputContainer;
	private Button mModifyNameButton;
	private GifImageView mImageView;
	
	/**
	 * One action per share-sheet row, kept in the same order as the row items.
	 */
	public interface Operator{
		public void work(); 
	}
	
	/**
	 * Static handoff read in onCreate; an activity started without switchActivity gets whatever
	 * category was set last, possibly null.
	 */
	private static TextGifCategory g_cate;
	public static void switchActivity(Context context,Intent intent, 
			TextGifCategory cate){
		g_cate = cate;
		context.startActivity(intent);
	}
	
	private Observer mUpdateObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			updateCategory();
		}
	};
	
	/**
	 * When a generated GIF is announced, reloads the preview for the current text; any failure is
	 * swallowed and the previous image stays.
	 */
	private Observer mGifObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			if(curGif!=null){
				try {
					byte[] imageData = curGif.existGifData(curGif.textArray());
					if(imageData!=null){
						mImageView.setImageDrawable(new GifDrawable(imageData));
					}
				} catch (Throwable e) {}
			}
		}
	};
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addtext_layout);
		curIndex = -1;
		mHandler = new Handler();
		category = g_cate;

		mImageView = (GifImageView)findViewById(R.id.imageView1);
		mInputContainer = findViewById(R.id.container_input);
		mGridView = (GridView)findViewById(R.id.gridview1);
		myAdapter = new ThumbAdapter(AddTextActivity.this, gifs, 
				new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build());
		if(mGridView!=null)
		{
			mGridView.setAdapter(myAdapter);
		}
		mInputEdit = (EditText)findViewById(R.id.input_edit);
		mModifyNameButton = (Button)findViewById(R.id.btn_modify);
		mModifyNameButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Visible panel: non-empty text closes it and applies the text, while empty text
				// applies "" but leaves the panel open.
				if(mInputContainer.getVisibility()==View.VISIBLE){
					//hide
					String text = mInputEdit.getText().toString();
					if(text!=null&&text.length()>0){
						// Restores the button's label from the editing state back to the idle one.
						mModifyNameButton.setText("修改文字");
						mInputContainer.setVisibility(View.INVISIBLE);
						modifyName(text);
					}else{
						modifyName("");
					}
				}else{
					//显示
					showInputContainer();
				}
				
			}
		});

		Button btn = (Button)findViewById(R.id.btn_back);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				tryBack();
			}
		});

		Button btn1 = (Button)findViewById(R.id.btn_sharing);
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onClickSend();
			}
		});
		
		mInputContainer.setVisibility(View.INVISIBLE);
		
		
		// Both observers are removed again in onDestroy so they do not outlive the activity.
		NotificationCenter.defaultCenter().addObserver(TextGifCategory.OnlineTextCategoryUpdated, mUpdateObserver);
		NotificationCenter.defaultCenter().addObserver(TextGifInfo.OnlineTextGifUpdated, mGifObserver);
		if(category!=null)
		{
			// updateCategory then shows whatever templates the category already holds; later
			// updates arrive through mUpdateObserver.
			category.updateGifs();
			updateCategory();
		}
		
		bannerContainer = (ViewGroup)this.findViewById(R.id.bannerAD);
		bv = new BannerView(this, ADSize.BANNER, "APP_ID", "BANNER_POS_ID");
	    // 设置广告轮播时的时间间隔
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
	    // Ads load only when RemoteManager says the app is not in review; random() > 0.7 shows the
	    // interstitial on about 30% of creations.
	    if(!RemoteManager.sharedManager().inReview()){
		    bv.loadAD();
		    if(Math.random()>0.7){
		    	showAD();
		    }
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		// Creates the manager's Handler on the main thread so frame updates are applied there.
		GifViewManager.sharedManager(this).play();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops the draw thread and discards pending frame updates while the screen is hidden.
		GifViewManager.sharedManager(this).pause();
	}
	
	@Override
	protected void onDestroy() {
		NotificationCenter.defaultCenter().removeObserver(TextGifInfo.OnlineTextGifUpdated, mGifObserver);
		NotificationCenter.defaultCenter().removeObserver(TextGifCategory.OnlineTextCategoryUpdated, mUpdateObserver);
		super.onDestroy();
	}


	ViewGroup bannerContainer;
	BannerView bv;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back while the text panel is open only closes the panel and is not passed to the
		// superclass.
		if (KeyEvent.KEYCODE_BACK == keyCode  && mInputContainer.getVisibility()==View.VISIBLE) {
			mInputContainer.setVisibility(View.INVISIBLE);
			mModifyNameButton.setText("修改文字");
			ret = false;
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	InterstitialAD iad;
	/**
	 * Lazily creates one interstitial that showAD and showAsPopup reuse.
	 */
	private InterstitialAD getIAD() {
		if (iad == null) {
			iad = new InterstitialAD(this, "APP_ID", "INTERSTITIAL_POS_ID");
		}
		return iad;
	}

	private void showAD() {
		// The listener is replaced on each call, and the ad is shown only after it has loaded.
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

	private void showAsPopup() {
		// Same load flow as showAD, but the loaded ad is shown as a popup window.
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
	
	private void tryBack() {
		// Back first closes the text panel; only a second press finishes the activity.
		if(mInputContainer.getVisibility()==View.VISIBLE){
			mInputContainer.setVisibility(View.INVISIBLE);
			mModifyNameButton.setText("修改文字");
		}else{
			finish();
		}
	}

	private void showInputContainer() {
		mInputContainer.setVisibility(View.VISIBLE);
		// The guide view previews the existing GIF and the edit box is prefilled with the first
		// text entry.
		GifImageView gifGuide = (GifImageView)findViewById(R.id.gif_guide);
		if(curGif!=null){
			try {
				byte[] imageData = curGif.existGifData(curGif.textArray());
				if(imageData != null)
					gifGuide.setImageDrawable(new GifDrawable(imageData));
				ArrayList<String> arr = curGif.textArray();
				if(arr.size() > 0){
					mInputEdit.setText(arr.get(0));
				}
			} catch (Throwable e) {}
		}
		mInputEdit.requestFocus();
		mModifyNameButton.setText("完成");
	}

	private void modifyName(String strName) {
		// Hides the soft keyboard before regenerating.
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(inputManager!=null&&getWindow()!=null&&getWindow().getDecorView()!=null)
		inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		if(curGif!=null){
			// The text array is replaced with a single entry holding the new text.
			ArrayList<String> arr = new ArrayList<String>();
			arr.add(strName);
			curGif.setTextArray(arr);
		}

		if (category != null) {
			if (curIndex == -1) {
				curIndex = 0;
			}
			refreshGif(curIndex);
		}
	}
	
	private void updateCategory() {
		// Acts only when the category has at least one template; an empty or missing list leaves
		// the grid unchanged.
		if (category != null && category.gifs != null && category.gifs.size() > 0) {
			gifs = category.gifs;
			myAdapter.mItems = gifs;
			myAdapter.notifyDataSetChanged();
			if (curIndex == -1) {
				curIndex = 0;
			}
			
			refreshGif(curIndex);
		}
	}
	
	private void refreshGif(int index) {
		// Indexes past the end of the list are ignored.
		if(gifs!=null&&index<gifs.size())
		{
			TextGifInfo gifInfo = gifs.get(index);
			curIndex = index;
			curGif = gifInfo;
			
			// Skipped while this template is already being generated.
			if(false==gifInfo.isMaking)
			{
				AssetManager assetManager = getAssets();
				if(assetManager!=null)
				{
					try {
						// loading.gif shows first; if makeFor returns null, it stays until
						// mGifObserver swaps in the finished GIF.
						mImageView.setImageDrawable(new GifDrawable(assetManager.open("loading.gif")));
					} catch (Throwable e) {}
				}
				try{
					byte[] gifData = gifInfo.makeFor(gifInfo.textArray());
					if(gifData!=null){
						mImageView.setImageDrawable(new GifDrawable(gifData));
					}
				}catch(Throwable t){}
			}
		}
	}
	
	public void onClickSend() {
		if(curGif!=null){
			// The share sheet opens only when generated data already exists for the current text.
			byte[] imageData = curGif.existGifData(curGif.textArray());
			if(imageData!=null){
				List<MMAlert.ItemType> itemsList = new ArrayList<MMAlert.ItemType>();
				final List<Operator> callbackList= new ArrayList<Operator>();
				MMAlert.ItemType it;
				it = MMAlert.newItemType();
				it.item = this.getResources().getString(R.string.home_menu_weixin);
				it.iconId = R.drawable.actionsheet_sendicon_weiixn;
				itemsList.add(it);
				callbackList.add(new Operator(){
					public void work(){
						sendCurrentGifToWeixin();
					}
				});
				
				it = MMAlert.newItemType();
				it.item = this.getResources().getString(R.string.home_menu_square);
				it.iconId = R.drawable.actionsheet_sendicon_square;
				itemsList.add(it);
				callbackList.add(new Operator(){
					public void work(){
						sendCurrentGifToSquare();
					}
				});

				it  = MMAlert.newItemType();
				it.item = this.getResources().getString(R.string.home_menu_qq);
				it.iconId = R.drawable.actionsheet_sendicon_qq;
				itemsList.add(it);
				callbackList.add(new Operator(){
					public void work(){
						sendCurrentGifToQQ();
					}
				});
				
				// Row positions match callbackList: 0 goes to Weixin, 1 to the square item, 2 to
				// QQ.
				final MMAlert.ItemType[] items = new MMAlert.ItemType[itemsList.size()];
				itemsList.toArray(items);
				MMAlert.showAlert(this, 
						this.getResources().getString(R.string.home_menu_share), 
						MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_ICON,
						items, 
						null,
						new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						// Out-of-range positions are ignored.
						if(whichButton<callbackList.size()){
							callbackList.get(whichButton).work();
						}
					}
				});
			}
		}
	}
	
	public void sendCurrentGifToQQ(){
		// For example, url ".../abc.gif" gives lastSegment "/abc.gif", tmpFileName mAppPath +
		// ".qqtmp/abc.gif" and tmpFilePath mAppPath + ".qqtmp/".
		String url = curGif.existGifPath(curGif.textArray());
		try{
			String lastSegment =  url.substring(url.lastIndexOf("/"));

			String tmpFileName = UIApplication.mAppPath + ".qqtmp" + lastSegment;
			String tmpFilePath = tmpFileName.substring(0, tmpFileName.lastIndexOf('/')+1);
			// break leaves the block on copy failure with tmpFileName null; new File(null) then
			// throws, and the outer catch shows the failure toast.
			do{
				try{
					File rt = new File(tmpFilePath);
					if(rt.exists()){
						// Clears earlier copies so the folder holds only this file.
						FileHelper.deleteFilesInDirectory(rt);
					}
					rt.mkdirs();
					FileHelper.copyFile(new File(url), new File(tmpFileName));
				}
				catch(Exception e){
					e.printStackTrace();
					tmpFileName = null;
					break;
				}
			}while(false);
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("image/*");
			Uri uri = Uri.fromFile(new File(tmpFileName));
			intent.putExtra(Intent.EXTRA_STREAM, uri);

			// Explicit component targets the QQ app; if it is not installed, startActivity throws
			// and the catch shows the toast.
			intent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));

			startActivity(intent);
		}catch(Throwable t){
			
			Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void sendCurrentGifToWeixin(){
		String path = curGif.existGifPath(curGif.textArray());
		// The file may not be written yet, in which case the user is told to wait for generation
		// to finish.
		if(new File(path).exists()){
			WeixinManager.sharedManager().sendEmotionToWeixin(false, path);
		}else{
			Toast.makeText(AddTextActivity.this, "等待制作完成", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void sendCurrentGifToSquare(){
		String path = curGif.existGifPath(curGif.textArray());
		if(new File(path).exists()){
			WeixinManager.sharedManager().sendEmotionToWeixin(true, path);
		}else{
			Toast.makeText(AddTextActivity.this, "等待制作完成", Toast.LENGTH_SHORT).show();
		}
	}
	
	private String categoryName(){
		return "文字表情";
	}
	/**
	 * Grid adapter for template thumbnails; the options argument is not kept.
	 */
	private class ThumbAdapter extends BaseAdapter {
		Activity mActivity;
		public ArrayList<TextGifInfo> mItems;
		private class ViewHolder {
			public ImageView image;
			public FrameLayout gridroot;
		}

		public ThumbAdapter(Activity activity,
				ArrayList<TextGifInfo> items,
				DisplayImageOptions options) {
			mActivity = activity;
			mItems = items;
		}

		public int getCount() {
			return (mItems != null ? mItems.size() : 0);
		}

		/**
		 * Returns the position itself rather than the TextGifInfo.
		 */
		public Object getItem(int i) {
			return i;
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			// Reuses a recycled cell only if its tag holds a ViewHolder; otherwise inflates a new
			// one.
			if (convertView != null && (convertView.getTag() instanceof ViewHolder)) {
				holder = (ViewHolder) view.getTag();
			} else {
				view = mActivity.getLayoutInflater().inflate(
						R.layout.emotiongrid_item_in_search, null);
				holder = new ViewHolder();
				holder.image = (ImageView) view.findViewById(R.id.image);
				holder.gridroot = (FrameLayout) view;
				view.setTag(holder);
			}
			// Guards against a position beyond a list that changed since the grid last counted.
			if(mItems.size() > position)
			{
				TextGifInfo gifInfo = mItems.get(position);
				String url = gifInfo.strThumbURL;
				final EGOLoader.EGOLoaderObserver observer = new EGOLoader.EGOLoaderObserver() {

					@Override
					public void onSuccess(String path) {
						// A recycled cell carries its newest observer as its tag; older loads are dropped.
						if(holder.image.getTag()==this)
						{
            				try{
            					// Scaling failures leave the cell blank.
            					holder.image.setImageBitmap(BitmapUtil.scaleImage(path, 120));
            				}catch(Exception e){}
						}
					}

					@Override
					public void onFailure(String message) {
					}
				};
	 			// Clears the recycled cell's old thumbnail while the new one loads.
	 			holder.image.setImageBitmap(null);
	 			holder.image.setTag(observer);
				holder.image.setPadding(0, 0, 0, 0);
				EGOLoader.sharedLoader().load(url, observer);
				final int p=position;
				// Tapping a cell selects that template and regenerates its preview.
				holder.gridroot.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						refreshGif(p);
					}
				});
			}
			return view;
		}
	}

	
}
