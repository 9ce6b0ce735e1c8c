/*
 * Lists the saved favourite names and lets the user copy or delete one through a dialog. objList
 * is refilled from DataManager.getFavor each time the view is created, and the adapter wraps that
 * list directly. A delete removes the name from favor.json first and then from the adapter, so the
 * file and the list change together.
 */
package com.welbelix.zhizuoqi;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class FavorFragment extends Fragment {
	ListView lv;
	ArrayAdapter<String> adapter;
	/**
	 * Static, so its contents outlive the fragment; it is cleared before each refill so entries
	 * are not repeated.
	 */
	public static List<String> objList=new ArrayList<String>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favor, container, false);
		
		try {
			// The adapter below wraps this list, so the ListView shows exactly what getFavor
			// returned.
			objList.clear();
			objList.addAll(UIApplication.dataManager.getFavor());
			adapter=new ArrayAdapter<String>(view.getContext(),
	                R.layout.listitem2,R.id.listitemtxt,objList);
			lv=(ListView)view.findViewById(R.id.lv_favor);
			lv.setAdapter(adapter);
		} catch (Exception e) {
		}
		
		//点击昵称，提示可复制可删除
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
            public void onItemClick(AdapterView<?> parent, View view,
                    final int position, long id) {
				AlertDialog.Builder builder=new AlertDialog.Builder(FavorFragment.this.getActivity());
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle("选择一个动作");
				final String[] items=new String[]{"复制","删除","取消"};
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==0){
							ClipboardManager clipboardManager=(ClipboardManager) 
                            getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
							
							// Reads the name at the tapped position from the adapter, which is the
							// same entry shown in that row.
							clipboardManager.setText(adapter.getItem(position));
							Toast.makeText(FavorFragment.this.getActivity(), "复制成功", Toast.LENGTH_SHORT).show();
						}
						else if(which==1){
							// The file is updated first, then adapter.remove drops the name from
							// objList, which the adapter wraps.
							UIApplication.dataManager.deleteFavor(adapter.getItem(position));
							adapter.remove(adapter.getItem(position));
							adapter.notifyDataSetChanged();
							Toast.makeText(FavorFragment.this.getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
						}
						else{
							Toast.makeText(FavorFragment.this.getActivity(), "取消操作", Toast.LENGTH_SHORT).show();
						}
					}
				});
				builder.show();
            }
			
		});

		
		return view;
	}

}
