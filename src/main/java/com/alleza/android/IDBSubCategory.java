/*
 * Shows the sub-categories of one parent category as a list, lets the user buy the parent category
 * as a pack, and downloads a paid sub-category's images for offline use. onCreate reads the
 * parent's id, name and price from the launching intent, works out whether the pack is already
 * paid, and fills the list from a shared in-memory cache, the local database or a Parse query, in
 * that order. A purchase goes through the billing helper owned by MainActivity, and its listener
 * flips the pack's ApplicationSession flag and refreshes the list so download buttons appear.
 * Downloading runs a Parse query for the sub-category's images and then an AsyncTask that saves
 * each one. A row tap opens IDbItems for a result, and a chosen image path is passed back up to
 * this activity's caller.
 */
package com.alleza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.inapp.utils.IabHelper;
import com.inapp.utils.IabResult;
import com.inapp.utils.Purchase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("deprecation")
public class IDBSubCategory extends Activity
{
    /**
     * The list's adapter is replaced every time data arrives, and updateUI and the download task
     * cast it back to BaseAdapter to refresh the rows.
     */
    ListView catListView;
    TextView heading;
    /**
     * Set once in onCreate from the intent extras; catName is also the key into SubCategoryStore
     * and the first folder name in every downloaded-image path.
     */
    String catId, catName, catPrice;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in onCreate and shared by every row's image load, so it must exist before the adapter
     * is set.
     */
    DisplayImageOptions options;
    /**
     * One dialog field is reused by the list load, the purchase flow and the download; each flow
     * creates a new dialog here, and onDestroy dismisses whichever one is current.
     */
    ProgressDialog pDialog;
    /**
     * The same list object is stored in SubCategoryStore, so isDownloaded changes made by a
     * download are seen the next time this category is opened from the cache.
     */
    ArrayList<CategoryModel> catList;
    int index = 0;
    Context context;
    RelativeLayout layout;
    Button priceBtn;
    /**
     * Request code for the IDbItems launches; onActivityResult matches it to pass an image path
     * back up.
     */
    final int IMAGE_RESULT = 1101;
    /**
     * Decides whether rows show a download button; it starts from the ApplicationSession flag and
     * turns true in updateUI after a purchase.
     */
    boolean categoryPaid = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature is requested before setContentView, since the window has to be
        // configured before content is added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.idb_categories);
        
        context = this;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // The extras bundle is read without a null check, so the activity must be started with
        // catId, catName and catPrice.
        catId = extras.getString("catId");
        catName = extras.getString("catName");
        catPrice = extras.getString("catPrice");
        // Rows show a stub while loading and fixed drawables for an empty or failed URI, cache in
        // memory and on disk, and draw thumbnails with corners of radius 5.
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(5)).build();

        // Needs catName, so it runs after the extras are read and before the price button is set
        // up from categoryPaid.
        setCategoryIsPaid();
        layout = (RelativeLayout) findViewById(R.id.upgradeLayout);
        layout.setVisibility(View.GONE);        
        priceBtn = (Button) findViewById(R.id.restore);                
        // A paid pack hides the price button; otherwise the button shows the price string and
        // opens the purchase prompt.
        if(categoryPaid)
        {
             priceBtn.setVisibility(View.GONE);     
        }
        else
        {
            priceBtn.setText(catPrice); 
            priceBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    purchaseDialog();
                }
            });
        }                
        heading = (TextView) findViewById(R.id.cat_topPanel);
        heading.setText(catName);
        catListView = (ListView) findViewById(R.id.cat_listView);
        // A cache hit reuses the list built on an earlier visit and skips both the database and
        // the network.
        if (SubCategoryStore.getSubCategoryStore().getSubCatHash().containsKey(catName))
        {
            catList = SubCategoryStore.getSubCategoryStore().getSubCatHash().get(catName);
            catListView.setAdapter(new CategoryAdapter(catList));
        }
        else
        {
            populateSubCategoryList();
        }
    }

    /**
     * Tries the local database first; only when it returns no child categories does it query
     * Parse, and then an offline device gets a retry/cancel dialog instead of a query.
     */
    private void populateSubCategoryList()
    {
        catList = new ArrayList<CategoryModel>();        
        ArrayList<CategoryModel> categories = DatabaseHandler.getInstance().getCategories(catId,false);
        if(categories.size()>0)
        {
            for(CategoryModel singleCat : categories)
            {
                // Database rows get their image path and downloaded state rebuilt here, the same
                // way the Parse branch sets them.
                singleCat.imagePath = "Category/" + singleCat.name + ".png";
                // A non-zero result from Utils.isCategoryDownloaded counts as downloaded; for a
                // parent "Tree Pack" and a child "Oak" the checked path is ".Tree Pack/.Oak".
                singleCat.isDownloaded = (Utils.isCategoryDownloaded("." + catName + "/." + singleCat.name,context)!=0);
                catList.add(singleCat);
            }
          //Set data to the ListView.
            catListView.setAdapter(new CategoryAdapter(catList));
            // Caching happens only after the list is complete, so a later visit gets the full
            // list.
            SubCategoryStore.getSubCategoryStore().getSubCatHash().put(catName, catList);
        }
        else
        {
            if(!Utils.isOnline(this))
            {
                DialogManager dialog = new DialogManager();                
                dialog.showAlertDialog(context, getString(R.string.network_error_title), getString(R.string.network_error_msg), getString(R.string.retry), getString(R.string.cancel), 
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();                    
                        // Retry calls this method again, which re-reads the database and re-checks
                        // connectivity before querying.
                        populateSubCategoryList();
                    }    
                        
                },
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // Cancel closes the activity, as there is no data to show.
                        finish();
                    }
                });

            }
            else
            {
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_data_please_wait));
                // Not cancelable, so the user waits until the callback dismisses it on success or
                // on error.
                pDialog.setCancelable(false);
                pDialog.show();
                // The inner query picks the parent by objectId, and the outer one selects every
                // Category whose parent pointer matches it, so the result is the parent's direct
                // children.
                ParseQuery<ParseObject> innerQuery = new ParseQuery<ParseObject>("Category");
                innerQuery.whereEqualTo("objectId", catId);
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Category");
                query.whereMatchesQuery("parent", innerQuery);
                query.findInBackground(new FindCallback<ParseObject>()
                {
                    // Parse calls this once the query finishes; on success each child is turned
                    // into a CategoryModel, stored in the local database so the next launch finds
                    // it there, and appended to catList.
                    public void done(List<ParseObject> objects, ParseException e)
                    {
                        if (e == null)
                        {    
                            index = 0;
                            for (ParseObject singleObject : objects)
                            {                    
                                CategoryModel cat = new CategoryModel();
                                
                                ParseFile thumb = (ParseFile) singleObject.get("thumb");
                                cat.imagePath = "Category/" + singleObject.getString("name") + ".png";
                                cat.objectId = singleObject.getObjectId();
                                cat.name = singleObject.getString("name");
                                cat.price = singleObject.getString("productPrice");
                                cat.isDownloaded = (Utils.isCategoryDownloaded("." + catName + "/." + singleObject.getString("name"),context)!=0);
                                // The thumbnail field is cast and used without a null check, so
                                // each child Category object is expected to carry one.
                                cat.parseThumbURL = thumb.getUrl();
                                // The parent id is recorded so
                                // DatabaseHandler.getCategories(catId, false) can find these
                                // children on the next visit.
                                cat.parent = catId;
                                
                                cat.description = singleObject.getString("desccription");
                                cat.productIdentifier = singleObject.getString("productIdentifier");
                                cat.texture = singleObject.getBoolean("texture");
                                cat.type = singleObject.getString("type");
                                DatabaseHandler.getInstance().addCategory(cat);
                                catList.add(cat);
                            }
                            catListView.setAdapter(new CategoryAdapter(catList));
                            SubCategoryStore.getSubCategoryStore().getSubCatHash().put(catName, catList);
                            pDialog.dismiss();
                        }
                        else
                        {
                            // On error the list stays unset and nothing is cached, so reopening
                            // the screen repeats the whole lookup.
                            Toast.makeText(context, getString(R.string.error_in_getting_data), Toast.LENGTH_LONG).show();
                            pDialog.dismiss();
                        }
                    }
                }); 
            }            
        }
    }
      
    /**
     * Shows a confirm dialog; only its positive button starts the purchase, and no action is
     * passed for cancel.
     */
    public void purchaseDialog()
    {
        DialogManager diag = new DialogManager();
        diag.showAlertDialog(this, getString(R.string.alert), getString(R.string.not_purchased_yet), getString(R.string.purchase), getString(R.string.cancel), 
        new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                onCategoryPurchaseClicked();    
            }
        });
    }
    
    /**
     * Needs MainActivity.mHelper to be set up already; if it reports no subscription support the
     * user just gets an error alert.
     */
    private void onCategoryPurchaseClicked()
    {
        if (!MainActivity.mHelper.subscriptionsSupported()) 
        {
            complain("Subscriptions not supported on your device yet. Sorry!");        
        }
        else
        {
            // An empty developer payload is sent, and verifyDeveloperPayload reads it back later.
            String payload = "";        
            // The flag blocks a second purchase flow while one is running; the finished listener
            // clears it on every outcome.
            if(!isLaunchPurchaseFlowStarted)
            {
                isLaunchPurchaseFlowStarted = true;
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.please_wait));
                pDialog.setCancelable(false);
                pDialog.show();                
                // The SKU is derived from catName; 10001 is the request code the billing helper
                // uses to pick out its result in onActivityResult.
                MainActivity.mHelper.launchPurchaseFlow(IDBSubCategory.this, getCategorySKU(), 10001,   
                        mPurchaseFinishedListener, payload);
            }
        }        
    }
    
    /**
     * Set when a purchase flow starts and cleared in onIabPurchaseFinished.
     */
    boolean isLaunchPurchaseFlowStarted = false;
    
    /**
     * Called by the billing helper when the purchase flow ends, after onActivityResult has passed
     * the result to it.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.e("Editor", "Purchase finished: " + result + ", purchase: " + purchase);
            isLaunchPurchaseFlowStarted = false;
            // Failure and payload rejection both show an alert, close the progress dialog and stop
            // before any pack flag is changed.
            if (result.isFailure()) 
            {
                complain(getString(R.string.error_purchasing) + " " + result);
                if(pDialog != null && pDialog.isShowing())
                {
                    pDialog.dismiss();
                }
                return;
            }    
            else if (!verifyDeveloperPayload(purchase)) 
            {
                complain(getString(R.string.dialog_msg3));
                if(pDialog != null && pDialog.isShowing())
                {
                    pDialog.dismiss();
                }
                return;
            }
    
            // Exactly one SKU branch can match; it closes the dialog, confirms with the pack name,
            // sets that pack's session flag and calls updateUI. An SKU that matches none leaves
            // the progress dialog open.
            if(purchase.getSku().equals(ApplicationSession.SKU_HARDSCAPE_PACH))
            {
                if(pDialog != null && pDialog.isShowing())
                {
                    pDialog.dismiss();
                }            
                alert(getString(R.string.dialog_msg4)+" "+catName);
                ApplicationSession.isHardscapePackPurchased = true;
                updateUI();
            }
            if(purchase.getSku().equals(ApplicationSession.SKU_TREE_PACK))
            {
                if(pDialog != null && pDialog.isShowing())
                {
                    pDialog.dismiss();
                }            
                alert(getString(R.string.dialog_msg4)+" "+catName);
                ApplicationSession.isTreePackPurchased = true;
                updateUI();
            }
            if(purchase.getSku().equals(ApplicationSession.SKU_WATER_FEATURE_PACK))
            {
                if(pDialog != null && pDialog.isShowing())
                {
                    pDialog.dismiss();
                }            
                alert(getString(R.string.dialog_msg4)+" "+catName);
                ApplicationSession.isWaterFeaturePackPurchased = true;
                updateUI();
            }
            if(purchase.getSku().equals(ApplicationSession.SKU_GRASS_OR_GROUNDCOVER_PACK))
            {
                if(pDialog != null && pDialog.isShowing())
                {
                    pDialog.dismiss();
                }            
                alert(getString(R.string.dialog_msg4)+" "+catName);
                ApplicationSession.isGrassGroundcoverPackPurchased = true;
                updateUI();
            }
            if(purchase.getSku().equals(ApplicationSession.SKU_PLANTER_PACK))
            {
                if(pDialog != null && pDialog.isShowing())
                {
                    pDialog.dismiss();
                }            
                alert(getString(R.string.dialog_msg4)+" "+catName);
                ApplicationSession.isPlanterPackPurchased = true;
                updateUI();
            }
            if(purchase.getSku().equals(ApplicationSession.SKU_SHRUB_PACK))
            {
                if(pDialog != null && pDialog.isShowing())
                {
                    pDialog.dismiss();
                }            
                alert(getString(R.string.dialog_msg4)+" "+catName);
                ApplicationSession.isShrubPackPurchased = true;
                updateUI();
            }
            if(purchase.getSku().equals(ApplicationSession.SKU_FLOWER_PACK))
            {
                if(pDialog != null && pDialog.isShowing())
                {
                    pDialog.dismiss();
                }            
                alert(getString(R.string.dialog_msg4)+" "+catName);
                ApplicationSession.isFlowerPackPurchased = true;
                updateUI();
            }
            if(purchase.getSku().equals(ApplicationSession.SKU_TROPICAL_OR_CACTUS_PACK))
            {
                if(pDialog != null && pDialog.isShowing())
                {
                    pDialog.dismiss();
                }            
                alert(getString(R.string.dialog_msg4)+" "+catName);
                ApplicationSession.isTropicalCactusPackPurchased = true;
                updateUI();
            }
            if(purchase.getSku().equals(ApplicationSession.SKU_HOLIDAY_IMAGE_PACK))
            {
                if(pDialog != null && pDialog.isShowing())
                {
                    pDialog.dismiss();
                }            
                alert(getString(R.string.dialog_msg4)+" "+catName);
                ApplicationSession.isHolidayImagePackPurchased = true;
                updateUI();
            }                                    
        }
    };

    /**
     * Maps the pack name to its SKU without regard to case; for example "tree pack" gives
     * SKU_TREE_PACK, and a name not in the list gives an empty string.
     */
    public String getCategorySKU()
    {
        String sku = "";
        if(catName.equalsIgnoreCase("HardScape Pack"))
        {
            sku = ApplicationSession.SKU_HARDSCAPE_PACH;
        }
        else if(catName.equalsIgnoreCase("Tree Pack"))
        {
            sku = ApplicationSession.SKU_TREE_PACK;
        }
        else if(catName.equalsIgnoreCase("Water Feature Pack"))
        {
            sku = ApplicationSession.SKU_WATER_FEATURE_PACK;
        }
        else if(catName.equalsIgnoreCase("Grass/Groundcover Pack"))
        {
            sku = ApplicationSession.SKU_GRASS_OR_GROUNDCOVER_PACK;
        }
        else if(catName.equalsIgnoreCase("Planter Pack"))
        {
            sku = ApplicationSession.SKU_PLANTER_PACK;
        }
        else if(catName.equalsIgnoreCase("Shrub Pack"))
        {
            sku = ApplicationSession.SKU_SHRUB_PACK;
        }
        else if(catName.equalsIgnoreCase("Flower Pack"))
        {
            sku = ApplicationSession.SKU_FLOWER_PACK;
        }
        else if(catName.equalsIgnoreCase("Tropical/Cactus Pack"))
        {
            sku = ApplicationSession.SKU_TROPICAL_OR_CACTUS_PACK;
        }
        else if(catName.equalsIgnoreCase("Holiday Image Pack"))
        {
            sku = ApplicationSession.SKU_HOLIDAY_IMAGE_PACK;
        }
        return sku;
    }
            
    
    /**
     * Applies a completed purchase on screen: hides the price button, marks the pack paid and
     * redraws the rows so unloaded sub-categories gain a download button.
     */
    private void updateUI()
    {
        priceBtn.setVisibility(View.GONE);
        priceBtn.setOnClickListener(null);
        categoryPaid= true; 
        ((BaseAdapter) catListView.getAdapter()).notifyDataSetChanged();
    }
        
    /**
     * Reads the payload from the purchase and reports the result to the purchase listener.
     */
    boolean verifyDeveloperPayload(Purchase p)
    {
        String payload = p.getDeveloperPayload();    
        return true;
    }
    
    /**
     * Uses the same case-insensitive names as getCategorySKU; an unknown name leaves categoryPaid
     * at its initial false.
     */
    public void setCategoryIsPaid()
    {
        if(catName.equalsIgnoreCase("HardScape Pack"))
        {
            categoryPaid = ApplicationSession.isHardscapePackPurchased;
        }
        else if(catName.equalsIgnoreCase("Tree Pack"))
        {
            categoryPaid = ApplicationSession.isTreePackPurchased;
        }
        else if(catName.equalsIgnoreCase("Water Feature Pack"))
        {
            categoryPaid = ApplicationSession.isWaterFeaturePackPurchased;
        }
        else if(catName.equalsIgnoreCase("Grass/Groundcover Pack"))
        {
            categoryPaid = ApplicationSession.isGrassGroundcoverPackPurchased;
        }
        else if(catName.equalsIgnoreCase("Planter Pack"))
        {
            categoryPaid = ApplicationSession.isPlanterPackPurchased;
        }
        else if(catName.equalsIgnoreCase("Shrub Pack"))
        {
            categoryPaid = ApplicationSession.isShrubPackPurchased;
        }
        else if(catName.equalsIgnoreCase("Flower Pack"))
        {
            categoryPaid = ApplicationSession.isFlowerPackPurchased;
        }
        else if(catName.equalsIgnoreCase("Tropical/Cactus Pack"))
        {
            categoryPaid = ApplicationSession.isTropicalCactusPackPurchased;
        }
        else if(catName.equalsIgnoreCase("Holiday Image Pack"))
        {
            categoryPaid = ApplicationSession.isHolidayImagePackPurchased;
        }
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        try 
        {
            // The billing helper looks at every result first; when it says it handled it, this
            // activity does nothing more.
            if (MainActivity.mHelper.handleActivityResult(requestCode,resultCode, data))
            {
                
            }
            else if (requestCode == IMAGE_RESULT && resultCode == RESULT_OK) 
            {
                // The path is copied into this activity's own launching intent and returned as its
                // result, so an image picked in IDbItems travels on to whoever opened this screen.
                Intent resultIntent = getIntent();
                // If data has no extras, getExtras() returns null and the containsKey call throws,
                // which the catch below takes, so the activity just stays open.
                if (data != null && data.getExtras().containsKey("imagePath"))
                {
                    resultIntent.putExtra("imagePath", data.getStringExtra("imagePath"));                
                    if (ApplicationSession.isLoggingEnable)
                    {
                        Log.e("category", data.getStringExtra("imagePath"));
                    }
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }            
            }            
        } 
        catch (Exception e)
        {
            // Any exception here is only printed, so a bad result never closes the activity.
            e.printStackTrace();
        }               
    }    
        
    /**
     * Adds the error string in front of the message with no space between them.
     */
    void complain(String message)
    {
        alert(getString(R.string.error)+ message);
    }

    /**
     * A plain message dialog with one OK button that only dismisses it.
     */
    void alert(String message)
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton(getString(R.string.ok), null);
        bld.create().show();
    }
    
    /**
     * Binds each CategoryModel to a row: thumbnail, name, an optional download button and a tap
     * that opens the items screen.
     */
    class CategoryAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private ArrayList<CategoryModel> mItems;
        ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        
        public CategoryAdapter(ArrayList<CategoryModel> items)
        {
            mItems = items;
            // Uses the activity context, so the adapter is tied to this activity.
            mInflater = LayoutInflater.from(context);
        }
        
        public int getCount()
        {
            return mItems.size();
        }

        public Object getItem(int position)
        {
            return mItems.get(position);
        }

        public long getItemId(int position)
        {
            // The position is used as the id, since rows have no numeric ids.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                // The large cell layout is used once either screen dimension is over 1200, for
                // example 1600 by 2560; 1080 by 1200 still gets the normal cell.
                if (ApplicationSession.screenWidth <= 1200 && ApplicationSession.screenHeight <= 1200)
                {
                    convertView = mInflater.inflate(R.layout.category_cell, null);
                }
                else
                {
                    convertView = mInflater.inflate(R.layout.category_cell_large, null);
                }
                // The holder keeps the four child views on the recycled row so later binds skip
                // findViewById.
                holder = new ViewHolder();
                holder.mainView = (RelativeLayout) convertView.findViewById(R.id.catCell_mainView);
                holder.image = (ImageView) convertView.findViewById(R.id.catCell_image);
                holder.description = (TextView) convertView.findViewById(R.id.catCell_description);
                holder.btn = (Button)convertView.findViewById(R.id.catCell_buyBtn);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // The image loader handles recycled rows, and the shared listener fades a thumbnail in
            // only the first time its URL is shown.
            imageLoader.displayImage(mItems.get(position).parseThumbURL, holder.image, options, animateFirstListener);
            
            // Hidden first on every bind so a recycled row does not keep a button from an earlier
            // position.
            holder.btn.setVisibility(View.GONE);
            holder.description.setText(mItems.get(position).name);
                                    
            // A download button appears only when the pack is paid and this sub-category has not
            // been saved yet.
            if(categoryPaid)
            {
                if(mItems.get(position).isDownloaded)
                {
                    holder.btn.setVisibility(View.GONE);
                }
                else
                {
                    holder.btn.setVisibility(View.VISIBLE);
                    holder.btn.setText(getString(R.string.download));
                    holder.btn.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // The final position captured here picks the item when the button is
                            // tapped.
                            downloadCategory(mItems.get(position));                                                
                        }    
                    });
                }                
            }
            else
            {
                holder.btn.setVisibility(View.GONE);
            }
            
            // Every row opens IDbItems whether or not the pack is paid, passing the price so that
            // screen can offer the purchase too.
            holder.mainView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent intent = new Intent(IDBSubCategory.this, IDbItems.class);
                    intent.putExtra("catId",mItems.get(position).objectId);
                    intent.putExtra("catName",mItems.get(position).name);                    
                    intent.putExtra("mainCatName",catName);
                    intent.putExtra("catPrice",catPrice);
                    // Same hidden-folder path format used by the isDownloaded check, for example
                    // ".Tree Pack/.Oak".
                    intent.putExtra("path","."+catName+"/."+mItems.get(position).name);
                    // Opened for a result so onActivityResult can pass a chosen image path back
                    // up.
                    startActivityForResult(intent, IMAGE_RESULT);
                }    
            });

            return convertView;
        }

        class ViewHolder
        {
            RelativeLayout mainView;
            ImageView image;
            TextView description;
            Button btn;
        }
    }
    
    
    /**
     * Filled by the image query in downloadCategory and read by downloadImagesAsync, which takes
     * its size when it is created.
     */
    private List<ParseObject> objectsToDownload;
    
    /**
     * Shows a progress dialog that stays up until the background task finishes, or is closed at
     * once if the image query fails.
     */
    private void downloadCategory(final CategoryModel category)
    {
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage(getString(R.string.downloading_please_wait));
        pDialog.show();
        
        ParseQuery<ParseObject> innerQuery = new ParseQuery<ParseObject>("Category");
        // The inner query picks the sub-category by objectId, and the outer one finds every Image
        // whose category pointer matches it.
        innerQuery.whereEqualTo("objectId", category.objectId);
        // Define our query conditions
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Image");
        query.whereMatchesQuery("category", innerQuery);
        query.findInBackground(new FindCallback<ParseObject>()
        {
            public void done(List<ParseObject> imageList, ParseException e)
            { 
                if (e == null)
                {
                    // The list must be stored before the task is created, because the task's len
                    // field reads its size during construction.
                    objectsToDownload = imageList;
                    new downloadImagesAsync(category).execute((String)null);
                    Log.d("download", "Retrieved " + imageList.size() + " images");
                }
                else
                {
                    Log.d("download", "Error: " + e.getMessage());
                    Toast.makeText(context, getString(R.string.error_in_getting_data), Toast.LENGTH_LONG).show();
                    pDialog.dismiss();
                }
            }
        });
    }
    
    /**
     * Saves each queried image file in the background, posts a running count to the progress
     * dialog, and refreshes the list when done.
     */
    class downloadImagesAsync extends AsyncTask<String, String, String>
    {
        /**
         * Starts at 1 so the first message reads "1 of len"; it is incremented only on the UI
         * thread inside the posted runnable.
         */
        int index = 1;
        /**
         * Captured when the task is built, so it matches the list that downloadCategory stored
         * just before.
         */
        int len = objectsToDownload.size();
        CategoryModel category;
        
        public downloadImagesAsync(CategoryModel item)
        {
            category = item;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            boolean failed = false;
            // With no images the loop never runs, isDownloaded keeps its old value and the task
            // goes straight to closing the dialog.
            for(int i = 0; i< len; i++)
            {
                // Dialog updates must run on the UI thread; with three images the dialog shows 1
                // of 3, 2 of 3 and 3 of 3.
                runOnUiThread(new Runnable()
                {                    
                    public void run()
                    {                        
                        pDialog.setMessage(getString(R.string.downloading) +  index++  +" "+ getString(R.string.of) +" "+len);                                                                        
                    }
                });

                ParseFile image = (ParseFile) objectsToDownload.get(i).get("image");       
                try
                {
                    // getData blocks while the file is fetched, which is why this runs in
                    // doInBackground.
                    byte[] data = image.getData();                    
                    // Each image is written as a PNG under the parent name, the sub-category name
                    // and the image's own name.
                    Utils.saveBitmapPNGExternal(catName+"/."+category.name + "/."+ objectsToDownload.get(i).getString("name")+".png", data);
                    // Set after every successful save; the check after the loop clears it if any
                    // image failed.
                    category.isDownloaded = true;
                }
                catch (ParseException e)
                {
                    // A failed image is recorded and the loop goes on to the rest.
                    failed = true;
                    e.printStackTrace();
                }
            }
            // A category with any image missing stays offered for download.
            if(failed)
            {
                category.isDownloaded = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // onPostExecute already runs on the UI thread, so the posted runnable runs at once and
            // the row loses its download button once isDownloaded is true.
            pDialog.dismiss();
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((BaseAdapter)catListView.getAdapter()).notifyDataSetChanged();
                }
            });
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // Dismissing here stops a progress dialog still showing when the activity is destroyed
        // from staying attached to a dead window.
        if(pDialog != null)
        {
            pDialog.dismiss();
            pDialog = null;
        }
        super.onDestroy();
    }
    
    /**
     * Fades in each thumbnail URI the first time it loads; later loads of the same URI appear
     * without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener 
    {

        /**
         * Static and synchronized, so it is shared by every adapter instance in the process; URIs
         * are added and never removed.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
        {
            if (loadedImage != null)
            {
                ImageView imageView = (ImageView) view;
                // The contains check and the add that follows are two separate calls, so the
                // list's synchronization covers each call but not the pair.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay)
                {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
