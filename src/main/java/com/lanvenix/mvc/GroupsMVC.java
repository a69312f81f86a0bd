package com.lanvenix.mvc;

import android.content.Context;

import com.lanvenix.logging.VLog;
import com.vellenia.vge.R;
import com.vellenia.vge.bean.Group;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Keeps the customer's groups in memory and mirrors them to groups.json in the app's private files
 * directory. Set, rename, copy and delete change only the list in memory until saveGroups is
 * called. Only createGroupWithData saves on its own.
 */
public class GroupsMVC {

	// Constants

	private static final String TAG = "GroupsMVC";
	
    private static final boolean USE_MOCK_GROUP_DATA = false;

    /**
     * The maximum number of groups that can be created by a customer.
     */
    private static final int MAX_NUMBER_OF_GROUPS = 20;

    // Properties
    
    private Context context;
    private String filePath = "";
    /**
     * An array of all the groups that exist for this customer.
     */
    private ArrayList<Group> groups = new ArrayList<Group>();


    // Constructor

    public GroupsMVC(Context appContext) {
        context = appContext;
        // The path is fixed at construction, so every read and write of this instance uses the
        // same file.
        filePath = context.getFilesDir().getPath() + "/groups.json";
    	// Loading here means getGroups never returns null, even before the file exists.
    	loadGroups();
    }

    // Methods

    /**
     * Loads the groups from the groups.json file.
     */
    public void loadGroups() {
    	VLog.d(TAG, "loadGroups");
    	readGroupFromFile();
    }

    /**
     * Saves the current groups to the groups.json file.
     */
    public void saveGroups() {
    	VLog.d(TAG, "saveGroups");
        writeInFile(convertGroupArrayToJSON());
    }

    /**
     * Writes the passed json array as a string in the groups.json file.
     * 
     * @param groupsArray this is a JSONArray with all of the groups.
     */
    private void writeInFile(JSONArray groupsArray) {
		VLog.d(TAG,"Writting json in groups.json file...");
		VLog.d(TAG, groupsArray.toString());

		FileWriter file;
		try {
			// FileWriter truncates the file, so each save replaces the whole stored list.
			file = new FileWriter(filePath);

			file.write(groupsArray.toString());
			file.flush();
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Deletes the groups.json file.
     */
    public void deleteGroupsFile() {
    	File file = new File(filePath);
    	// filePath is built from getFilesDir, so deleteFile and file.delete both target the same
    	// file. The list in memory is also emptied, so a later save writes an empty array.
    	context.deleteFile("groups.json");
    	groups = new ArrayList<Group>();
    	file.delete();
    }
    /**
     * Converts the array of groups to a "JSONArray"
     * 
     * @return JSONArray
     */
    private JSONArray convertGroupArrayToJSON() {
    	
    	VLog.d(TAG, "convertGroupArrayToJSON");
    	
		JSONArray jsonArray = new JSONArray();
		
		for (Group group : groups) {
			try {
				// Each group goes through its asJSON text. A group whose text does not parse is
				// left out of the array, and the rest are still saved.
				jsonArray.put(new JSONObject(group.asJSON()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}
    
    /**
     * Reads an array of Group objects from a JSON file.
     * JSON file is groups.json.
     */
    public void readGroupFromFile() {
    	VLog.d(TAG, "readGroupFromFile ");
    	
    	JSONParser parser = new JSONParser();
		Object obj = null;
		
		// Creates empty array of groups
		groups = new ArrayList<Group>();
		
		// Reads the json file
		try (FileReader reader = new FileReader(filePath)) {
			obj = parser.parse(reader);
		} catch (Exception e) {
			// Only a missing file is created empty; one that cannot be read or parsed is kept.
			if (!new File(filePath).exists()) {
				VLog.w(TAG, "Reading group.json doesn't exist. Create empty file");
				writeInFile(new JSONArray());
			}
		}
		
		if(obj != null){
	  		
	        // The file must hold a top-level JSON array. It is parsed by json-simple and then
	        // reparsed into org.json types for Group.initWithData.
	        org.json.simple.JSONArray parsedArray = (org.json.simple.JSONArray)obj;
	        
	        JSONArray jsonArray = null;
	        try {
				jsonArray = new JSONArray(parsedArray.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        for (int i = 0; i < jsonArray.length(); i++) {
				Group group = new Group();
				JSONObject groupObject = null;
				try {
					groupObject = (JSONObject) jsonArray.get(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				group.initWithData(groupObject);
				groups.add(group);
			}
	        VLog.d(TAG,"Groups read from file. TOTAL: " + groups.size());
		}
    }
    
    /**
     * Adds a group to the array of groups for this customer.
     * <p/>
     * This is just a convenience method that creates an empty group and sets the name.
     *
     * @param name The name for the group the method will create.
     * @return The newly created group object.
     */
    public Group createGroupWithName(String name)  throws Exception{
    	JSONObject jsonObject = new JSONObject();
    	jsonObject.put("name", name);
    	return createGroupWithData(jsonObject);
    }

    /**
     * Adds a group to the array of groups for this customer.
     * <p/>
     * Once this method is called the group is added to the groups array saved in the
     * MVC component. In addition the groups are also saved to permanent storage on the
     * device. If the maximum number of groups has been reached an alert is shown instead.
     *
     * @param groupData The object containing the group data.
     * @return The newly created group object.
     */
    public Group createGroupWithData(JSONObject groupData)  throws Exception{

    	VLog.d(TAG,"createGroupWithData ");
    	VLog.d(TAG,groupData.toString());
    	// With 20 groups already stored, nothing is added or saved: the alert is shown and null is
    	// returned.
    	if (!atGroupCountLimit()) {
    		Group group = new Group();
    		group.initWithData(groupData);

    		// The group is appended, so its index is groups.size() - 1.
    		groups.add(group);

    		saveGroups();

    		return group;
    	} else {
    		Utils.showAlert(context, context.getString(R.string.GroupCountLimitAlertMessage));
    	}
    	return null;    	
    }
    
    /**
     * Obtains a reference to the groups array.
     *
     * @return array The array of +Group+ objects.
     */
    public ArrayList<Group> getGroups() {
        // This is the live list, not a copy; changes made through it are what saveGroups writes.
        return groups;
    }

    /**
     * Returns +true+ if the maximum number of groups has been reached.
     * The maximum number of groups is specified by the +MAX_NUMBER_OF_GROUPS+ constant
     * in this class.
     *
     * @return +true+ if it's not possible to add another group.
     */
    public boolean atGroupCountLimit() {
        // Exactly 20 groups already counts as full.
        return groups.size() >= MAX_NUMBER_OF_GROUPS;
    }
    
    /**
    * Sets the passed in group object into the groups array at the index positon passed in.
    */
    public void setGroupAtPosition(int groupIndexPosition, Group group){
    	VLog.d(TAG,"setGroupAtPosition: " +groupIndexPosition + " groups participants size: " + group.getContacts().size() );

    	groups.set(groupIndexPosition, group);
    }
    
    /**
     * Renames the specified group with a new group name.
     *
     * @param groupIndex the group index to rename.
     * @param groupName The new name of the group.
     */
    public void renameGroup(int groupIndex, String groupName) {
    	Group group = groups.get(groupIndex);
        group.setName(groupName);
    }
    
    /**
     * To create a copy of a specific group and then the user
     * can edit the duplicate copy of the group.
     * 
     * @param groupIndex
     * @param groupName
     */
    public int copyGroup(int groupIndex, String groupName){
    	int newGroupIndex = 0;
    	// Same limit as atGroupCountLimit. When full, the alert is shown and 0 is returned.
    	if (groups.size() < MAX_NUMBER_OF_GROUPS){
    		VLog.d(TAG,"Copy Group : " + groupName +" from pos: " + groupIndex);
    		Group group = groups.get(groupIndex);
    		//Constructs a new group which is a copy of group
    		Group groupCopy = new Group(group);
    		// Logs whether the copy shares the original's contacts list object.
    		VLog.d(TAG, "" + (group.getContacts() == groupCopy.getContacts()));
    		
    		// set the new name
    		groupCopy.setName(groupName);
    		groups.add(groupCopy);
    		// The copy goes at the end: with 3 groups it gets index 3. Nothing is saved here.
    		newGroupIndex = groups.size() - 1;//the index of the new added group
    	}else {//the maximum limit of groups has been reached
    		Utils.showAlert(context, context.getString(R.string.GroupCountLimitAlertMessage));
    	}
    	return newGroupIndex;
    }
    
    /**
     * Delete Group at the position groupIndex.
     * 
     * @param groupIndex
     */
    public void deleteGroup(int groupIndex) {
    	// delete the group
    	VLog.d(TAG,"Deleting group at: " + groupIndex);
    	groups.remove(groupIndex);
    }
 
}
