/*
 * Sends debug and error messages to the com.belrito.android.utils.Log helper under fixed tag
 * strings, and dumps Smack packets as XML under PACKET_TAG. For a Message with a non-empty body,
 * the text between <body> and </body> is cut out before logging. The remaining XML is then logged
 * in pieces of at most 1000 characters.
 */
package com.belrito.xmpp.android.logger;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class Logger {
	
    //common tags
    public static final String PACKET_TAG = "XMPP_TRAFFIC_LOGS";
    public static final String CORE_TAG = "com.belrito.xmpp.android.core";
    public static final String SERVICE_TAG = "com.belrito.xmpp.android.service";
    public static final String UI_TAG = "com.belrito.xmpp.android.ui";
    public static final String PREFERENCES_TAG = "com.belrito.xmpp.android.preference";
    public static final String DATABASE_TAG = "com.belrito.xmpp.android.database";
    public static final String NORTIFICATIONS_TAG = "com.vivo.im.android.notification";
    
    public static final boolean DEBUG = true;
    
    public static void logTrace(String tag, String msg) {
        com.belrito.android.utils.Log.d(tag, msg);
    }
    
    public static void logError(String tag, String msg) {
        com.belrito.android.utils.Log.e(tag, msg);
    }
    
    public static void logError(String tag, String msg, Throwable tr) {
        com.belrito.android.utils.Log.e(tag, msg, tr);
    }

    public static void logPacket(Packet packet) {
    	if(packet!=null) {
    		// The toXML() string is what gets logged; only it is edited below, not the packet.
    		String xmlString = packet.toXML();
    		
    		if(packet instanceof Message) {
    			//remove the message body text from the logged packet
    			if(!TextUtils.isEmpty(((Message) packet).getBody())) {
    	        	try {
    	        		// Each split here must give exactly two parts. No <body> tag, or more than
    	        		// one, gives another count, and the method then logs an error and returns
    	        		// without logging the packet at all.
    	        		String[] parts = xmlString.split("<body>");
    	        		if(parts.length == 2) {
    	        			String beforeBody = parts[0];
    	        			parts = parts[1].split("</body>");
    	        			if(parts.length == 2) {
    	            			StringBuilder sb = new StringBuilder();
    	            			// Joining the text before <body> with the text after </body> drops
    	            			// both tags and the body between them.
    	            			sb.append(beforeBody);
    	            			sb.append(parts[1]);
    	            			xmlString = sb.toString();
    	        			} else {
    	        				logError(PACKET_TAG,"can't remove text body!");
    	        				return;
    	        			}
    	        		} else {
    	        			logError(PACKET_TAG,"can't remove text body!");
    	        			return;
    	        		}
    	        	} catch(Exception e) {
    	        		// This branch does not return, so the XML is logged below with the body
    	        		// still in it.
    	        		logError(PACKET_TAG,"can't remove text body!");
    	        	}
    	        }
    		}
    		
    		int chunkSize = 1000;
        	int start = 0;
        	int end = chunkSize;
        	
        	// Runs length/1000 + 1 times. A 2500-character string gives pieces 0-1000, 1000-2000
        	// and 2000-2500; a 2000-character string also runs three times, and the last piece,
        	// substring(2000, 2000), is empty.
        	for(int i=0;i<=xmlString.length()/chunkSize;i++) {
        		start = i*chunkSize;
        		end = (i+1)*chunkSize;
        		// Clamps the last piece to the string's end so substring does not go out of range.
        		end = end > xmlString.length() ? xmlString.length() : end;
        		logTrace(PACKET_TAG, xmlString.substring(start, end));
        	}
        }
    }
}
