/*
 * Keeps two static in-memory maps: favorite links per plugin, keyed by plugin name plus link URL,
 * and one proxy string per plugin. The query methods only read these maps, and setLinkFavorite and
 * setProxy only change them. load() clears both maps and refills them from the app-private file
 * pluginsCustoms.xml, and save() rewrites that file from them. Changes reach the file only when
 * save() is called afterwards, and a later load() discards any unsaved changes. Both load() and
 * save() need MainActivity.appContext to be set first.
 */
package com.valsano.perfectplayer.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Customizations of plugins (ex.: add favorite link)
 */
public class PluginsCustoms 
{
	/**
	 * Plain copy of one stored entry, merging its key and its value, handed out by
	 * getFavoritesLinks; it is a new object, so assigning its fields does not change the maps.
	 */
	public static class FavoriteLink
	{
		public String linkName;
		public String linkURL;
		public String linkDescription;
		public String linkThumbURL;
		public long lastModified;
		
		public FavoriteLink()
		{
			linkName = null;
			linkURL = null;
			linkDescription = null;
			linkThumbURL = null;
			lastModified = 0;
		}
	}
	
	/**
	 * Map key. equals dereferences both fields, so every key is checked with isEmpty() before it
	 * is looked up or stored.
	 */
	private static class PluginCustomId
	{
		public String pluginName;
		public String linkURL;
		
		public PluginCustomId()
		{
			pluginName = null;
			linkURL = null;
		}

		@Override
		public boolean equals(Object o)
		{
			return (o instanceof PluginCustomId) && this.pluginName.equals(((PluginCustomId)o).pluginName) && this.linkURL.equals(((PluginCustomId)o).linkURL);
		}
		
		@Override
		public int hashCode()
		{
			// Concatenation means ("ab","c") and ("a","bc") share a hash, but equals still keeps
			// them apart.
			return isEmpty() ? 0 : (pluginName + linkURL).hashCode();
		}
		
		public boolean isEmpty()
		{
			return (pluginName == null || linkURL == null);
		}
	}
	
	/**
	 * Map value. By isEmpty(), an entry counts as empty unless it has a name, is a favorite and
	 * has a positive timestamp; empty entries are never stored, so un-favoriting a link removes
	 * it.
	 */
	private static class PluginCustom
	{
		public String linkName;
		public String linkDescription;
		public String linkThumbURL;
		public boolean favorite;
		public long lastModified;
		
		public PluginCustom()
		{
			linkName = null;
			linkDescription = null;
			linkThumbURL = null;
			favorite = false;
			lastModified = 0;
		}
		
		public boolean isEmpty()
		{
			return (linkName == null || !favorite || lastModified <= 0);
		}
	};
	
	/**
	 * Holds only non-empty keys and values, because load() and setLinkFavorite check isEmpty()
	 * before each put.
	 */
	private static HashMap<PluginCustomId, PluginCustom> hmPluginsCustoms = new HashMap<PluginCustomId, PluginCustom>();
	/**
	 * Plugin name to proxy string; empty names or proxies are rejected on load and on setProxy.
	 */
	private static HashMap<String, String> hmPluginsProxies = new HashMap<String, String>();
	
	/**
	 * Returns 0 for a null plugin. Every stored entry is a favorite, so this equals the number of
	 * that plugin's entries.
	 */
	public static int getFavoritesCount(String pluginName)
	{
		int iFavoritesCount = 0;
		
		if (pluginName != null)
		{
			for (Map.Entry<PluginCustomId, PluginCustom> entry : hmPluginsCustoms.entrySet())
			{
				if (pluginName.equals(entry.getKey().pluginName))
				{
					if (entry.getValue().favorite)
						iFavoritesCount++;
				}
			}
		}
		
		return iFavoritesCount;
	}
	
	/**
	 * Returns null for a null plugin and an empty list when it has no entries. Stored entries are
	 * all favorites, so no favorite check is needed.
	 */
	public static ArrayList<PluginsCustoms.FavoriteLink> getFavoritesLinks(String pluginName)
	{
		final ArrayList<PluginsCustoms.FavoriteLink> alFavoritesLinks;
		
		if (pluginName == null)
		{
			alFavoritesLinks = null;
		}
		else
		{
			alFavoritesLinks = new ArrayList<PluginsCustoms.FavoriteLink>();

			for (Map.Entry<PluginCustomId, PluginCustom> entry : hmPluginsCustoms.entrySet())
			{
				if (pluginName.equals(entry.getKey().pluginName))
				{
					PluginsCustoms.FavoriteLink tmpFavoriteLink = new PluginsCustoms.FavoriteLink();
					tmpFavoriteLink.linkName = entry.getValue().linkName;
					tmpFavoriteLink.linkURL = entry.getKey().linkURL;
					tmpFavoriteLink.linkDescription = entry.getValue().linkDescription;
					tmpFavoriteLink.linkThumbURL = entry.getValue().linkThumbURL;
					tmpFavoriteLink.lastModified = entry.getValue().lastModified;
					
					alFavoritesLinks.add(tmpFavoriteLink);
				}
			}
			
			// sort the list, most recently modified first
			Collections.sort(alFavoritesLinks, new Comparator<PluginsCustoms.FavoriteLink>() {
				@Override
				public int compare(FavoriteLink fl1, FavoriteLink fl2) 
				{
					// Sorts by descending timestamp: an entry with 2000 comes before one with
					// 1000, and equal timestamps compare as 0.
					if (fl1 == null || fl2 == null || fl1.lastModified == fl2.lastModified)
						return 0;
					else
						return fl1.lastModified > fl2.lastModified ? -1 : 1;
				}
			});
		}
		
		return alFavoritesLinks;
	}
	
	public static String getProxy(String pluginName)
	{
		// Returns null for a null name or an unknown plugin.
		return pluginName == null ? null : hmPluginsProxies.get(pluginName);
	}
	
	/**
	 * Returns false when either argument is null, because an empty key is never looked up.
	 */
	public static boolean isLinkFavorite(String pluginName, String linkURL)
	{
		boolean bFavorite = false;
		
		PluginCustomId pluginCustomId = new PluginCustomId();
		pluginCustomId.pluginName = pluginName;
		pluginCustomId.linkURL = linkURL;
		
		if (!pluginCustomId.isEmpty())
		{
			PluginCustom pluginCustom = hmPluginsCustoms.get(pluginCustomId);
			
			bFavorite = (pluginCustom != null && pluginCustom.favorite);
		}
		
		return bFavorite;
	}
	
	/**
	 * Loads the plugins customizations
	 * @return <b>true</b> if the file was read and parsed, <b>false</b> otherwise
	 */
	public static boolean load()
	{
		// Clearing first means a missing file leaves both maps empty, and a parse or read error
		// leaves only the entries read before the failure.
		hmPluginsCustoms.clear();
		hmPluginsProxies.clear();
		
		InputStream pluginsCustomsFileStream = null;
		try
		{
			pluginsCustomsFileStream = MainActivity.appContext.openFileInput("pluginsCustoms.xml");
		}
		catch (FileNotFoundException e)
		{
			Log.w("PluginsCustoms", "File 'pluginsCustoms.xml' not found");
			return false;
		}
		
		try
		{
			XmlPullParser xmlPullParser = Xml.newPullParser();
			
			xmlPullParser.setInput(pluginsCustomsFileStream, null /* encoding is detected from the stream */);

			// Walks the parser event by event. getName() is null for text events, but tag is only
			// read for START_TAG.
			for (int iEventType = xmlPullParser.getEventType(); iEventType != XmlPullParser.END_DOCUMENT; iEventType = xmlPullParser.next())
			{
				String tag = xmlPullParser.getName();
				
				// Reset for each event, so the put below happens only right after a PluginCustom
				// start tag.
				PluginCustomId pluginCustomId = null;
				PluginCustom pluginCustom = null;
				
				switch (iEventType)
				{
					case XmlPullParser.START_TAG:
					{
						if (tag.equals("PluginCustom"))
						{
							pluginCustomId = new PluginCustomId();
							pluginCustomId.pluginName = xmlPullParser.getAttributeValue(null, "pluginName");
							pluginCustomId.linkURL = xmlPullParser.getAttributeValue(null, "linkURL");
							
							pluginCustom = new PluginCustom();
							pluginCustom.linkName = xmlPullParser.getAttributeValue(null, "linkName");
							pluginCustom.linkDescription = xmlPullParser.getAttributeValue(null, "linkDescription");
							pluginCustom.linkThumbURL = xmlPullParser.getAttributeValue(null, "linkThumbURL");
							// Favorite only when the attribute is "yes" in any letter case.
							// Without it, favorite stays false and the entry is dropped by
							// isEmpty().
							if ("yes".equalsIgnoreCase(xmlPullParser.getAttributeValue(null, "favorite")))
							{
								pluginCustom.favorite = true;
							}
							try
							{
								// A missing or non-numeric value makes parseLong throw, so
								// lastModified stays 0 and the entry is dropped.
								pluginCustom.lastModified = Long.parseLong(xmlPullParser.getAttributeValue(null, "lastModified"));
							} catch (Exception e) {}
						}
						else if (tag.equals("PluginProxy"))
						{
							String pluginName = xmlPullParser.getAttributeValue(null, "pluginName");
							String proxy = xmlPullParser.getAttributeValue(null, "proxy");
							if (!TextUtils.isEmpty(pluginName) && !TextUtils.isEmpty(proxy))
							{
								hmPluginsProxies.put(pluginName, proxy);
							}
						}
						break;
					}
					case XmlPullParser.END_TAG:
					{
						break;
					}
				}
				
				// pluginCustom is never null here, because both objects are created together.
				if (pluginCustomId != null && !pluginCustomId.isEmpty() && !pluginCustom.isEmpty())
				{
					hmPluginsCustoms.put(pluginCustomId, pluginCustom);
				}
			}
		}
		catch (XmlPullParserException e)
		{
			Log.e("PluginsCustoms", "Error parsing 'pluginsCustoms.xml'");
			return false;
		}
		catch (IOException e)
		{
			Log.e("PluginsCustoms", "Error reading 'pluginsCustoms.xml'");
			return false;
		}
		finally 
		{
			if (pluginsCustomsFileStream != null)
			{
				try
				{
					pluginsCustomsFileStream.close();
				}
				catch (IOException e)
				{
					Log.e("PluginsCustoms", "Exception", e);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Saves the plugins customizations to file
	 */
	public static void save()
	{
		OutputStream pluginsCustomsFileStream = null;
		try
		{
			// MODE_PRIVATE replaces the whole file, so each save writes every stored entry again.
			pluginsCustomsFileStream = MainActivity.appContext.openFileOutput("pluginsCustoms.xml", Context.MODE_PRIVATE);
		}
		catch (FileNotFoundException e)
		{
			Log.e("PluginsCustoms", "Error creating 'pluginsCustoms.xml'");
			return;
		}

		try
		{
			XmlSerializer xmlSerializer = Xml.newSerializer();
			
			// The writer's charset matches the UTF-8 declared in startDocument, so load() can
			// detect it from the stream.
			xmlSerializer.setOutput(new OutputStreamWriter(pluginsCustomsFileStream, "UTF-8"));

			// The line breaks are only whitespace text for readability. load() acts only on start
			// tags, so it skips them.
			String crlf = java.lang.System.getProperty("line.separator");
			
			xmlSerializer.startDocument("UTF-8", null);
			xmlSerializer.text(crlf);
			
			xmlSerializer.startTag("", "PluginsCustoms");
			xmlSerializer.text(crlf);
			
			// HashMap iteration order is unspecified, so entry order in the file can differ
			// between saves.
			for (PluginCustomId pluginCustomId : hmPluginsCustoms.keySet())
			{
				// Applies the same filters as load(), so only entries that load() would accept are
				// written.
				if (pluginCustomId == null || pluginCustomId.isEmpty())
					continue;
				
				PluginCustom pluginCustom = hmPluginsCustoms.get(pluginCustomId);
				
				if (pluginCustom == null || pluginCustom.isEmpty())
					continue;

				xmlSerializer.startTag("", "PluginCustom");
				xmlSerializer.attribute("", "pluginName", pluginCustomId.pluginName);
				xmlSerializer.attribute("", "linkURL", pluginCustomId.linkURL);
				if (pluginCustom.linkName != null)
					xmlSerializer.attribute("", "linkName", pluginCustom.linkName);
				if (pluginCustom.linkDescription != null)
					xmlSerializer.attribute("", "linkDescription", pluginCustom.linkDescription);
				if (pluginCustom.linkThumbURL != null)
					xmlSerializer.attribute("", "linkThumbURL", pluginCustom.linkThumbURL);
				if (pluginCustom.favorite)
					xmlSerializer.attribute("", "favorite", "yes");
				// Written only when positive. Stored entries always have a positive timestamp, so
				// load() can read it back.
				if (pluginCustom.lastModified > 0)
					xmlSerializer.attribute("", "lastModified", Long.toString(pluginCustom.lastModified));
				xmlSerializer.text(crlf);
				xmlSerializer.endTag("", "PluginCustom");
				xmlSerializer.text(crlf);
			}
			
			for (String pluginName : hmPluginsProxies.keySet())
			{
				if (TextUtils.isEmpty(pluginName))
					continue;
				
				String proxy = hmPluginsProxies.get(pluginName);
				
				if (TextUtils.isEmpty(proxy))
					continue;
				
				xmlSerializer.startTag("", "PluginProxy");
				xmlSerializer.attribute("", "pluginName", pluginName);
				xmlSerializer.attribute("", "proxy", proxy);
				xmlSerializer.text(crlf);
				xmlSerializer.endTag("", "PluginProxy");
				xmlSerializer.text(crlf);
			}

			xmlSerializer.endTag("", "PluginsCustoms");
			
			xmlSerializer.endDocument();
			
			// Pushes the serializer's buffered output into the writer before the file stream is
			// flushed. The finally block closes only the underlying stream.
			xmlSerializer.flush();
			
			pluginsCustomsFileStream.flush();
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("PluginsCustoms", "Error creating 'pluginsCustoms.xml' - unsupported encoding");
			return;
		}
		catch (IOException e)
		{
			Log.e("PluginsCustoms", "Error creating 'pluginsCustoms.xml' - IO exception");
			return;
		}
		finally
		{
			if (pluginsCustomsFileStream != null)
			{
				try
				{
					pluginsCustomsFileStream.close();
				}
				catch (IOException e)
				{
					Log.e("PluginsCustoms", "Exception", e);
				}
			}
		}
	}
	
	/**
	 * Set link as favorite
	 * @param pluginName refers to the plugin name for which to set a link as favorite
	 * @param arrLinkFields array with the fields of the item (linkName, linkURL, linkDescription, linkThumbURL); <b>null</b> does nothing
	 * @param bFavorite <b>true</b> if link to be set as favorite, <b>false</b> to remove from favorites
	 */
	public static void setLinkFavorite(String pluginName, String[] arrLinkFields, boolean bFavorite)
	{
		// A non-null array must hold at least four elements: name at 0, URL at 1 (part of the
		// key), description at 2, thumbnail at 3.
		if (arrLinkFields != null)
		{
			PluginCustomId pluginCustomId = new PluginCustomId();
			pluginCustomId.pluginName = pluginName;
			pluginCustomId.linkURL = arrLinkFields[1];

			if (!pluginCustomId.isEmpty())
			{
				PluginCustom pluginCustom = hmPluginsCustoms.get(pluginCustomId);
				// For a link not yet stored, nothing is added when bFavorite is false or the name
				// is null.
				if (pluginCustom == null)
				{
					pluginCustom = new PluginCustom();
					pluginCustom.linkName = arrLinkFields[0];
					pluginCustom.linkDescription = arrLinkFields[2];
					pluginCustom.linkThumbURL = arrLinkFields[3];
					pluginCustom.favorite = bFavorite;
					// The current time is always positive, so ordering in getFavoritesLinks
					// follows the latest call.
					pluginCustom.lastModified = System.currentTimeMillis();
					if (!pluginCustom.isEmpty())
					{
						hmPluginsCustoms.put(pluginCustomId, pluginCustom);
					}
				}
				else
				{
					pluginCustom.linkName = arrLinkFields[0];
					pluginCustom.linkDescription = arrLinkFields[2];
					pluginCustom.linkThumbURL = arrLinkFields[3];
					pluginCustom.favorite = bFavorite;
					pluginCustom.lastModified = System.currentTimeMillis();
					// Passing bFavorite false, or a null name, leaves the entry empty, so it is
					// removed.
					if (pluginCustom.isEmpty())
					{
						hmPluginsCustoms.remove(pluginCustomId);
					}
					else
					{
						// Re-puts the same object already in the map. Its fields were updated in
						// place above.
						hmPluginsCustoms.put(pluginCustomId, pluginCustom);
					}
				}
			}
		}
	}
	
	public static void setProxy(String pluginName, String proxy)
	{
		// Null or empty plugin names are ignored. An empty proxy removes the plugin's proxy
		// instead of storing it.
		if (!TextUtils.isEmpty(pluginName))
		{
			if (TextUtils.isEmpty(proxy))
			{
				hmPluginsProxies.remove(pluginName);
			}
			else
			{
				hmPluginsProxies.put(pluginName, proxy);
			}
		}
	}
}
