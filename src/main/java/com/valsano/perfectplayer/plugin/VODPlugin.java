package com.valsano.perfectplayer.plugin;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.custom.Channel;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Plugin listing the VOD channels grouped by category
 */
public class VODPlugin implements Plugin 
{
    private static final String TAG_VOD = "VOD";
    
	private ArrayList<Channel> alChannelsVOD = null; // containing the URLs, names and categories
    private ArrayList<String> names = null; // contains the names of the links
    private ArrayList<String> urls = null; // video URLs (category names for category items)
    private ArrayList<Integer> types = null; // link types
    private ArrayList<String> descriptions = null; // contains the descriptions of the links (if exists)
    private ArrayList<String> thumbsURLs = null; // thumbnail URLs of the links
    
    private String currCategory = null; // the current category to display
    
	public VODPlugin()
	{
	}
	
    // Parse VOD Channels in a way that can reflect categories
    private void parseChannelsVOD() 
    {
    	// All lists are reset first, so with no channels every getter returns null rather than
    	// stale items.
    	names = null;
        urls = null;
        types = null;
        descriptions = null;
        // descriptions is never filled here, so getDescription always returns null.
        thumbsURLs = null;
        
    	if (alChannelsVOD == null || alChannelsVOD.size() == 0)
    		return;

    	// Inside a category only its videos are listed; no entry for going back is added, and
    	// previousPage() handles that.
    	if (currCategory != null)
    	{
    		for (Channel oneVODChannel : alChannelsVOD)
    		{
    			if (currCategory.equals(oneVODChannel.groupTitle))
    			{
    				if (names == null)
    					names = new ArrayList<String>();
    				if (urls == null)
    					urls = new ArrayList<String>();
    				if (types == null)
    					types = new ArrayList<Integer>();
    				if (thumbsURLs == null)
    					thumbsURLs = new ArrayList<String>();
    				
    				names.add(oneVODChannel.name);
    				urls.add(oneVODChannel.url);
    				thumbsURLs.add(oneVODChannel.logoUrl);
    				types.add(1); // video
    			}
    		}
    	}
    	else
    	{
    		// List rather than set keeps categories in first-seen order; contains() makes this
    		// quadratic in the number of channels.
    		ArrayList<String> alDistinctCategories = new ArrayList<String>();
    		
    		boolean bUncategorizedEntries = false;
    		
        	for (Channel oneVODChannel : alChannelsVOD)
        	{
        		if (oneVODChannel.groupTitle == null)
        		{
        			bUncategorizedEntries = true;
        		}
        		else if (!alDistinctCategories.contains(oneVODChannel.groupTitle)) // collect all distinct categories while iterating
        		{
        			alDistinctCategories.add(oneVODChannel.groupTitle);
        		}
        	}

			for (String category : alDistinctCategories)
			{
				if (names == null)
					names = new ArrayList<String>();
				if (urls == null)
					urls = new ArrayList<String>();
				if (types == null)
					types = new ArrayList<Integer>();
				if (thumbsURLs == null)
					thumbsURLs = new ArrayList<String>();
				
				names.add(category);
				// For category items the URL slot holds the category name, keeping all lists the
				// same length.
				urls.add(category);
				thumbsURLs.add(null);
				types.add(2); // category
			}

			// add uncategorized items if they exist
        	if (bUncategorizedEntries)
        	{
            	for (Channel oneVODChannel : alChannelsVOD)
            	{
            		if (oneVODChannel.groupTitle == null)
            		{
        				if (names == null)
        					names = new ArrayList<String>();
        				if (urls == null)
        					urls = new ArrayList<String>();
        				if (types == null)
        					types = new ArrayList<Integer>();
        				if (thumbsURLs == null)
        					thumbsURLs = new ArrayList<String>();
        				
        				names.add(oneVODChannel.name);
        				urls.add(oneVODChannel.url);
        				thumbsURLs.add(oneVODChannel.logoUrl);
        				types.add(1); // video
            		}
            	}
        	}
    	}
    }
	
    @Override
    public String getDescription(int iItemPos) 
    {
        // Lists must stay index-aligned with names; a size mismatch returns null instead of a
        // wrong item.
        if (descriptions != null && names != null && descriptions.size() == names.size() && iItemPos < descriptions.size())
        	return descriptions.get(iItemPos);
        return null;
    }

    /** Not used by this plugin - implemented only for compatibility with the interface */
	@Override
	public String[] getFilesLink(int i) 
	{
		return null;
	}

	@Override
	public String[] getNames() 
    {
    	if (names != null)
    		return names.toArray(new String[names.size()]);
    	else    	
    		return null;
    }

	@Override
    public Object getPluginIcon()
    {		
		return ThemeResources.getIcon(2023);
    }

    @Override
    public String getPluginName() 
    {
        return TAG_VOD;
    }

	@Override
	public int getPluginVersionCode() 
	{
		return 6;
	}

	@Override
	public String[] getThumbs() 
	{
    	if (thumbsURLs != null && names != null && thumbsURLs.size() == names.size())
    		return thumbsURLs.toArray(new String[thumbsURLs.size()]);
    	else    	
    		return null;
	}

	@Override
	public int[] getTypes() 
	{
		int arrTypes[] = null;
		if (types != null && names != null && types.size() == names.size())
		{
			arrTypes = new int[types.size()];
			for (int i = 0; i < types.size(); ++i)
				arrTypes[i] = types.get(i);
		}
		
		return arrTypes;
	}

	@Override
    public String[] getURLs() 
    {
    	if (urls != null && names != null && urls.size() == names.size())
    		return urls.toArray(new String[urls.size()]);
    	else    	
    		return null;
    }

    /** As the plugin has nothing customizable, this method does nothing */
	@Override
	public void init(Properties props) 
	{
		// Do nothing!
	}

	@Override
	public boolean isProvideExtraData() 
	{
		return true;
	}

	@Override
	public boolean isSupportProxy() 
	{
		return false;
	}

	@Override
	public boolean isSupportSearch() 
	{
		return false;
	}

	@Override
	public boolean nextPage() 
	{
		return false;
	}

	@Override
	public boolean previousPage() 
	{
		if (currCategory == null)
			return false;
		else
		{
			currCategory = null;
			return refresh();
		}
	}

	@Override
    public boolean refresh() 
    {
        parseChannelsVOD();
        
        return true;
    }

	@Override
	public boolean search(String searchPhrase) 
	{
		return false;
	}
	
	@Override
	public boolean selectItem(int itemIndex) 
	{
		// Only non-video items at the top level open a category; selecting a video or any item
		// inside a category returns false.
		if (currCategory == null && names != null && itemIndex >= 0 && names.size() > itemIndex
				&& types != null && types.get(itemIndex) != 1)
		{
			// The name becomes the filter key, which matches Channel.groupTitle because category
			// items store the category as their name.
			currCategory = names.get(itemIndex);
			
			return refresh();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Set the channelsVOD on which {@link #getNames()} and {@link #getURLs()} depend
	 * @param alChannelsVOD - can be <b>null</b> for no channels
	 */
	public void setChannelsVOD(ArrayList<Channel> alChannelsVOD)
	{
		// The list is held, not copied, and nothing is reparsed until refresh() is called.
		this.alChannelsVOD = alChannelsVOD;
	}

	/** Not used by this plugin - implemented only for compatibility with the interface */
    @Override
    public boolean setFilesLink(String[] s) 
    {
		return false;
	}
    
    @Override
    public void setPluginIcon(Object oPluginIcon)
    {	
		// Do nothing!
    }
	
	/** Not implemented!*/
	@Override
	public void setProxy(String proxy) 
	{
		// Do nothing!
	}
}
