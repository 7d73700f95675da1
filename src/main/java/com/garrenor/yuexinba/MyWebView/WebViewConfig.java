package com.garrenor.yuexinba.MyWebView;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewConfig {
	private static final String TAG="WebViewConfig";
	private static ArrayList<UrlConfig> urlConfigList;
	
	/**
	 * Replaces any earlier configuration. Each entry needs a "header" object. Any exception stops
	 * parsing at that entry and keeps the entries already added.
	 */
	public static void setConfig(JSONArray value){
		if(value==null || value==null){
			return;
		}
		try{
			if(urlConfigList==null){
				urlConfigList=new ArrayList<UrlConfig>();
			}
			urlConfigList.clear();
			
			int size=value.length();
			for(int i=0;i<size;i++){
				UrlConfig config=new UrlConfig();
				JSONObject jsonItem=value.optJSONObject(i);
				String url=jsonItem.optString("url", null);
				config.setUrl(url);
				JSONObject jsonHeader=jsonItem.optJSONObject("header");
				Iterator<?> it=jsonHeader.keys();  
				
				// This stays null when the header object has no keys.
				HashMap<String, String> header=null;
				while (it.hasNext()){
				    if(header==null){
				    	header=new HashMap<String, String>();
				    }
				    String key = it.next().toString();
					String one_value = jsonHeader.getString(key); 
					header.put(key, one_value);
				}
				config.setHeader(header);
				urlConfigList.add(config);
			}
		}catch (Throwable t) {
			
		}
	}
	
	/**
	 * Returns the header of the last config with a header whose url occurs anywhere in the given
	 * url. For example, configs "a.com" then "a.com/b" both match "a.com/b/c", and the second one
	 * wins. A matched config with no header counts as no match, so an earlier match is kept.
	 */
	public static HashMap<String, String> getUrlHeader(String url){
		HashMap<String, String> header=null;
		
		if(!TextUtils.isEmpty(url)){
			if(urlConfigList!=null){
				int size=urlConfigList.size();
				for(int i=0;i<size;i++){
					UrlConfig config=urlConfigList.get(i);
					if(config.getUrl()!=null && config.getHeader()!=null){
						if(url.indexOf(config.getUrl())!=-1){
							header=config.getHeader();
						}
					}
				}
			}
		}
		

		//默认一搜网头部
		if(header==null && url!=null && url.indexOf("yisou")!=-1){
			header=new HashMap<String, String>();
			header.put("X-Requested-With", "com.norveza.controller"); 
		}
		
		return header;
	}
	
	public static class UrlConfig{
		private String url;
		private HashMap<String, String> header;
		
		public UrlConfig(){
			
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public HashMap<String, String> getHeader() {
			return header;
		}
		public void setHeader(HashMap<String, String> header) {
			this.header = header;
		}
	}
}
