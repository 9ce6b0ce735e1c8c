/*
 * Shows name categories in one list and a random batch of names for the selected category in a
 * second list, both read from UIApplication.dataManager. Clicking a category records its position,
 * refills names_strs in place and refreshes both adapters so the highlight moves. Clicking a name
 * opens a dialog that adds it to the favourites through getFavor and setFavor, or copies it to the
 * clipboard. showRandom draws a new batch for the current category and relies on onCreateView
 * having set up names_strs and nameAdapter.
 */
package com.welbelix.zhizuoqi;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends Fragment{
	private ListView lv_category;
	private ListView lv_names;
	private List<String> category_strs;
	private List<String> names_strs;
	private List<String> favorList;
	/**
	 * Index into category_strs of the highlighted category; starting at 0 means the first
	 * category's names show on open.
	 */
	private int category_cur_pos = 0;
	
	CategoryAdapter categoryAdapter;
	ArrayAdapter<String> nameAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.category, container, false);
		
		category_strs = new ArrayList<String>();
		// getCategory points category_strs at DataManager's shared list, replacing the empty list
		// created just above.
		getCategory();
		
		lv_category = (ListView)view.findViewById(R.id.lv_category);
		lv_names = (ListView)view.findViewById(R.id.lv_names);
		categoryAdapter = new CategoryAdapter(getActivity());
		lv_category.setAdapter(categoryAdapter);
		lv_category.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Needs a non-empty category list, since getNames reads the entry at category_cur_pos.
		names_strs=getNames();
		// The adapter wraps names_strs itself, so later refreshes must clear and refill that same
		// list instead of assigning a new one.
		nameAdapter=new ArrayAdapter<String>(view.getContext(),
                R.layout.listitem2,R.id.listitemtxt,names_strs);
		
		//点击类别显示相应的昵称
		lv_category.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
				category_cur_pos = position;
				
				// names_strs is the adapter's backing list, so it is emptied and refilled in
				// place.
				names_strs.clear();
				names_strs.addAll(getNames());
				nameAdapter.notifyDataSetChanged();
				
				// Redraws the category rows so getView moves the highlight to the newly chosen
				// position.
				categoryAdapter.notifyDataSetChanged();
            }
			
		});
		
		//点击昵称，提示可收藏可复制
		lv_names.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
            public void onItemClick(AdapterView<?> parent, View view,
                    final int position, long id) {
				AlertDialog.Builder builder=new AlertDialog.Builder(CategoryFragment.this.getActivity());
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle("选择一个动作");
				final String[] items=new String[]{"添加收藏","复制","取消"};
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into items: 0 saves to favourites, 1 copies, and any
						// other choice just reports cancel.
						if(which==0){
							addToFavor(position);
							// The toast shows success even when the name was already saved, since
							// addToFavor skips duplicates without saying so.
							Toast.makeText(CategoryFragment.this.getActivity(), "收藏成功", Toast.LENGTH_SHORT).show();
						}
						else if(which==1){
							ClipboardManager clipboardManager=(ClipboardManager) 
                            getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
							
							// Uses the older android.text ClipboardManager, whose setText puts
							// plain text on the clipboard.
							clipboardManager.setText(names_strs.get(position));
							Toast.makeText(CategoryFragment.this.getActivity(), "复制成功", Toast.LENGTH_SHORT).show();
						}
						else{
							Toast.makeText(CategoryFragment.this.getActivity(), "取消操作", Toast.LENGTH_SHORT).show();
						}
					}
				});
				builder.show();
            }
			
		});
		
		lv_names.setAdapter(nameAdapter);
		
		return view;
	}
	
	private List<String> getCategory() {
		category_strs = UIApplication.dataManager.getNameCategoryList();
		return category_strs;
	}
	
	private List<String> getNames(){
	    	
	    	// With an empty category list this get throws, so callers need at least one category
	    	// loaded.
	    	String title = category_strs.get(category_cur_pos);
			
	    	return UIApplication.dataManager.getRandomNamesByTitle(title);
	
	}
	
	private class CategoryAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		public CategoryAdapter(Context context){
			inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return category_strs.size();
		}

		@Override
		public Object getItem(int position) {
			return category_strs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, and convertView is not reused.
			View view=inflater.inflate(R.layout.listitem,null,false);
			TextView tv=(TextView)view.findViewById(R.id.listitemtxt);
			tv.setText(category_strs.get(position));
			//对选中项论文件字色样式的改变
			if(position==category_cur_pos)
			{
				view.setBackgroundColor(Color.parseColor("#3f95c7"));
				tv.setTextColor(Color.parseColor("#FFFFFF"));
			}
			else 
			{
				view.setBackgroundColor(0xffeeeeee);
				tv.setTextColor(Color.parseColor("#555555"));
			}
			return view;
		}
		
	}

	/**
	 * Reads the saved list, appends the name only if no equal string is already there, then writes
	 * the whole list back; any exception is swallowed.
	 */
	private void addToFavor(int position) {
		try {
			boolean isadd=true;
			favorList=UIApplication.dataManager.getFavor();
			for(int i=0;i<favorList.size();i++){
				if(favorList.get(i).equals(names_strs.get(position))){
					isadd=false;
					break;
				}
			}
			if(isadd){
				favorList.add(names_strs.get(position));
			}
			UIApplication.dataManager.setFavor(favorList);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Draws a new random batch for the current category into the same adapter list.
	 */
	public void showRandom() {
		names_strs.clear();
		names_strs.addAll(getNames());
		nameAdapter.notifyDataSetChanged();
	}
}
