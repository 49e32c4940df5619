// Stand-in for the RTSS runtime: the preferences service, here folders of .properties files.
package com.ibm.tscc.rtss.prefs;

import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.i18n.msgs.SecurityConfigMessages;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Item Component/SubComponent/Item is the file prefsDir/Component/SubComponent/Item.properties (UTF-8). */
public class FilePreferencesService implements IPreferencesRuntimeService
{
   private static final String SUFFIX = ".properties";
   private static final Logger _logger = Logger.getLogger(FilePreferencesService.class.getName());

   private final File _prefsDir;

   public FilePreferencesService(File prefsDir)
   {
      _prefsDir = prefsDir;
   }

   /** A fresh copy read from the item's file on each call; empty when there is no such file. */
   public Properties getProperties(ComponentInfo item)
   {
      Properties props = new Properties();
      if (item.getItemName() == null)
         return props;
      File file = new File(folder(item), item.getItemName() + SUFFIX);
      if (!file.isFile())
         return props;
      try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
      {
         props.load(reader);
      }
      catch (IOException | IllegalArgumentException e)
      {
         _logger.log(Level.WARNING, MsgUtil.getString(SecurityConfigMessages.class.getName(),
            "PREFS_ITEM_UNREADABLE", new Object[]{file, e.getMessage()}), e);
      }
      return props;
   }

   public Object getPropertiesValue(ComponentInfo item, String key)
   {
      return getProperties(item).getProperty(key);
   }

   /** One ComponentInfo per .properties file of the component's folder, sorted by item name. */
   public ComponentInfo[] listSubComponents(ComponentInfo component)
   {
      String[] names = folder(component).list((dir, name) -> name.endsWith(SUFFIX) && new File(dir, name).isFile());
      if (names == null)
         return new ComponentInfo[0];
      Arrays.sort(names);
      ComponentInfo[] items = new ComponentInfo[names.length];
      for (int i = 0; i < names.length; i++)
         items[i] = new ComponentInfo(component.getComponent(), component.getSubComponent(),
            names[i].substring(0, names[i].length() - SUFFIX.length()));
      return items;
   }

   public String getPreferencesDir()
   {
      return _prefsDir.getPath();
   }

   private File folder(ComponentInfo info)
   {
      return new File(new File(_prefsDir, info.getComponent()), info.getSubComponent());
   }
}
