/*
 * Holds a static, process-wide list of product ids, each with a pending-consume flag. Consume sets
 * and Consumed clears the flag of the first entry with a matching id, while GetConsume and
 * NeedConsume scan in insertion order.
 */
package pl.obberel.androidnative;

import java.util.ArrayList;

public class ProductData
{
	/**
	 * Shared by all callers, and entries are never removed; only Add grows it.
	 */
	public static ArrayList<ProductData> mList = new ArrayList<ProductData>();
	
	public String mId = "";
	
	public boolean mConsume = false;

    public ProductData(String id) {        
    	mId = id;
    }
    
    public static void Add(String id)
    {
    	mList.add(new ProductData(id));
    }
    
    public static void Consume(String id)
    {
    	for (ProductData p : mList)
    		if (p.mId.equals(id))
    		{
    			p.mConsume = true;

    			break;
    		}
    }
    
    public static void Consumed(String id)
    {
    	for (ProductData p : mList)
    		if (p.mId.equals(id))
    		{
    			p.mConsume = false;

    			break;
    		}
    }
    
    public static ProductData GetConsume()
    {
    	for (ProductData p : mList)
    		if (p.mConsume)
    			return p;
    	
    	return null;
    }
    
    public static boolean NeedConsume()
    {
    	for (ProductData p : mList)
    		if (p.mConsume)
    			return true;
    	
    	return false;
    }
}
