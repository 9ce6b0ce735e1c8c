/*
 * Holds the bundled name data and the saved favourites. loadDataSet reads assets/names.json into
 * static category titles and per-title name lists, which the fragments read through
 * getNameCategoryList and getRandomNamesByTitle. Favourites live in favor.json under the app path
 * as a JSON array of strings. getFavor reads that file, setFavor rewrites it whole, and
 * deleteFavor reads, removes and rewrites.
 */
package com.welbelix.zhizuoqi;

import android.content.Context;

import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

public class DataManager {
	
	public static FileHelper fileHelper = new FileHelper();
	public static JsonHelper jsonHelper = new JsonHelper();
	/**
	 * Static, so every DataManager instance shares these; loadDataSet clears them first so a
	 * second call does not append duplicates.
	 */
	public static List<String> nameCategoryList = new ArrayList<String>();
	public static HashMap<String, List<String>> nameMap = new HashMap<String, List<String>>();
	/**
	 * Number of names each getRandomNamesByTitle call returns, regardless of how many the title
	 * has.
	 */
	public static int randomNameCount = 20;
	public static List<String> favorNames = new ArrayList<String>();
	
	// Fills the categories, in the order of assets/names.json, and the names of each.
	public void loadDataSet(Context context) {
		nameCategoryList.clear();
		nameMap.clear();
		try {
			InputStream is = context.getAssets().open("names.json");
			List<?> categories = jsonHelper.toList(new String(fileHelper.readBytes(is), "UTF-8"));
			is.close();
			for (Object item : categories) {
				Map<String, ?> category = (Map<String, ?>) item;
				String title = (String) category.get("title");
				nameCategoryList.add(title);
				// A title that appears twice is listed twice, while the map keeps only the later
				// entry's names.
				nameMap.put(title, (List<String>) category.get("names"));
			}
		} catch (Exception e) {
		}
	}
	
	List<String> getNameCategoryList(){
		
		return nameCategoryList;
		
	}
	List<String> getNamesByTitle(String title){
		
		return nameMap.get(title);
		
	}
	
	List<String> getRandomNamesByTitle(String title){
		
		Random random = new Random();
		List<String> namesOfTitle = getNamesByTitle(title);
		List<String>  randomNames = new ArrayList<String>();
		// Math.abs turns a negative remainder into a start index; for 7 names a remainder of -3
		// gives 3. A title with no names makes the modulo divide by zero.
		int randPos = Math.abs(random.nextInt() % namesOfTitle.size());
		// start on an even position
		if(randPos%2!=0){
			randPos++;
		}
		// Indexes wrap with modulo, so a short list repeats; with 7 names and start 4 the batch
		// reads 4, 5, 6, 0, 1 and so on until 20 names.
		for(int i = 0 ; i < randomNameCount; ++i) 
		{
			randomNames.add(namesOfTitle.get(randPos % namesOfTitle.size()));
			++randPos;
		}
		
		return randomNames;
	}
	
	public  List<String> getFavor() {
		File favorFile = new File(UIApplication.mAppPath + "favor.json");
		List<String> favorList=new ArrayList<String>();
		try {
			// On first use an empty file is created and an empty list returned.
			if(!favorFile.exists()){
				favorFile.createNewFile();
				favorList=new ArrayList<String>();
			}
			else{
				String jsonString=fileHelper.readFileAsString(favorFile.toString());
				favorList=(List<String>)jsonHelper.toList(jsonString);
				// Covers a file whose content gives no list, such as an empty file.
				if(favorList==null){
					favorList=new ArrayList<String>();
				}
			}
		} catch (Exception e) {
		}
		return favorList;
	}
	
	public  void setFavor(List<String> favorList) {
		File favorFile = new File(UIApplication.mAppPath + "favor.json");
		try {
			JSONArray favorArray=(JSONArray)jsonHelper.toJSON(favorList);
			fileHelper.writeFileAsString(favorFile.toString(), favorArray.toString());
		} catch (Exception e) {
		}
	}
	
	/**
	 * Removes only the first equal entry, then rewrites the file even when nothing matched.
	 */
	public  void deleteFavor(String name) {
		List<String> favorList=getFavor();
		for(int i=0;i<favorList.size();i++){
			if(favorList.get(i).equals(name)){
				favorList.remove(i);
				break;
			}
		}
		setFavor(favorList);
	}
}
