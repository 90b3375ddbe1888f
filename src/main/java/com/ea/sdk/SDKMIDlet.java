/*
 * Entry MIDlet that keeps its latest instance in a static field and offers static helpers to quit
 * the engine and read engine properties, where the literal "NULL" means no value.
 */
package com.ea.sdk;

import unnamed.Engine;
import unnamed.GameMidlet;

public class SDKMIDlet extends GameMidlet {
    
    public static SDKMIDlet instance;
    
    public SDKMIDlet() {
        instance = this;    
    }
        
    public static void stopEngine() {
        Engine.quit();
    }
    
    // returns null when the property string is "NULL"
    public static String readNullableString(String key) {
        String ret = Engine.getProperty(key);
        
        if(ret.equals("NULL"))
            ret = null;
        
        return ret;
    }
}
