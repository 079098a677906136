/*
 * Holds one route between a source and a destination company account, with a flag marking the
 * default route, and converts it to and from JSON using the org.json library. toJson writes each
 * nested CompanyAccount as a JSON string made by toJsonString rather than as a nested object.
 * fromJson reads those keys back with getString and parses them again with
 * CompanyAccount.fromJson, so both sides must keep the same key names and this string-inside-JSON
 * layout for a round trip to work. Parse and put errors are printed and swallowed, so callers
 * always get an object back, possibly only partly filled.
 */
package com.belrorix.voxox.internal.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class DidRoute
{
    /**
     * SenderIdList.findDefault picks the first route in its list that has this flag set.
     */
    private boolean defaultRoute;
    private int routeId;
    private String routeType;
    /**
     * The two id fields are stored and serialized separately from the CompanyAccount objects, and
     * nothing here keeps srcCompanyAccountId equal to srcCompanyAccount.getId().
     */
    private int srcCompanyAccountId;
    private int dstCompanyAccountId;
    private CompanyAccount srcCompanyAccount;
    private CompanyAccount dstCompanyAccount;
    
    public DidRoute()
    {
    }
    
    public CompanyAccount getDstCompanyAccount()
    {
        return dstCompanyAccount;
    }
    
    public int getDstCompanyAccountId()
    {
        return dstCompanyAccountId;
    }
    
    /**
     * Reads through the source account, so it throws NullPointerException when no source account
     * is set. fromJson leaves the route in that state when parsing fails before the
     * srcCompanyAccount key.
     */
    public String getSrcDid()
    {
        return getSrcCompanyAccount().getDid();
    }
    
    public String getSrcName()
    {
        return getSrcCompanyAccount().getName();
    }
    
    public int getRouteId()
    {
        return routeId;
    }
    
    public String getRouteType()
    {
        return routeType;
    }
    
    public CompanyAccount getSrcCompanyAccount()
    {
        return srcCompanyAccount;
    }
    
    public int getSrcCompanyAccountId()
    {
        return srcCompanyAccountId;
    }
    
    public boolean isDefaultRoute()
    {
        return defaultRoute;
    }
    
    public void setDstCompanyAccount(CompanyAccount dstCompanyAccount)
    {
        this.dstCompanyAccount = dstCompanyAccount;
    }
    
    public void setDstCompanyAccountId(int dstCompanyAccountId)
    {
        this.dstCompanyAccountId = dstCompanyAccountId;
    }
    
    public void setRouteId(int routeId)
    {
        this.routeId = routeId;
    }
    
    public void setRouteType(String routeType)
    {
        this.routeType = routeType;
    }
    
    public void setDefaultRoute(boolean defaultRoute)
    {
        this.defaultRoute = defaultRoute;
    }
    
    public void setSrcCompanyAccount(CompanyAccount srcCompanyAccount)
    {
        this.srcCompanyAccount = srcCompanyAccount;
    }
    
    public void setSrcCompanyAccountId(int srcCompanyAccountId)
    {
        this.srcCompanyAccountId = srcCompanyAccountId;
    }
    
    /**
     * Both nested accounts must be set before this call, because their toJsonString results are
     * used without a null check. A JSONException from put is only printed, and the returned object
     * keeps the keys written before it.
     */
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();
        
        try
        {
            jsonObject.put("isDefault", isDefaultRoute());
            jsonObject.put("didRouteId", getRouteId());
            jsonObject.put("didRoutetype", getRouteType());
            jsonObject.put("srcCompanyAccountId", getSrcCompanyAccountId());
            // The id uses the key destCompanyAccountId while the nested account uses
            // dstCompanyAccount. fromJson reads the same two spellings, so renaming either key
            // means changing both methods.
            jsonObject.put("destCompanyAccountId", getDstCompanyAccountId());
            // This is stored as a string value, not as a nested JSONObject, so the output holds
            // escaped JSON inside JSON.
            jsonObject.put("srcCompanyAccount", getSrcCompanyAccount().toJsonString());
            jsonObject.put("dstCompanyAccount", getDstCompanyAccount().toJsonString());
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
        }
        
        return jsonObject;
    }
    
    /**
     * Fields are set in key order, and the first missing or mistyped key throws a JSONException,
     * which is printed. Later fields keep their defaults. For example, input lacking
     * "didRoutetype" gives a route with isDefault and didRouteId set, routeType null, both ids 0
     * and both accounts null. Text that is not valid JSON yields an all-default route.
     */
    public static DidRoute fromJson(String json)
    {
        DidRoute didRoute = new DidRoute();
        
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            
            didRoute.setDefaultRoute(jsonObject.getBoolean("isDefault"));
            didRoute.setRouteId(jsonObject.getInt("didRouteId"));
            didRoute.setRouteType(jsonObject.getString("didRoutetype"));
            didRoute.setSrcCompanyAccountId(jsonObject.getInt("srcCompanyAccountId"));
            didRoute.setDstCompanyAccountId(jsonObject.getInt("destCompanyAccountId"));
            // getString expects the account as the string that toJson wrote.
            // CompanyAccount.fromJson parses it again and swallows its own errors.
            didRoute.setSrcCompanyAccount(CompanyAccount.fromJson(jsonObject.getString("srcCompanyAccount")));
            didRoute.setDstCompanyAccount(CompanyAccount.fromJson(jsonObject.getString("dstCompanyAccount")));
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
        }
        
        return didRoute;
    }
    
    /**
     * One company account as embedded in a route. All fields except id are kept as strings,
     * including created and modified, which are passed through without any date parsing.
     */
    public static class CompanyAccount
    {
        private int id;
        private String name;
        private String did;
        private String didLookup;
        private String created;
        private String modified;
        
        public CompanyAccount()
        {
        }
        
        public String getCreated()
        {
            return created;
        }
        
        public String getDid()
        {
            return did;
        }
        
        public String getDidLookup()
        {
            return didLookup;
        }
        
        public int getId()
        {
            return id;
        }
        
        public String getModified()
        {
            return modified;
        }
        
        public String getName()
        {
            return name;
        }
        
        public void setCreated(String created)
        {
            this.created = created;
        }
        
        public void setDid(String did)
        {
            this.did = did;
        }
        
        public void setDidLookup(String didLookup)
        {
            this.didLookup = didLookup;
        }
        
        public void setId(int id)
        {
            this.id = id;
        }
        
        public void setModified(String modified)
        {
            this.modified = modified;
        }
        
        public void setName(String name)
        {
            this.name = name;
        }
        
        /**
         * Private, so callers get an account's JSON only as text through toJsonString, which is
         * the form that DidRoute.toJson embeds.
         */
        private JSONObject toJson()
        {
            JSONObject jsonObject = new JSONObject();
            
            try
            {
                jsonObject.put("id", getId());
                jsonObject.put("name", getName());
                jsonObject.put("did", getDid());
                jsonObject.put("didLookup", getDidLookup());
                jsonObject.put("created", getCreated());
                jsonObject.put("modified", getModified());
            }
            catch (JSONException exception)
            {
                exception.printStackTrace();
            }
            
            return jsonObject;
        }
        
        public String toJsonString()
        {
            return toJson().toString();
        }

        /**
         * Package-private parser used by DidRoute.fromJson. It stops at the first missing key,
         * prints the error and returns the account with later fields left at 0 or null.
         */
        static CompanyAccount fromJson(String json)
        {
            CompanyAccount companyAccount = new CompanyAccount();
            
            try
            {
                JSONObject jsonObject = new JSONObject(json);
                
                companyAccount.setId(jsonObject.getInt("id"));
                companyAccount.setName(jsonObject.getString("name"));
                companyAccount.setDid(jsonObject.getString("did"));
                companyAccount.setDidLookup(jsonObject.getString("didLookup"));
                companyAccount.setCreated(jsonObject.getString("created"));
                companyAccount.setModified(jsonObject.getString("modified"));
            }
            catch (JSONException exception)
            {
                exception.printStackTrace();
            }
            
            return companyAccount;
        }
    }
}
