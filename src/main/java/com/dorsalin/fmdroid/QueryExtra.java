package com.dorsalin.fmdroid;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

/**
 * Used to build URL extras strings to build Data API Request.
 */
public class QueryExtra {
    public final static String ASCENDING = "ascend";
    public final static String DESCENDING = "descend";
    public final static String NO_SORT = "nosort";
    //Number of records returned per request.
    private final static int MAX = 1;
    private Integer skip = 0;
    private String sortField;
    private String sortDirection = NO_SORT;
    private String scriptName="";
    private String recordID;
    private HashMap<String, LinkedList<String>> searchFieldMap = new HashMap<String, LinkedList<String>>();
    private HashMap<String, String> editFieldMap = new HashMap<String, String>();

    /**
     * resets search field map.
     */
    public void clearSearchFields(){
    	searchFieldMap = new HashMap<String, LinkedList<String>>();
    }
    /**
     * Set skip variable
     * @param i
     */
    public void setSkip(Integer i){
    	skip = i;
    }
    /**
     * Returns current skip value.
     * @return skip
     */
    public Integer getSkip(){
    	return skip;
    }
    /**
     * Changes how queries are sorted:  Ascending or Descending.
     * @param sort
     */
    public void setSortDirection(String sort){
    	sortDirection = sort;
    }
    /**
     * User additional search fields.  Allows multiple occurrences.
     * @param field Single Field Name
     * @param value One or more Strings to be used in find
     */
    public void addSearchField(String field, LinkedList<String> value){
    	searchFieldMap.put(field, value);
    }
    /**
     * Used to edit fields.
     * @param field
     * @param value field value
     */
    public void addEditField(String field, String value){
    	editFieldMap.put(field, value);
    }
    /**
     * Which field to base sorting on.
     * @param field Field name
     */
    public void setSortField(String field){
            sortField = field;
    }
    /**
     * Used with internal script execution, ie not a click on object calling script.
     * @param id FileMaker unique Record ID number
     */
    public void setRecordID(String id){
    	recordID = id;
    }
    
    public void setScriptName(String script){
    	scriptName = script;
    }


    /**
     * Creates extra String for query by checking all different levels of this class that have fields set and then builds extra String
     */
    public String getExtras()
    {
   		 String sortParam="",
   				 searchParam,
   				 maxParam,
   				 skipParam,
   				 scriptParam;
   		 if (sortDirection != NO_SORT && !sortField.equals(""))
            {
    			 sortParam = "&-sortfield.1="+URLEncoder.encode(sortField)+"&-sortorder.1="+sortDirection;
                 
            }

		 if(searchFieldMap.size()==0){
			 searchParam="&-findall";
		 }else{
			 Set<String> keySet = searchFieldMap.keySet();
			 StringBuffer buff = new StringBuffer();
			 for (String key: keySet){
				 LinkedList<String> values = searchFieldMap.get(key);
				 Integer repCounter = 1;
				 for(String value: values)
				 {
					 try{
						//Only add a value if it is not empty
						if(!value.equals("")){
						 if(repCounter==1)
							 buff.append("&").append(URLEncoder.encode(key,"UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
						 else
							 buff.append("&").append(URLEncoder.encode(key,"UTF-8")).append("(").append(repCounter).append(")").append("=").append(URLEncoder.encode(value, "UTF-8"));
						
						}
					}catch(UnsupportedEncodingException e){
					
					}
					 repCounter++;
				}
			}
			
			buff.append("&").append("-find");
		    searchParam = buff.toString();
		 }
		    

   		 
   		if(scriptName.equals(""))
   			scriptParam="";
   		else
   			scriptParam = "&-script="+URLEncoder.encode(scriptName)+"&-script.param="+recordID;
   		 
   		 
   		 if(skip==null)
   			 skipParam = "&-skip="+"0";
   		 else
   			 skipParam = "&-skip="+skip;
   		 
   		 
   		 maxParam = "&-max="+MAX;
            
   		 String extras = skipParam + sortParam + scriptParam + maxParam + searchParam;
         return extras;
    }
    /**
     * Special Extras used with New Mode (-new).  Max and skip must accompany
     * @return Extra String
     */
    public String getNewRecordExtras(){
    	
    	return "&-max=1&-skip=0&-new";
    }
  
    /**
     * Build string to delete record when in browse mode (-delete)
     * @return String
     */
	public String getDeleteExtras(String recordID) {
		String deleteParam = "&-recid="+recordID+"&-delete";
		return deleteParam;
	}
	/**
	 * Builds up a list of all the fields to edit an edit calls up front.  Then all the fields that have been edited are added to String buffer.
	 * @param editFields  List of all fields to edit
	 * @return Returns a String that is used in Data API request to FileMaker Server. (-edit)
	 */
	public String getEditExtras(HashMap<String, LinkedList<String>> editFields) {

		 String editExtras;
		 if(editFields.size()==0){
			 editExtras="";
		 }else{
			 Set<String> keySet = editFields.keySet();
			 StringBuffer buff = new StringBuffer();
			 for(String eachKey: keySet){
				 LinkedList<String> values = editFields.get(eachKey);
				 int repCounter = 1;
				 for(String eachValue: values){
					 if(repCounter==1)
					 buff.append("&"+URLEncoder.encode(eachKey)+"="+URLEncoder.encode(eachValue.replace("\n", "\r")));
					 else
					 buff.append("&"+URLEncoder.encode(eachKey+"("+repCounter+")")+"="+URLEncoder.encode(eachValue.replace("\n", "\r")));
					 
					 repCounter++;
				 }
			 }
			 editExtras =  "&-recid="+recordID+buff.toString()+"&-edit";
		 }
		return editExtras;
	}
}
