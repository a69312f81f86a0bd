/*
 * Reads and writes one JSON file in the app's internal files directory, named once at
 * construction. Each writer replaces the whole file with the text of a JSONArray or JSONObject.
 * The reader parses with json-simple and converts the result into an org.json JSONObject,
 * returning an empty object when the file is missing or cannot be read.
 */
package com.lanvenix.mvc;

import android.content.Context;

import com.lanvenix.logging.VLog;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class JSONUtils {

	private static final String TAG = "JSONUtils";
	
	private String filePath;
	
	public JSONUtils(Context context, String fileName){
		// The file name is resolved against the files directory, so "groups.json" becomes
		// "<filesDir>/groups.json"; no subdirectory is created.
		filePath =  context.getFilesDir().getPath() + "/" + fileName;
	}
	
	/**
     * Writes the passed json array as a string in the filePath
     * 
     * @param jsonArray the JSONArray to write.
     */
    public void writeInFile(JSONArray jsonArray) {
		
		VLog.d(TAG,"Writting json in file " + filePath);
		
		FileWriter file;
		try {
			// FileWriter opened without the append flag truncates the file, so each call leaves
			// only this array.
			file = new FileWriter(filePath);
			
			VLog.d(TAG, jsonArray.toString());
			 
			file.write(jsonArray.toString());
			file.flush();
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Writes the passed json object as a string in the filePath
     * 
     * @param jsonObject the JSONObject to write.
     */
    public void writeInFile(JSONObject jsonObject) {
		
    	VLog.d(TAG, "Writting json in file: " + filePath);
		
		FileWriter file;
		try {
			// Overwrites any previous contents, as the array variant does.
			file = new FileWriter(filePath);
			VLog.d(TAG, jsonObject.toString());
			file.write(jsonObject.toString());
			file.flush();
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Reads content from a json file. 
     */
    public JSONObject  readContentFromFile() {
    	VLog.d(TAG, "readContentFromFile ");
    	
    	JSONParser parser = new JSONParser();
    	Object obj = null;
    	
    	// Try-with-resources closes the reader; any exception, missing file or parse error alike,
    	// leaves obj null.
    	try (FileReader reader = new FileReader(filePath)) {
			obj = parser.parse(reader);
    	} catch (Exception e) {
			VLog.w(TAG, "File doesn't exist: " + filePath);
		}
		
    	JSONObject jsonObjectJO = null;
		if (obj != null) {
			org.json.simple.JSONObject jsonObject = (org.json.simple.JSONObject) obj;
			
			try {
				// The parser yields json-simple types, so the value is converted to org.json by
				// round-tripping through its text.
				jsonObjectJO = new JSONObject(obj.toString());
				
			} catch (JSONException e) {
				jsonObjectJO = new JSONObject();
				VLog.w(TAG, "File doesn't exist: " + filePath);
			}
		}else {
			// The caller always gets a non-null object, empty when nothing was read.
			jsonObjectJO = new JSONObject();
			VLog.w(TAG, "File doesn't exist: " + filePath);
		}
		VLog.d(TAG, jsonObjectJO.toString());
		return jsonObjectJO;
    }
}
