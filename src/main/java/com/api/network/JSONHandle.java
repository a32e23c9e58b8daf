/*
 * Parses JSON response strings into model objects: volumes with chapters, chapter text,
 * new-chapter counts for favourite books and third-party source rules. The private getters return
 * false, 0, 0.0 or "" when a field is missing or JSON null, but still throw JSONException when the
 * field holds an unconvertible value. Volumes come in two layouts: "chapters" entries keyed i/n,
 * and "bookChapters" entries keyed id/name.
 */
package com.api.network;

import android.text.TextUtils;

import com.api.bb.XWorkFavBook;
import com.api.client.BookContent3RdSource;
import com.api.content.Chapter;
import com.api.content.Volume;
import com.api.exception.UIException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHandle {
	
	

	/**
	 * isNull is true both for an absent key and for an explicit JSON null, so each helper treats
	 * the two the same.
	 */
	private static boolean getBoolean(JSONObject object, String field) throws JSONException{
		if(!object.isNull(field)) {
			return object.getBoolean(field);
		}
		return false;
	}
	
	private static int getInt(JSONObject object, String field) throws JSONException{
		if(!object.isNull(field)) {
			return object.getInt(field);
		}
		return 0;
	}

	private static long getLong(JSONObject object, String field) throws JSONException{
		if(!object.isNull(field)) {
			return object.getLong(field);
		}
		return 0;
	}
	
	private static double getDouble(JSONObject object, String field) throws JSONException{
		if(!object.isNull(field)) {
			return object.getDouble(field);
		}
		return 0.0;
	}
	
	private static String getString(JSONObject object, String field) throws JSONException{
		if(!object.isNull(field)) {
			return object.getString(field);
		}
		return "";
	}
	
	/**
	 * The root must hold a "list" array; if it is missing, getJSONArray throws JSONException
	 * rather than returning an empty list.
	 */
	public static List<Volume> getJSONVolumeList(String jsonStr) throws JSONException,
			UIException {
		List<Volume> volLists = new ArrayList<Volume>();
		JSONObject responseJson = new JSONObject(jsonStr);
		JSONArray jsonArray = responseJson.getJSONArray("list");
		if(jsonArray != null) {
			return getVolumeObject(jsonArray);
		} else {
			return volLists;
		}
	}
	
	/**
	 * Each entry becomes one Volume, even when it has neither chapter key; such a volume gets a
	 * null name and id and no chapters set. "chapters" wins over "bookChapters", and only the
	 * "bookChapters" layout sets the volume id; with "chapters" the id stays null.
	 */
	public static List<Volume> getVolumeObject(JSONArray jsonArray) throws JSONException {
		List<Volume> volLists = new ArrayList<Volume>();
		if(jsonArray != null) {
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				Volume volObj = new Volume();
				JSONArray chapters = null;
				JSONArray serverChapter = null;
				String volLabel = null;
				String volId = null;
				if(!jsonObj.isNull("chapters")) {
					chapters = jsonObj.getJSONArray("chapters");
					volLabel = getString(jsonObj, "name");
				} else if(!jsonObj.isNull("bookChapters")) {
					serverChapter = jsonObj.getJSONArray("bookChapters");
					volLabel = getString(jsonObj, "name");
					volId = getString(jsonObj, "id");
				}
				
				if(chapters != null) {
					volObj.setChapters(getJSONChapters(chapters));
				} else if(serverChapter != null) {
					volObj.setChapters(getServerChapter(serverChapter));
				}
				volObj.setName(volLabel);
				volObj.setId(volId);
				volLists.add(volObj);
			}
		}
		return volLists;
	}

	/**
	 * Chapter id is the integer "i" turned into text, so a missing "i" gives id "0"; a missing "n"
	 * gives name "".
	 */
	private static List<Chapter> getJSONChapters(JSONArray jsonArray) throws JSONException {
		List<Chapter> chaList = new ArrayList<Chapter>();
		if(jsonArray != null) {
			for(int j = 0; j < jsonArray.length(); j++) {
				JSONObject cObj = jsonArray.getJSONObject(j);
				Chapter iCObj = new Chapter();
				iCObj.setId(""+getInt(cObj, "i"));
				iCObj.setName(getString(cObj, "n"));
				chaList.add(iCObj);
			}
		}
		return chaList;
	}
	
	/**
	 * Same as getJSONChapters but reads the "id" and "name" keys used by the bookChapters layout.
	 */
	private static List<Chapter> getServerChapter(JSONArray jsonArray) throws JSONException {
		List<Chapter> chaList = new ArrayList<Chapter>();
		if(jsonArray != null) {
			for(int j = 0; j < jsonArray.length(); j++) {
				JSONObject cObj = jsonArray.getJSONObject(j);
				Chapter iCObj = new Chapter();
				iCObj.setId(""+getInt(cObj, "id"));
				iCObj.setName(getString(cObj, "name"));
				chaList.add(iCObj);
			}
		}
		return chaList;
	}

	/**
	 * Finds the first volume whose chapter array under "c", "chapters" or "bookChapters" (checked
	 * in that order) is non-empty. It returns true only if that array's first chapter has a
	 * non-null "isVip". Volumes with empty arrays are skipped, and any parse error or no match
	 * gives false.
	 */
	public static boolean isExitVipField(String jsonStr) {
		try {
			JSONObject responseJson = new JSONObject(jsonStr);
			JSONArray jsonArray = responseJson.getJSONArray("list");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					if (!jsonObj.isNull("c")) {
						JSONArray chapters = jsonObj.getJSONArray("c");
						if (chapters != null && chapters.length() > 0) {
							JSONObject chapter = chapters.getJSONObject(0);
							if (chapter.isNull("isVip")) {
								return false;
							} else {
								return true;
							}
						}
					} else if (!jsonObj.isNull("chapters")) {
						JSONArray chapters = jsonObj.getJSONArray("chapters");
						if (chapters != null && chapters.length() > 0) {
							JSONObject chapter = chapters.getJSONObject(0);
							if (chapter.isNull("isVip")) {
								return false;
							} else {
								return true;
							}
						}
					} else if (!jsonObj.isNull("bookChapters")) {
						JSONArray bookChapters = jsonObj
								.getJSONArray("bookChapters");
						if (bookChapters != null && bookChapters.length() > 0) {
							JSONObject chapter = bookChapters.getJSONObject(0);
							if (chapter.isNull("isVip")) {
								return false;
							} else {
								return true;
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * error_code must read exactly "0"; a missing code reads as "" and throws UIException with
	 * error_msg, which may be "". A missing "content" throws JSONException.
	 */
	public static String getChapterContent(String jsonStr) throws JSONException,
			UIException {
		JSONObject responseJson = new JSONObject(jsonStr);
		String errorCode = getString(responseJson, "error_code");
		if (!errorCode.equals("0")) {
			throw new UIException(getString(responseJson, "error_msg"));
		}		
		return responseJson.getString("content");
	}
	
	/**
	 * Requires "code" to be "0", otherwise it throws UIException with "msg". Each data entry is an
	 * array [id, count, time]; for example ["12", 5, 100] gives bookId "yqk_12", 5 new chapters
	 * and updateTime 100. Arrays whose length is not 3 are skipped.
	 */
	public static List<XWorkFavBook> parseBookNewChapters(String jsonStr)
			throws UIException, JSONException {
		List<XWorkFavBook> result = new ArrayList<XWorkFavBook>();
		JSONObject responseJson = new JSONObject(jsonStr);
		String errorCode = getString(responseJson, "code");
		if (!"0".equals(errorCode)) {
			throw new UIException(getString(responseJson, "msg"));
		}
		// 返回结果
		JSONArray dataArray = responseJson.getJSONArray("data");
		for (int i = 0; i < dataArray.length(); i++) {
			JSONArray item = dataArray.optJSONArray(i);
			if (item.length() == 3) {
				XWorkFavBook xwork = new XWorkFavBook();
				xwork.setBookId("yqk_" + item.optString(0));
				xwork.setNewChapterCount(item.optInt(1));
				xwork.setUpdateTime(item.optLong(2));
				result.add(xwork);
			}
		}
		return result;
	}
	
	public static List<BookContent3RdSource> parseSourceList(String jsonStr)
			throws UIException, JSONException {
		// Null or empty input is rejected before parsing, with a JSONException that has an empty
		// message.
		if (TextUtils.isEmpty(jsonStr)) {
			throw new JSONException("");
		}
		List<BookContent3RdSource> result = new ArrayList<BookContent3RdSource>();
		JSONObject responseJson = new JSONObject(jsonStr);
		// "info" is compared case-insensitively, so "SUCCESS" also passes; any other value returns
		// an empty list without an error.
		if (responseJson.optString("info", "").toLowerCase().equals("success")) {
			JSONArray dataArray = responseJson.optJSONArray("data");
			// A missing or null data array gives an empty list.
			for(int i = 0; dataArray != null && i < dataArray.length(); i++){
				JSONObject sourceJson = dataArray.getJSONObject(i);
				BookContent3RdSource source = new BookContent3RdSource();
				// optString turns each missing field into "" rather than failing the whole list.
				source.RegRule = sourceJson.optString("RegRule");
				source.Replacement = sourceJson.optString("Replacement");
				source.ReplaceValue = sourceJson.optString("ReplaceValue");
				source.Url = sourceJson.optString("Url");
				source.WebName = sourceJson.optString("WebName");
				result.add(source);
			}
		} 
		
		return result;
	}
}
