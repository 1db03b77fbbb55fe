/*
 * Scans a directory for .jar files, loads each one as a dex file and instantiates every class that
 * directly implements an interface named Plugin or PluginIPTV. The instances are kept in two
 * static lists. Video plugins also get the icon.png and config.ini found in their jar.
 * loadPlugins() must run before the getters, which return null when nothing of that kind was
 * loaded.
 */
package com.valsano.perfectplayer.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Handles dynamic loading of video and IPTV plugins found in a directory.
 */
public class PluginFactory {

	private static ArrayList<Plugin> pluginsVideo = null;
	private static ArrayList<PluginIPTV> pluginsIPTV = null;

	public static ArrayList<PluginIPTV> getIPTVPlugins() {
		return pluginsIPTV;
	}

	public static ArrayList<Plugin> getVideoPlugins() {
		return pluginsVideo;
	}

	public static boolean loadPlugins(final Context context, String pluginDirPath) {
		boolean pluginFound = false;
		
		// Earlier results are dropped first, so a failed or empty scan leaves both lists null.
		pluginsVideo = null;
		pluginsIPTV = null;
		
		if (!TextUtils.isEmpty(pluginDirPath)) {
			File pluginDirFile = new File(pluginDirPath);
			File[] files = pluginDirFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isFile() && file.getName().endsWith(".jar")) {
						return true;
					}
					return false;
				}
			});

			if (files != null) {
				// sort files in alphabetical order
				Arrays.sort(files);

				for (File file : files) {
					JarFile jarFile = null;
					try {
						// Each jar gets a fresh temporary file in the cache directory for its
						// optimized dex output.
						DexFile dex = DexFile.loadDex(file.getAbsolutePath(), File.createTempFile("opt", "dex", context.getCacheDir()).getPath(), 0);
						
						for (Enumeration<String> classNames = dex.entries(); classNames.hasMoreElements();) {
						    String className = classNames.nextElement();
							Class<?> pluginClass = dex.loadClass(className, context.getClassLoader());

							if (pluginClass != null) {
								// getInterfaces() returns only the interfaces the class declares
								// itself, so a class that gets Plugin through a superclass is
								// skipped. Matching is by name suffix, so an interface with that
								// simple name in any package qualifies.
								Class<?>[] interfaces = pluginClass.getInterfaces();
								Object obj = null;
								
								// Try to load Video or IPTV plugin
								for (Class<?> interfaceClass : interfaces) {
									if (interfaceClass.getName().endsWith(".Plugin")) {
										// newInstance() needs an accessible no-argument
										// constructor. If it throws, the catch below abandons the
										// rest of this jar, but plugins already taken from it stay
										// in the lists.
										obj = pluginClass.newInstance();
										if (pluginsVideo == null) {
											pluginsVideo = new ArrayList<Plugin>();
										}
										pluginsVideo.add((Plugin) obj);

										Log.i("PluginFactory", "Video plugin loaded: " + ((Plugin)obj).getPluginName());
										break;
									} else if (interfaceClass.getName().endsWith(".PluginIPTV")) {
										obj = pluginClass.newInstance();
										if (pluginsIPTV == null) {
											pluginsIPTV = new ArrayList<PluginIPTV>();
										}
										pluginsIPTV.add((PluginIPTV) obj);

										Log.i("PluginFactory", "IPTV plugin loaded: " + ((PluginIPTV)obj).getPluginName());
										break;
									}
								}
								
								// Load custom plugin parts (icon and config) if it's a Video plugin
								if (obj instanceof Plugin) {
									// One open at a time: the one of an earlier class is closed
									if (jarFile != null) {
										jarFile.close();
									}
									jarFile = new JarFile(file);
									boolean iconFound = false;
									boolean configFound = false;
									for (Enumeration<JarEntry> jarFileEntries = jarFile.entries(); jarFileEntries.hasMoreElements();) {
										JarEntry jarEntry = jarFileEntries.nextElement();
										String jarEntryName = jarEntry.getName();
										
										// Only the first entry with each name is used, and the
										// scan stops once both are found.
										if (!iconFound && "icon.png".equals(jarEntryName)) {
											Bitmap pluginIcon = BitmapFactory.decodeStream(jarFile.getInputStream(jarEntry));
											((Plugin) obj).setPluginIcon(pluginIcon);
											
											iconFound = true;
										}
										if (!configFound && "config.ini".equals(jarEntryName)) {
											Properties config = new Properties();
											config.load(jarFile.getInputStream(jarEntry));
											
											((Plugin) obj).init(config);
											
											configFound = true;
										}
										
										if (iconFound && configFound) {
											break;
										}
									}
									// init() is called exactly once for each video plugin, with
									// null when its jar has no config.ini.
									if (!configFound) {
										((Plugin) obj).init(null);
									}
								}
							}
						}
					} catch (Exception e) {
						// The failure is logged and the next jar is tried.
						Log.e("PluginFactory", "Exception", e);
					} finally {
						if (jarFile != null) {
							try {
								jarFile.close();
							} catch (IOException e) {
								Log.e("PluginFactory", "Exception", e);
							}
						}
					}
				}
			}
		}
		
		// Empty lists are turned into null, so callers only need to test for null.
		if (pluginsVideo != null && pluginsVideo.size() == 0) {
			pluginsVideo = null;
		}
		if (pluginsIPTV != null && pluginsIPTV.size() == 0) {
			pluginsIPTV = null;
		}
		
		pluginFound = (pluginsVideo != null) || (pluginsIPTV != null);
		
		return pluginFound;
	}
}
