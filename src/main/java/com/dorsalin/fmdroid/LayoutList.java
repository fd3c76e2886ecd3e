package com.dorsalin.fmdroid;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Ask FileMaker Server for a list of layouts for the connected Database and displays it to the user.
 * User clicks on a Layout.
 * 
 * Upon Exit or Error kill activity.
 *
 */
public class LayoutList extends SherlockListActivity {

	ProgressDialog dialog;
	 private static final Logger log = Logger.getLogger(LayoutList.class.getName());
	 String [] layouts;
	 String serverAddress;
	 String dbName;
	 String username;
	 LayoutHandler myLayoutHandler;
	 String password;
	 final Handler mHandler = new Handler();
	 boolean ready = true;
	 static final int timeout = 10000;
	 String protocol;
	 Boolean containsAndroid = false;
	 final Runnable mUpdateResults = new Runnable() {
	        public void run() {
	            updateResultsInUi();
	        }
	    };
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.layoutlist);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    dialog = ProgressDialog.show(LayoutList.this, "", "Loading. Please wait...", true);
	    dialog.setCancelable(true);
	    DialogInterface.OnCancelListener l = new DialogInterface.OnCancelListener() {
		

			public void onCancel(DialogInterface dialog) {
				finish();
				
			}
		};
      dialog.setOnCancelListener(l);
	    dialog.show();
	   
	    startLongRunningOperation();
	 
	}
	/**
	 * Spawns new thread to handle retrieving of layout list from FileMaker Server.
	 */
	protected void startLongRunningOperation() {

		Thread t = new Thread() {
			public void run() {
				try{
					myLayoutHandler = list();
					mHandler.post(mUpdateResults);
				}catch (IOException e){
					ready = false;
					mHandler.post(mUpdateResults);
				}
				
			}
		};

		t.start();
	}
	 
	private void updateResultsInUi() {
	    //check if thread thru exception: if so dont go on...
	   if(ready){
	    LinkedList<String> layoutList = new LinkedList<String>();
	    containsAndroid =false;
		try{
			String resultString = myLayoutHandler.getContent();
			if(containsAndroidCheck(resultString))
				containsAndroid = true;
			
			this.layouts = resultString.split("\n");
			
			for(String layoutName: layouts){
				if(this.containsAndroid){
					if(containsAndroidCheck(layoutName))
						layoutList.add(layoutName.substring(8));//"Android_" has 8 characters
				}
				else{
					layoutList.add(layoutName);
				}
			}
		}
		catch(NullPointerException e){
			Toast.makeText(getApplicationContext(), "Problem getting layout list from server. Your Login information " +
					"may be incorrect or your request may be timing out.", Toast.LENGTH_SHORT).show();
			dialog.dismiss();
			finish();
			return;
		}
		if(layouts==null){
			Toast.makeText(getApplicationContext(), "No layouts available", Toast.LENGTH_SHORT).show();
		}else{
			ListView lv = getListView();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id){
					
					clickLayout(((TextView)v).getText().toString());
				}
			});
	
			lv.setAdapter(new ArrayAdapter<String>(this,
	                android.R.layout.simple_list_item_1, layoutList));
		}
		dialog.dismiss();
	   }else{
		   //Puts up error if problem retrieving list from server.
		   Toast.makeText(getApplicationContext(), "Problem connecting to server.", Toast.LENGTH_SHORT).show();
		   dialog.dismiss();
		   finish();
	   }
	}
	/**
	 * When layout name is clicked we store it in the session and change to ShowRecord.
	 * 
	 * @param layoutName
	 */
	private void clickLayout(String layoutName){
		Intent myIntent = new Intent(getApplicationContext(), ShowRecord.class);

		//Now we store the Session information in the SessionManager
		SessionManager session = new SessionManager(getApplicationContext());
		if(this.containsAndroid)
			session.setLayout("Android_" + layoutName);
		else
			session.setLayout(layoutName);
		startActivityForResult(myIntent, 0);
		overridePendingTransition(R.anim.animation_enter_right, R.anim.animation_leave_left);
	}
	/**
	 * Connects to FileMaker Server to retrieve  a list of layouts.
	 * parse the xml into individual elements and place into layoutHander object
	 * 
	 * @return layoutHandler object with layouts list, or null if the server answers 401
	 * @throws IOException
	 */
	private LayoutHandler list() throws IOException {

		URL url = null;
		
		LayoutHandler layoutHandler;
		//Session Manager object to access login information
		SessionManager session = new SessionManager(getApplicationContext());
		serverAddress = session.getServerAddress();
		dbName = session.getDatabaseName();
		dbName = URLEncoder.encode(dbName, "UTF-8");
		username = session.getUsername();
		password = session.getPassword();
		protocol = session.getProtocol();
		
		//Create URL object to retrieve data.
			try {
				url = new URL(protocol+ "://" + serverAddress + "/fmi/xml/fmresultset.xml?-db="+dbName+"&-layoutnames");
			} catch (MalformedURLException e) {
				log.info(e.toString());

				throw e;
			}
	
		SAXParserFactory spf = SAXParserFactory.newInstance();

		// Get a SAXParser for server connection
		SAXParser sp = null;
		
		try {
			sp = spf.newSAXParser();
		} catch (Exception e) {
			log.info(e.toString());

			new RuntimeException(e);
		}

		// Get the XMLReader of the SAXParser we created
		XMLReader xr = null;
		
		try {
			xr = sp.getXMLReader();
		} catch (Exception e) {
			log.info(e.toString());

			new RuntimeException(e);
		}
		

		// Create a new ContentHandler and apply it to the XML-Reader
		layoutHandler = new LayoutHandler();
		xr.setContentHandler(layoutHandler);
		
		InputStream in;
		
		if(username == null)
			username = "";
		
		if(password == null)
			password = "";
		
		final String un = username;
		final String pw = password;
		//Create an Authenticator that when request is made to server lets them know the Username and Password
		Authenticator.setDefault (new Authenticator() {
		    protected PasswordAuthentication getPasswordAuthentication() {
		    	return new PasswordAuthentication (un, pw.toCharArray());
		    }
	   });
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
		HttpClient httpClient = new DefaultHttpClient();
	      HttpGet httpGet = new HttpGet(url.toString());
	      String authData = username+ ":" + password;
	      String authEnc = "Basic " + Base64.encodeToString(authData.getBytes(), Base64.NO_WRAP);

	      httpGet.setHeader("Authorization", authEnc);
	      

	      //get the data from the server
	      HttpResponse response;
	         try {
	        	 
	      		response = httpClient.execute(httpGet);
	            HttpEntity entity = response.getEntity();
	           
	            if ((response.getStatusLine() != null) && (response.getStatusLine().getStatusCode() == 401))
					return null;
				
				in = entity.getContent();
	   		//Set the timeout values
	   		conn.setConnectTimeout(timeout);
	   		conn.setReadTimeout(timeout);
	   		
	   		//Turn caching off for the connection
	   		conn.setUseCaches(false);
	   		
		    // Used to parse the XML datastream
			xr.parse(new InputSource(in));
	         }
	        catch (IOException e) {
	           e.printStackTrace();
	           new RuntimeException(e);
	           return layoutHandler;
	         } catch (SAXException e) {
				e.printStackTrace();
				new RuntimeException(e);
				return layoutHandler;
			}
			finally{
				conn.disconnect();
			}
		 return layoutHandler;
	}
	/**
	 * Check if "Android_" is contained inside the given layout text.
	 * 
	 * @param string  layout name to check
	 * @return true if name contains Android_
	 */
	private Boolean containsAndroidCheck(String string){
		 return (string.contains("Android_"));
	}
	
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	 NavUtils.navigateUpFromSameTask(this);
            	 overridePendingTransition(R.anim.animation_enter_left, R.anim.animation_leave_right);
                break;
           
        }
        return true;
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	overridePendingTransition(R.anim.animation_enter_left, R.anim.animation_leave_right);
    }


}
