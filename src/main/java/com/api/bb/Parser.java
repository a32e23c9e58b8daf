package com.api.bb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Parser implements Serializable{
    public String baseUrl;
    public String divKey;
    public List<String> replaceKey = new ArrayList<>();

    /**
     * replaceKey is copied into this object's own list, so later changes to the caller's list do
     * not show here. A null list throws.
     */
    public Parser(String baseUrl,String divKey,List<String> replaceKey){
        this.baseUrl = baseUrl;
        this.divKey = divKey;
        this.replaceKey.addAll(replaceKey);
    }

    public Parser(){}

}
