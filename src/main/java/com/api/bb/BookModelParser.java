/*
 * Serializable settings linking a numeric source type to a base URL, a div key and a list of
 * replacement keys.
 */
package com.api.bb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookModelParser implements Serializable{
    public int srcType;
    public String baseUrl;
    public String divkey;
    public List<String> replaceKey = new ArrayList<>();

    public BookModelParser(int srcType,String baseUrl,String divkey,List<String> replaceKey){
        this.srcType = srcType;
        this.baseUrl = baseUrl;
        this.divkey = divkey;
        // Copies the given keys into this object's own list; a null list throws.
        this.replaceKey.addAll(replaceKey);
    }

    public BookModelParser(){}

}
