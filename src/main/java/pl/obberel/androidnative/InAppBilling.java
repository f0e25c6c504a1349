/*
 * Bridges Unity to Google Play in-app billing through IabHelper, reporting every outcome to the
 * Unity object "UnityNative" via UnitySendMessage. Products must be registered first, because each
 * inventory query uses mProducts. Init creates the helper and starts setup; on success it sends
 * "Inited" and loads ownership plus prices. Purchases use launchPurchaseFlow and need
 * onActivityResult forwarded to finish. Consumption requests are flags in ProductData, drained one
 * product at a time by a self-repeating query-then-consume chain, with mConsuming under
 * mConsumingLock marking a chain in flight.
 */
package pl.obberel.androidnative;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import pl.obberel.inappbilling.IabHelper;
import pl.obberel.inappbilling.IabResult;
import pl.obberel.inappbilling.Inventory;
import pl.obberel.inappbilling.Purchase;
import pl.obberel.inappbilling.SkuDetails;

public class InAppBilling {
    
    /**
     * Null before the first Init and after onDestroy; replaced on each Init.
     */
    private IabHelper mHelper = null;
    /**
     * Set only after a successful full load; Purchase re-initializes while it is false.
     */
    private boolean mLoaded = false;
    private String mPublickKey = "";
    /**
     * Registered ids, kept unique by RegisterProduct; their order sets the order of entries in the
     * payloads sent to Unity.
     */
    private ArrayList<String> mProducts = new ArrayList<String>();
    
    /**
     * True while a consume chain is running, so a new Consume() call does not start a second
     * inventory query.
     */
    private boolean mConsuming = false;
    private final ReentrantLock mConsumingLock = new ReentrantLock();

    /**
     * Drains pending consumptions: it queries inventory, consumes the first flagged product if it
     * is owned, clears its flag, then calls itself again. Example: A and B flagged gives query,
     * consume A, Consumed(A), recurse, query, consume B, recurse, and it stops when NeedConsume()
     * is false.
     */
    private void Consume()
    {
    	boolean consume = false;
    	
    	mConsumingLock.lock();
    	
    	try
    	{	    	
	    	// The decision is made under the lock, but the async query starts after the lock is
	    	// released.
	    	if (!mConsuming && ProductData.NeedConsume())
	    	{
	    		consume = true;
	    	}
    	}
    	finally
    	{
    		mConsumingLock.unlock();
        }
    	
		if (consume)
		{
		    mConsuming = true;
		    try
			{
				// false skips SKU details, which consumption does not need.
				mHelper.queryInventoryAsync(false, mProducts, new IabHelper.QueryInventoryFinishedListener()
				{	
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory)
					{
						// A failed query only clears the in-flight flag, so the products stay
						// flagged and a later Consume(id) retries them.
						if (result == null || inventory == null || !result.isSuccess())
						{            		
							mConsumingLock.lock();
			    	    	
			    	    	try
			    	    	{
			    				mConsuming = false;    	    		
			    	    	}
			    	    	finally
			    	    	{
			    	    		mConsumingLock.unlock();
			                }    			
		                        			
		                  	return;
						}
						
						// Returns the first flagged product in registration order.
						ProductData data = ProductData.GetConsume();

				        if (data == null)
				        	return;
	
		            	// If the store shows no purchase, there is nothing to consume, so the flag
		            	// is cleared locally and the chain moves on.
		            	if (inventory.hasPurchase(data.mId))
		        		{
		            		mHelper.consumeAsync(inventory.getPurchase(data.mId), new IabHelper.OnConsumeFinishedListener()
		            		{						
								@Override
								public void onConsumeFinished(Purchase purchase, IabResult result)
								{
									if (purchase != null && result != null && result.isSuccess())
									{
										Log.d("UnityNative", "Product consumed: " + purchase.getSku());
										
										// Unity hears only about successful consumptions. The flag
										// is still cleared below on failure, so a failed product
										// is not retried automatically.
										UnityPlayer.UnitySendMessage("UnityNative", "onProductConsumed", purchase.getSku());
									}
									
									mConsumingLock.lock();
					    	    	
					    	    	try
					    	    	{
										ProductData.Consumed(purchase.getSku());		            			
					    				mConsuming = false;    	    		
					    	    	}
					    	    	finally
					    	    	{
					    	    		mConsumingLock.unlock();
					                }
					    	    	
					    	    	// Recursion picks up the next flagged product, if any.
					    	    	Consume();
								}
							});
		        		}
		            	else
		            	{	    	    	
			    	    	mConsumingLock.lock();
			    	    	
			    	    	try
			    	    	{	    			    		
			    				ProductData.Consumed(data.mId);		            			
			    				mConsuming = false;    	    		
			    	    	}
			    	    	finally
			    	    	{
			    	    		mConsumingLock.unlock();
			                }
			    	    	
			    	    	Consume();
		            	}
					}
				});
			}
	    	catch (Exception e)
	    	{
            	// A synchronous throw from starting the query clears the flag so the next Consume
            	// call can try again.
            	mConsumingLock.lock();
    	    	
    	    	try
    	    	{
    				mConsuming = false;    	    		
    	    	}
    	    	finally
    	    	{
    	    		mConsumingLock.unlock();
                }
            	
            	Log.d("UnityNative", "Products consume error: " + e.getMessage());
	    	}
		}
    }
    
    /**
     * Queries ownership and SKU details, then sends two payloads. For owned A with registered A
     * and B priced "p1" and "p2", purchased is "A|" and details is "A|p1\nB|p2\n".
     */
    private void LoadProducts()
    {
    	try
    	{           
	        mHelper.queryInventoryAsync(true, mProducts, new IabHelper.QueryInventoryFinishedListener()
	    	{	
	    		@Override
	    		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
	    		{
	            	if (result == null || inventory == null || !result.isSuccess())
	            	{
	                   	return;
	            	}

	            	// Every entry keeps its trailing separator; with no matches the payload is an
	            	// empty string.
	            	StringBuilder purchased = new StringBuilder();
	            	StringBuilder details = new StringBuilder();
	            	
	            	for (String id : mProducts)
	            	{
	            		if (inventory.hasPurchase(id))
	            		{
	                        Log.d("UnityNative", "Product purchased: " + id);
	                        
	            			purchased.append(id);
	            			purchased.append('|');
	            		}
	            		
	            		// Null when the store returned no details for this id, so that id is left
	            		// out of details.
	            		SkuDetails skud = inventory.getSkuDetails(id);
	            		
	            		if (skud != null)
	            		{
	            			details.append(id);
	            			details.append('|');
	            			details.append(skud.getPrice());
	            			details.append('\n');
	            		}
	            	}
	                
	                // Logs the number of registered products, not owned ones.
	                Log.d("UnityNative", "Products purchased loaded: " + mProducts.size());
	                
	                UnityPlayer.UnitySendMessage("UnityNative", "onProductsPurchased", purchased.toString());
	                UnityPlayer.UnitySendMessage("UnityNative", "onProductsDetails", details.toString());
	                
	                // A failed load leaves this false, so the next Purchase re-runs Init instead
	                // of buying.
	                mLoaded = true;
	            }
	        });
	    }
	    catch (Exception e)
	    {
	    	Log.d("UnityNative", "Products load error: " + e.getMessage());
	    }    	
    }
    
    /**
     * Flags the id and starts the chain. An unregistered id matches no ProductData entry, so it is
     * never consumed.
     */
    public void Consume(String id)
    {    	
		Log.d("UnityNative", "Product consume: " + id);
    	
    	ProductData.Consume(id);
    	
    	Consume();    	
    }
   
    public void Init()
    {
    	// Disposes the previous helper, because Purchase may call Init again on an existing
    	// instance.
    	if (mHelper != null)
    		mHelper.dispose();
    	
    	mHelper = new IabHelper(UnityPlayer.currentActivity, mPublickKey);
    	
        mHelper.enableDebugLogging(true);
        
        try
        {               	
        	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
	    	{	
	    		@Override
	    		public void onIabSetupFinished(IabResult result)
	    		{
	                // A failed setup sends nothing to Unity and leaves mLoaded false.
	                if (result != null && result.isSuccess())
	                {
	                	Log.d("UnityNative", "In-app Billing was init successfully");
	                    
	                    UnityPlayer.UnitySendMessage("UnityNative", "onInAppBilling", "Inited");
	                    
	                    LoadProducts();
	                } 
	            }
	        });
	    }
	    catch (Exception e)
	    {
	        Log.d("UnityNative", "In-app Billing error: " + e.getMessage());
	    }
    }
    
    /**
     * The key is kept for the later re-inits that Purchase may trigger.
     */
    public void Init(String key)
    {
    	mPublickKey = key;
    	
    	Init();
    }
    
    /**
     * Passed to launchPurchaseFlow; handleActivityResult matches the returning result against it.
     */
    protected static final int REQUEST_PURCHASE = 10001;

    /**
     * When products are not loaded, this re-initializes and drops the request, so the caller must
     * retry after loading completes.
     */
    public void Purchase(String id)
    {
		if (!mLoaded)
		{
			Init();
			
			return;
		}
    	
		Log.d("UnityNative", "Product purchase lunched: " + id);
		
		try
		{
			// The bridge activity hosts the purchase UI; an empty developer payload is sent.
			mHelper.launchPurchaseFlow(AndroidNativeBridge.mInstance, id, REQUEST_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener()
			{
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase)
				{
					// A null result sends nothing to Unity.
					if (result != null)
					{
						if (!result.isSuccess() || purchase == null)
						{
							// response -1005 is not reported as an error
							if (result.getResponse() != -1005)
							{				
								Log.d("UnityNative", "Purchase error: " + Integer.toString(result.getResponse()));
								
								// Unity receives the numeric response code as a string.
								UnityPlayer.UnitySendMessage("UnityNative", "onProductPurchaseError", Integer.toString(result.getResponse()));
							}
						}
						else
						{				
							Log.d("UnityNative", "Product purchased: " + purchase.getSku());
							
							// A successful purchase is not flagged for consumption; the caller
							// must call Consume(id) for consumables.
							UnityPlayer.UnitySendMessage("UnityNative", "onProductPurchased", purchase.getSku());
						}
					}
				}
			}, "");
		}
		catch (Exception e)
		{
			Log.d("UnityNative", "Purchase error: " + e.getMessage());
		}
    }
    
    /**
     * Like LoadProducts but without SKU details; it sends only the purchased list and leaves
     * mLoaded unchanged.
     */
    public void RefreshProducts()
    {
    	try
    	{	        
	        mHelper.queryInventoryAsync(false, mProducts, new IabHelper.QueryInventoryFinishedListener()
	    	{	
	    		@Override
	    		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
	    		{
	            	if (result == null || inventory == null || !result.isSuccess())
	            	{
	                   	return;
	            	}
	            	
	            	StringBuilder purchased = new StringBuilder();	            	
	            	
	            	for (String id : mProducts)
	            	{
	            		if (inventory.hasPurchase(id))
	            		{
	                        Log.d("UnityNative", "Product purchased: " + id);
	                        
	            			purchased.append(id);
	            			purchased.append('|');
	            		}
	            	}
	            	
	                Log.d("UnityNative", "Products purchased refreshed");
	                
	                UnityPlayer.UnitySendMessage("UnityNative", "onProductsPurchased", purchased.toString());
	            }
	        });
	    }
	    catch (Exception e)
	    {
	    	Log.d("UnityNative", "Products refresh error: " + e.getMessage());
	    }
    }
    
    /**
     * Adds to both mProducts and ProductData so the two lists stay in step; duplicates are
     * ignored. Register before Init so the initial load includes the id.
     */
    public void RegisterProduct(String id)
    {    	
    	if (mProducts.indexOf(id) == -1)
    	{
    		mProducts.add(id);
    		
    		ProductData.Add(id);
    		
			Log.d("UnityNative", "Product registered: " + id);
    	}
    	else
    	{
    		Log.d("UnityNative", "Product already registered: " + id);
    	}
    }
    
    /**
     * The hosting activity must forward results here, or purchase flows never report back.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mHelper != null)
            mHelper.handleActivityResult(requestCode, resultCode, data);        
    }
    
    /**
     * Afterwards the helper is null, so Init must run again before billing calls.
     */
    public void onDestroy()
    {
    	if (mHelper != null)
        	mHelper.dispose();
       	
       	mHelper = null;
    }
}
