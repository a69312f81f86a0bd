package com.lanvenix.mvc;

import android.content.Context;
import android.text.Html;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Holds one current file chosen by getFile. rootDir is not kept.
 */
public class Filesystem {
    Context context;
    FileOutputStream fos;
    String name;
    String dir;
    String fullPath;
    public Filesystem(Context context, String rootDir){
        this.context = context;
    }

    /**
     * The file is the plain concatenation of directory and name, resolved inside the app's private
     * files directory; a directory with separators names a folder there, which must exist to write.
     */
    public Filesystem getFile(String directory, String fileName){
        dir = directory;
        name = fileName;
        fullPath = dir + name;
        return this;
    }

    public boolean exists(){
        return new File( context.getFilesDir(), fullPath ).exists();
    }

    public void remove(){
        new File( context.getFilesDir(), fullPath ).delete();
    }

    /**
     * Any existing content is replaced. getBytes uses the platform default charset.
     */
    public void write(String data){
        try {
            fos = new FileOutputStream(new File(context.getFilesDir(), fullPath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            fos.write(data.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeJSON(JSONObject data){
        try {
            fos = new FileOutputStream(new File(context.getFilesDir(), fullPath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            fos.write(data.toString().getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The three read methods always return null.
     */
    public Html readHTML(){
        //TODO
        return null;
    }
    
    public JSONObject readJSON(){
    	//TODO
		return null;
    }
    
    public String readText(){
        //TODO
    	return null;
    }
}
