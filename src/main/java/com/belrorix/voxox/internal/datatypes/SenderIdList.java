/*
 * Keeps the sender routes as an ArrayList of DidRoute and adds lookups and JSON conversion on top
 * of it. findDefault backs getDefaultDid, and containsDid compares source DIDs through
 * PhoneNumberHelper.isSameNumber. The JSON form is an object whose senderIds array holds each
 * route's DidRoute.toJson output, and fromJson reads that same layout back.
 */
package com.belrorix.voxox.internal.datatypes;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.PhoneNumberHelper;

public class SenderIdList extends ArrayList<DidRoute>
{
    /**
     * Returns the first route flagged as default, else the first route, else null for an empty
     * list. For example, flags [false, true, true] pick the second route and [false, false] pick
     * the first.
     */
    private DidRoute findDefault()
    {
        DidRoute firstRoute = null;
        DidRoute defaultRoute = null;
        
        Iterator<DidRoute> it = iterator();
        
        while (it.hasNext())
        {
            DidRoute didRoute = it.next();
            
            if (firstRoute == null)
            {
                firstRoute = didRoute;
            }
            
            if (didRoute.isDefaultRoute())
            {
                defaultRoute = didRoute;
                break;
            }
        }
        
        return (defaultRoute != null) ? defaultRoute : firstRoute;
    }
    
    private JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();
        
        try
        {
            JSONArray array = new JSONArray();
            
            Iterator<DidRoute> it = iterator();
            
            while (it.hasNext())
            {
                array.put(it.next().toJson());
            }
            
            jsonObject.put("senderIds", array);
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
        }
        
        return jsonObject;
    }
    
    public String getDefaultDid()
    {
        DidRoute route = findDefault();
        
        // An empty list gives an empty string instead of null. A chosen route that has no source
        // account throws NullPointerException.
        return (route != null) ? route.getSrcCompanyAccount().getDid() : "";
    }
    
    /**
     * Stops at the first match and returns false for an empty list. PhoneNumberHelper.isSameNumber
     * decides what counts as the same number.
     */
    public boolean containsDid(String did)
    {
        boolean result = false;
        
        Iterator<DidRoute> it = iterator();
        
        while (it.hasNext())
        {
            if (PhoneNumberHelper.isSameNumber(it.next().getSrcDid(), did))
            {
                result = true;
                break;
            }
        }
        
        return result;
    }

    public String toJsonString()
    {
        return toJson().toString();
    }

    /**
     * Invalid text or a missing senderIds array is printed and yields an empty list. Each element
     * is passed to DidRoute.fromJson as text, and that method swallows its own errors, so a
     * malformed route is added partly filled rather than ending the loop.
     */
    public static SenderIdList fromJson(String json)
    {
        SenderIdList dids = new SenderIdList();
        
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray  jsonArray  = jsonObject.getJSONArray("senderIds");
            final int  arrayLen   = jsonArray.length();
            
            for (int i=0; i<arrayLen; i++)
            {
                dids.add(DidRoute.fromJson(jsonArray.optJSONObject(i).toString()));
            }
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
        }
        
        return dids;
    }

}
