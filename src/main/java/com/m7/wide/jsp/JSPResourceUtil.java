/*
 * Lazily creates one shared instance through a synchronized accessor. It looks up messages with
 * ResourceBundle.getBundle, which throws MissingResourceException when the bundle or key is
 * absent.
 */
package com.m7.wide.jsp;

import com.m7.wide.ResourceUtil;

import java.util.ResourceBundle;

public class JSPResourceUtil extends ResourceUtil
{
    //  Members
    private static  JSPResourceUtil instance    =  null; 
    
    //  Get static singleton instance
    public synchronized static  JSPResourceUtil     getInstance()
    {
        if(instance == null)
            instance  = new   JSPResourceUtil();
        return  instance;
    }

    public String   getMessage(String baseName, String key)
    {
        return  ResourceBundle.getBundle(baseName).getString(key);
    }
}
